package com.torrotro.xlrelease.domain.variables;

/**
 * The variables that every release sees.
 */
public class GlobalVariables extends VariableCollection {
}
