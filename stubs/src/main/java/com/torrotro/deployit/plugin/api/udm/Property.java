// Stands in for the maker's library: marks a field of a configuration item class as a property of its type.
package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {

    String label() default "";

    String description() default "";

    /** Text form of the value a new instance gets; empty for none. */
    String defaultValue() default "";

    boolean required() default true;

    boolean hidden() default false;

    String category() default "Common";

    boolean password() default false;

    /** On a CI property: the reference to the parent. On a set or list of CIs: the contained children. */
    boolean asContainment() default false;

    /** On a CI property: the value is a child, written inline, not a reference. */
    boolean nested() default false;

    boolean readonly() default false;

    boolean isTransient() default false;

    Size size() default Size.DEFAULT;

    enum Size {
        DEFAULT, SMALL, MEDIUM, LARGE
    }
}
