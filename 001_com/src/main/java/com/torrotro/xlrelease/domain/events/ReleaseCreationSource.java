package com.torrotro.xlrelease.domain.events;

/**
 * How a release or template came to be; carried by ReleaseCreatedEvent.
 */
public abstract class ReleaseCreationSource {
}
