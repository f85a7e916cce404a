package com.torrotro.xlrelease.repository.query;

/**
 * Builds resolve options: without decorators unless withEverything is asked.
 */
public class ResolveOptionsBuilder {

    private boolean decorators;

    public ResolveOptionsBuilder withEverything() {
        decorators = true;
        return this;
    }

    public ResolveOptions build() {
        return new ResolveOptions(decorators);
    }
}
