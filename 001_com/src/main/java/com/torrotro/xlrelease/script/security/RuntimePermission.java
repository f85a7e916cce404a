package com.torrotro.xlrelease.script.security;

import java.security.BasicPermission;

/**
 * A named permission of sandboxed scripts, such as "accessClassInPackage.java.util"; a name ending in ".*"
 * grants all names below it. Policy files name it to grant scripts access to classes.
 */
public class RuntimePermission extends BasicPermission {

    public RuntimePermission(String name, String actions) {
        super(name, actions);
    }
}
