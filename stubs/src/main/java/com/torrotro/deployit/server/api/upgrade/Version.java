// Stands in for the maker's library: a component's data version, ordered by its dotted parts.
package com.torrotro.deployit.server.api.upgrade;

import java.util.Objects;

public class Version implements Comparable<Version> {

    private final String component;
    private final String version;

    private Version(String component, String version) {
        this.component = component;
        this.version = version;
    }

    public static Version valueOf(String component, String version) {
        return new Version(component, version);
    }

    public String getComponent() {
        return component;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public int compareTo(Version other) {
        String[] mine = version.split("[.-]");
        String[] theirs = other.version.split("[.-]");
        for (int i = 0; i < Math.min(mine.length, theirs.length); i++) {
            int result = mine[i].matches("\\d+") && theirs[i].matches("\\d+")
                    ? Long.compare(Long.parseLong(mine[i]), Long.parseLong(theirs[i])) : mine[i].compareTo(theirs[i]);
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(mine.length, theirs.length);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && component.equals(((Version) o).component) && version.equals(((Version) o).version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(component, version);
    }

    @Override
    public String toString() {
        return component + " " + version;
    }
}
