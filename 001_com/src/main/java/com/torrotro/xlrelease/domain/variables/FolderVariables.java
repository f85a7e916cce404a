package com.torrotro.xlrelease.domain.variables;

/**
 * The variables of a folder, or of a folder and the folders above it, the nearest last.
 */
public class FolderVariables extends VariableCollection {
}
