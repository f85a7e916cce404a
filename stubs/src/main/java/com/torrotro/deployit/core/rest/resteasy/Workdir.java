// Stands in for the maker's library: a REST method that gets a work folder for the request, and when it is cleaned.
package com.torrotro.deployit.core.rest.resteasy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Workdir {

    String prefix() default "workdir";

    String clean() default Clean.ALWAYS;

    class Clean {
        public static final String ALWAYS = "ALWAYS";
        public static final String ONLY_ON_EXCEPTION = "ONLY_ON_EXCEPTION";
        public static final String NEVER = "NEVER";

        private Clean() {
        }
    }
}
