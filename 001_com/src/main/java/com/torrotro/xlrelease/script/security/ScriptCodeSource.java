package com.torrotro.xlrelease.script.security;

import java.security.CodeSource;
import java.security.cert.Certificate;

/**
 * The code source of user scripts: no location and no signers, so only grants without a code base apply.
 */
public class ScriptCodeSource extends CodeSource {

    public ScriptCodeSource() {
        super(null, (Certificate[]) null);
    }
}
