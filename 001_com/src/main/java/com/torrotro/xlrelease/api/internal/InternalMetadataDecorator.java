package com.torrotro.xlrelease.api.internal;

import com.torrotro.xlrelease.domain.Release;

import java.util.List;

/**
 * Works out one kind of metadata of releases, under its name, for the internal metadata decorator
 * service.
 */
public interface InternalMetadataDecorator {

    String name();

    void decorate(List<Release> releases, DecoratorsCache cache);
}
