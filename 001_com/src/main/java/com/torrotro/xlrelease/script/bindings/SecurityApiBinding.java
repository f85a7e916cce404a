package com.torrotro.xlrelease.script.bindings;

/**
 * The security entry of the script bindings.
 */
public class SecurityApiBinding {

    public static final String NAME = "securityApi";
}
