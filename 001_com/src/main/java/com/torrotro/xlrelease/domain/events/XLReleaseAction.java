package com.torrotro.xlrelease.domain.events;

/**
 * An event that is published before its change is made, so that a failing listener stops it.
 */
public interface XLReleaseAction {
}
