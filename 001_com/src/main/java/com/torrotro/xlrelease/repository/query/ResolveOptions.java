package com.torrotro.xlrelease.repository.query;

/**
 * How much a repository read fills in beyond the stored item: decorators add derived data to it.
 */
public class ResolveOptions {
    private static final ResolveOptions EVERYTHING = new ResolveOptions(true);
    private static final ResolveOptions MINIMAL = new ResolveOptions(false);

    private final boolean decorators;

    public ResolveOptions(boolean decorators) {
        this.decorators = decorators;
    }

    public static ResolveOptions EVERYTHING() {
        return EVERYTHING;
    }

    public static ResolveOptions MINIMAL() {
        return MINIMAL;
    }

    public boolean hasDecorators() {
        return decorators;
    }
}
