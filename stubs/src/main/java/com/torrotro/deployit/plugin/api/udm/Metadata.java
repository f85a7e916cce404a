// Stands in for the maker's library: type-level metadata of a configuration item class.
package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Metadata {

    String description() default "Description unavailable";

    String label() default "";

    boolean virtual() default false;

    boolean versioned() default true;

    ConfigurationItemRoot root() default ConfigurationItemRoot.NESTED;

    enum ConfigurationItemRoot {
        APPLICATIONS("Applications"), CONFIGURATION("Configuration"), NESTED("");

        private final String rootNodeName;

        ConfigurationItemRoot(String rootNodeName) {
            this.rootNodeName = rootNodeName;
        }

        public String getRootNodeName() {
            return rootNodeName;
        }
    }
}
