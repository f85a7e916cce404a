/*
 * Pairs each sort direction with a flag: ASC reports true from isAscending, DESC reports false.
 */
package com.torrotro.xlrelease.api.v1.forms;

public enum ReleaseOrderDirection {
    ASC(true),

    DESC(false);

    private boolean ascending;

    ReleaseOrderDirection(boolean ascending) {
        this.ascending = ascending;
    }

    public boolean isAscending() {
        return ascending;
    }
}
