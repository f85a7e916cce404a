/*
 * Loads the extra permissions for sandboxed scripts on first request and caches them in this
 * instance. The synchronized getter makes concurrent first calls read the file only once. Changes
 * to the file after that first call are not seen.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.script.security.ScriptCodeSource;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.URIParameter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The permissions that sandboxed scripts get beyond the minimal ones: the grants of conf/script.policy (Java
 * policy file syntax), or none when there is no such file.
 */
@Component
public class ScriptPermissionsProvider {

    private static final Logger logger = LoggerFactory.getLogger(ScriptPermissionsProvider.class);

    static final String POLICY_FILE = "conf/script.policy";

    private PermissionCollection permissions;

    public synchronized PermissionCollection getScriptPermissions() {
        if (permissions == null) {
            // The path is relative, so it resolves against the working directory of the process.
            permissions = readPolicyFile(new File(POLICY_FILE));
        }
        return permissions;
    }

    @SuppressWarnings("removal")
    private PermissionCollection readPolicyFile(File policyFile) {
        // A missing path or a directory yields an empty collection, and that empty result is
        // cached like a loaded one.
        if (!policyFile.isFile()) {
            return new Permissions();
        }
        try {
            // Parses the file with the standard policy provider; the result holds only the grants
            // that apply to a code source without location or signers.
            Policy policy = Policy.getInstance("JavaPolicy", new URIParameter(policyFile.toURI()));
            return policy.getPermissions(new ScriptCodeSource());
        } catch (NoSuchAlgorithmException e) {
            // Only an unavailable policy type is caught; the empty collection returned is cached,
            // so the file is not read again.
            logger.warn("Unable to read the script permissions of {}", policyFile, e);
            return new Permissions();
        }
    }
}
