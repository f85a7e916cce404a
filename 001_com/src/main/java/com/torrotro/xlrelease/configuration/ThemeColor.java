package com.torrotro.xlrelease.configuration;

/**
 * The accent colors the header may take.
 */
public enum ThemeColor {
    GREEN, BLUE, ORANGE, RED, PURPLE, GRAY
}
