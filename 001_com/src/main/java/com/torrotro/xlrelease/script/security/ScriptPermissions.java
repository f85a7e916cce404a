package com.torrotro.xlrelease.script.security;

import java.security.Permission;

public class ScriptPermissions {

    public static final String ACCESS_CLASS_IN_PACKAGE = "accessClassInPackage.";

    private ScriptPermissions() {
    }

    /**
     * Access to a class, or to the classes of a package; "a.b.*" covers all packages below a.b.
     */
    public static Permission grantedClassAccess(String classOrPackage) {
        return new RuntimePermission(ACCESS_CLASS_IN_PACKAGE + classOrPackage, null);
    }
}
