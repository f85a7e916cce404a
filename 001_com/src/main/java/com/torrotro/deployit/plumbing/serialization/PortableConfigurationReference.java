package com.torrotro.deployit.plumbing.serialization;

import com.torrotro.xlrelease.domain.BaseConfiguration;
import com.torrotro.xlrelease.domain.Configuration;

import scala.Option;

/**
 * A reference to a shared configuration by its type and title instead of its id, so that an exported item finds the
 * configuration of the same type and title on the server that imports it.
 */
public class PortableConfigurationReference {
    private static final String PREFIX = "PortableConfigurationReference:";

    private final String type;
    private final String title;

    private PortableConfigurationReference(String type, String title) {
        this.type = type;
        this.title = title;
    }

    /**
     * The reference of a shared configuration that has a title; none for other configuration items.
     */
    public static Option<PortableConfigurationReference> from(BaseConfiguration ci) {
        if (ci instanceof Configuration && ((Configuration) ci).getTitle() != null) {
            return Option.apply(new PortableConfigurationReference(ci.getType().toString(), ((Configuration) ci).getTitle()));
        }
        return Option.empty();
    }

    /**
     * The reference that a portable reference id gives; none for an ordinary id.
     */
    public static Option<PortableConfigurationReference> parse(String id) {
        int separator = id == null || !id.startsWith(PREFIX) ? -1 : id.indexOf(':', PREFIX.length());
        return separator < 0 ? Option.empty()
                : Option.apply(new PortableConfigurationReference(id.substring(PREFIX.length(), separator), id.substring(separator + 1)));
    }

    public String portableReferenceId() {
        return PREFIX + type + ":" + title;
    }

    public String type() {
        return type;
    }

    public String title() {
        return title;
    }
}
