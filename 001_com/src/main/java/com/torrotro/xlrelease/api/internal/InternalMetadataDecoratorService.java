package com.torrotro.xlrelease.api.internal;

import com.torrotro.xlrelease.domain.Release;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Gives releases the metadata that the server works out and never stores (the server URL, the
 * global and folder variables, what the user may do), by the names of the decorators asked for.
 * A name without a decorator adds nothing.
 */
@Service
public class InternalMetadataDecoratorService {

    private final Map<String, InternalMetadataDecorator> decorators;

    @Autowired
    public InternalMetadataDecoratorService(List<InternalMetadataDecorator> decorators) {
        this.decorators = decorators.stream().collect(Collectors.toMap(InternalMetadataDecorator::name, Function.identity()));
    }

    public void decorate(Release release, List<String> names, DecoratorsCache cache) {
        decorate(Collections.singletonList(release), names, cache);
    }

    public void decorate(List<Release> releases, List<String> names, DecoratorsCache cache) {
        names.stream().map(decorators::get).filter(decorator -> decorator != null)
                .forEach(decorator -> decorator.decorate(releases, cache));
    }
}
