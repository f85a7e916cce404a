/*
 * Evaluates script text on JSR-223 engines, either freely or inside a Java security sandbox.
 * evalScript turns its policy-check flag into an AccessControlContext and passes it to the
 * subclass's evalScriptPrivileged, for which doPrivileged is the shared helper. That context is
 * built from a fixed baseline of permissions plus those from ScriptPermissionsProvider. The engine
 * picked and the SandboxAwarePackageManager flag follow one rule: restricted only when checks are
 * asked for, the sandbox is enabled in XlrConfig and a SecurityManager is installed. Each
 * evaluation sets that flag through configureSandboxAndGetEngine and clears it in a finally block,
 * so the two must stay paired.
 */
package com.torrotro.xlrelease.script;

import com.google.common.io.Resources;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.script.jython.SandboxAwarePackageManager;
import com.torrotro.xlrelease.script.security.ScriptCodeSource;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.lang.reflect.ReflectPermission;
import java.net.NetPermission;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.security.SecurityPermission;
import java.security.UnresolvedPermission;
import java.util.Enumeration;
import java.util.PropertyPermission;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.security.auth.AuthPermission;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torrotro.xlrelease.script.security.ScriptPermissions.grantedClassAccess;

/**
 * Abstract: subclasses implement evalScriptPrivileged, and can override the protected add* methods
 * and createMinimalPermissions to change the sandbox grant set.
 */
public abstract class Jsr223ScriptExecutor implements ScriptExecutor {

    protected final Logger logger = LoggerFactory.getLogger(Jsr223ScriptExecutor.class.getName());

    /**
     * Both engines are fetched once in the constructor and reused for every evaluation;
     * configureSandboxAndGetEngine decides per call which one runs.
     */
    protected ScriptEngine unrestrictedEngine;
    protected ScriptEngine restrictedEngine;
    protected ScriptPermissionsProvider scriptPermissionsProvider;
    protected XlrConfig xlrConfig;

    /**
     * Asks the factory twice, passing false for the engine kept for unsandboxed runs and true for
     * the sandboxed one.
     */
    public Jsr223ScriptExecutor(Jsr223EngineFactory engineFactory, ScriptPermissionsProvider scriptPermissionsProvider, XlrConfig xlrConfig) {
        this.unrestrictedEngine = engineFactory.getScriptEngine(false);
        this.restrictedEngine = engineFactory.getScriptEngine(true);
        this.scriptPermissionsProvider = scriptPermissionsProvider;
        this.xlrConfig = xlrConfig;
    }

    /**
     * Defaults to policy checks on, so this overload goes through the sandbox whenever
     * isRestricted allows it.
     */
    @Override
    public Object evalScript(final String script, final ScriptContext scriptContext) throws Exception {
        return evalScript(script, scriptContext, true);
    }

    /**
     * Same path as the three-argument evalScript; the caller's flag is passed through unchanged.
     */
    @Override
    public Object evalScriptWithApi(final String script, final ScriptContext scriptContext, boolean checkPolicyPermissions) throws Exception {
        return evalScript(script, scriptContext, checkPolicyPermissions);
    }

    @Override
    public Object evalScript(final String script, final ScriptContext scriptContext, boolean checkPolicyPermissions) throws Exception {
        // The context is rebuilt on every call, so the provider's permissions are read fresh each
        // time; with checks off, or the sandbox disabled, null is passed down.
        return evalScriptPrivileged(script, scriptContext, checkPolicyPermissions ? getAccessControlContext() : null);
    }

    /**
     * Receives null when no sandbox applies; in doPrivileged, a non-null context both restricts
     * the run and selects the restricted engine.
     */
    abstract protected Object evalScriptPrivileged(final String script, final ScriptContext scriptContext, AccessControlContext accessControlContext) throws Exception;

    /**
     * Engine choice here keys on whether a context was given, not on the original flag. For
     * example, evalScript with checks on but the sandbox disabled gets null from
     * getAccessControlContext, so the script runs on the unrestricted engine.
     */
    protected Object doPrivileged(final String script, final ScriptContext scriptContext, final AccessControlContext accessControlContext) throws Exception {
        try {
            logger.trace("Content of the script is: {}{}", System.getProperty("line.separator"), script);
            ScriptEngine engine = configureSandboxAndGetEngine(accessControlContext != null);
            // With a non-null context the script holds only the permissions common to the calling
            // code and the context's single domain; with null, doPrivileged adds no restriction.
            // The script is passed through Strings.defaultIfEmpty with an empty fallback and
            // interned before eval.
            return AccessController.doPrivileged((PrivilegedExceptionAction<Object>) ()
                    -> engine.eval(Strings.defaultIfEmpty(script, "").intern(), scriptContext),
                    accessControlContext);
        } catch (final PrivilegedActionException exceptionWrapper) {
            // doPrivileged wraps only checked exceptions from the action; unchecked ones skip this
            // block and propagate as they are.
            logger.debug("PrivilegedActionException: ", exceptionWrapper);
            // Unwraps so callers see the engine's own exception, such as ScriptException, rather
            // than the wrapper.
            throw exceptionWrapper.getException();
        } finally {
            // Runs on success and failure alike, so the sandboxed flag set by
            // configureSandboxAndGetEngine never outlives this evaluation.
            SandboxAwarePackageManager.setSandboxed(false);
        }
    }

    /**
     * A missing or unreadable resource fails loudly through loadScript, while evalUtilityScript
     * only logs evaluation errors.
     */
    protected void loadAndEval(final String resourcePath, final ScriptContext scriptContext, boolean checkPolicyPermissions) {
        final String script = loadScript(resourcePath);
        evalUtilityScript(script, scriptContext, checkPolicyPermissions);
    }

    /**
     * Unlike doPrivileged, this evaluates without any AccessControlContext: the flag only selects
     * the engine and sets the package manager's sandboxed state. A ScriptException is logged at
     * warn with the script text and swallowed; other runtime exceptions propagate.
     */
    protected void evalUtilityScript(String script, ScriptContext scriptContext, boolean checkPolicyPermissions) {
        try {
            configureSandboxAndGetEngine(checkPolicyPermissions).eval(script, scriptContext);
        } catch (ScriptException e) {
            logger.warn("Unable to evaluate utility script '{}'", script, e);
        } finally {
            SandboxAwarePackageManager.setSandboxed(false);
        }
    }


    /**
     * Reads a classpath resource as UTF-8. Guava's getResource throws IllegalArgumentException for
     * a missing resource, and read failures become an IllegalStateException naming the path.
     */
    private String loadScript(final String resourcePath) {
        try {
            final URL resourceUrl = Resources.getResource(resourcePath);
            return Resources.toString(resourceUrl, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(String.format("Unable to load %s", resourcePath), e);
        }
    }

    /**
     * Returns null when the sandbox is disabled in config, which callers treat as no restriction.
     * Otherwise the context holds one ProtectionDomain on ScriptCodeSource, so the script's
     * permission checks are bounded by the merged permission set.
     */
    protected AccessControlContext getAccessControlContext() {
        if (xlrConfig.isScriptSandboxEnabled()) {
            final ProtectionDomain domain = new ProtectionDomain(new ScriptCodeSource(), extendsMinimalPermissionsWith(scriptPermissionsProvider.getScriptPermissions()));
            return new AccessControlContext(new ProtectionDomain[]{domain});
        }

        return null;
    }

    /**
     * Builds the grant set in a fixed order: first the baseline from createMinimalPermissions,
     * then the sandbox, internal, library, work directory and Java security file groups, and last
     * the configured permissions. A null collection leaves only the built-in groups; each
     * configured entry goes through resolvePermissionIfNecessary before it is added.
     */
    private Permissions extendsMinimalPermissionsWith(final PermissionCollection permissions) {
        final Permissions minimalPermissions = createMinimalPermissions();

        addSandboxPermissions(minimalPermissions);
        addInternalAccessPermissions(minimalPermissions);
        addJythonLibrariesReadPermissions(minimalPermissions);
        addGroovyLibrariesReadPermissions(minimalPermissions);
        addJsonSmartLibraryPermissions(minimalPermissions);
        addOvertherePermissions(minimalPermissions);
        addWorkDirPermissions(minimalPermissions);

        addJavaHomeSecurityLibPermissions(minimalPermissions);
        if (permissions != null) {
            final Enumeration<Permission> permissionEnumeration = permissions.elements();
            while (permissionEnumeration.hasMoreElements()) {
                final Permission permission = resolvePermissionIfNecessary(permissionEnumeration.nextElement());
                minimalPermissions.add(permission);
            }
        }

        return minimalPermissions;
    }

    /**
     * Baseline grants: read access to three system properties, class loader creation and lookup,
     * protection domain lookup, registering the BC security provider, and access to one sun.util
     * package. A subclass can override it to change the baseline.
     */
    protected Permissions createMinimalPermissions() {
        final Permissions minimalPermissions = new Permissions();

        minimalPermissions.add(new PropertyPermission("user.dir", "read"));
        minimalPermissions.add(new PropertyPermission("line.separator", "read"));
        minimalPermissions.add(new PropertyPermission("file.encoding", "read"));
        minimalPermissions.add(new RuntimePermission("createClassLoader"));
        minimalPermissions.add(new RuntimePermission("getProtectionDomain"));
        minimalPermissions.add(new RuntimePermission("getClassLoader"));
        minimalPermissions.add(new SecurityPermission("insertProvider.BC"));
        minimalPermissions.add(new RuntimePermission("accessClassInPackage.sun.util.calendar"));

        return minimalPermissions;
    }

    /**
     * Grants class access to the product's API, domain, DSL, plugin API, risk and dashboard
     * packages and to a few single classes. Most packages are listed twice, bare and with '.*';
     * grantedClassAccess decides what each form matches.
     */
    private void addAPIPermissions(Permissions minimalPermissions) {
        minimalPermissions.add(grantedClassAccess("com.torrotro.xlrelease"));
        minimalPermissions.add(grantedClassAccess("com.torrotro.xlrelease.api"));
        minimalPermissions.add(grantedClassAccess("com.torrotro.xlrelease.api.*"));
        minimalPermissions.add(grantedClassAccess("com.torrotro.deployit.security.Permissions"));
        minimalPermissions.add(grantedClassAccess("com.torrotro.xlrelease.domain"));
        minimalPermissions.add(grantedClassAccess("com.torrotro.xlrelease.domain.*"));
        minimalPermissions.add(grantedClassAccess("com.torrotro.xlrelease.dsl"));
        minimalPermissions.add(grantedClassAccess("com.torrotro.xlrelease.dsl.*"));
        minimalPermissions.add(grantedClassAccess("com.torrotro.deployit.plugin.api"));
        minimalPermissions.add(grantedClassAccess("com.torrotro.deployit.plugin.api.*"));
        minimalPermissions.add(grantedClassAccess("com.torrotro.xlrelease.risk.api"));
        minimalPermissions.add(grantedClassAccess("com.torrotro.xlrelease.risk.api.*"));
        minimalPermissions.add(grantedClassAccess("com.torrotro.xlrelease.risk.domain"));
        minimalPermissions.add(grantedClassAccess("com.torrotro.xlrelease.risk.domain.*"));
        minimalPermissions.add(grantedClassAccess("com.torrotro.xlrelease.risk.configuration"));
        minimalPermissions.add(grantedClassAccess("com.torrotro.xlrelease.risk.configuration.*"));
        minimalPermissions.add(grantedClassAccess("com.torrotro.xlrelease.repository.PhaseVersion"));
        minimalPermissions.add(grantedClassAccess("com.torrotro.xlrelease.views.ImportResult"));
        minimalPermissions.add(grantedClassAccess("com.torrotro.xlrelease.plugins.dashboard.domain"));
        minimalPermissions.add(grantedClassAccess("com.torrotro.xlrelease.plugins.dashboard.domain.*"));

        minimalPermissions.add(grantedClassAccess("javax.ws.*"));
    }

    /**
     * java.lang is opened class by class. java.text, java.time, java.net, java.math, java.util,
     * java.sql, java.lang.ref and java.io are each opened as a package plus '.*'. This method
     * grants nothing for a java.lang class that is not listed.
     */
    protected void addJavaPrimitivesPermissions(Permissions minimalPermissions) {
       // java primitives and standard packages
        minimalPermissions.add(grantedClassAccess("java"));
        minimalPermissions.add(grantedClassAccess("java.lang"));
        minimalPermissions.add(grantedClassAccess("java.lang.ArithmeticException"));
        minimalPermissions.add(grantedClassAccess("java.lang.ArrayIndexOutOfBoundsException"));
        minimalPermissions.add(grantedClassAccess("java.lang.Boolean"));
        minimalPermissions.add(grantedClassAccess("java.lang.Byte"));
        minimalPermissions.add(grantedClassAccess("java.lang.Character"));
        minimalPermissions.add(grantedClassAccess("java.lang.CharSequence"));
        minimalPermissions.add(grantedClassAccess("java.lang.Cloneable"));
        minimalPermissions.add(grantedClassAccess("java.lang.Comparable"));
        minimalPermissions.add(grantedClassAccess("java.lang.Double"));
        minimalPermissions.add(grantedClassAccess("java.lang.Enum"));
        minimalPermissions.add(grantedClassAccess("java.lang.Error"));
        minimalPermissions.add(grantedClassAccess("java.lang.Exception"));
        minimalPermissions.add(grantedClassAccess("java.lang.Float"));
        minimalPermissions.add(grantedClassAccess("java.lang.FunctionalInterface"));
        minimalPermissions.add(grantedClassAccess("java.lang.IllegalAccessException"));
        minimalPermissions.add(grantedClassAccess("java.lang.IllegalArgumentException"));
        minimalPermissions.add(grantedClassAccess("java.lang.IllegalStateException"));
        minimalPermissions.add(grantedClassAccess("java.lang.IndexOutOfBoundsException"));
        minimalPermissions.add(grantedClassAccess("java.lang.Integer"));
        minimalPermissions.add(grantedClassAccess("java.lang.InterruptedException"));
        minimalPermissions.add(grantedClassAccess("java.lang.Iterable"));
        minimalPermissions.add(grantedClassAccess("java.lang.Long"));
        minimalPermissions.add(grantedClassAccess("java.lang.Math"));
        minimalPermissions.add(grantedClassAccess("java.lang.NullPointerException"));
        minimalPermissions.add(grantedClassAccess("java.lang.Number"));
        minimalPermissions.add(grantedClassAccess("java.lang.NumberFormatException"));
        minimalPermissions.add(grantedClassAccess("java.lang.Object"));
        minimalPermissions.add(grantedClassAccess("java.lang.Runnable"));
        minimalPermissions.add(grantedClassAccess("java.lang.RuntimeException"));
        minimalPermissions.add(grantedClassAccess("java.lang.Short"));
        minimalPermissions.add(grantedClassAccess("java.lang.String"));
        minimalPermissions.add(grantedClassAccess("java.lang.StringBuffer"));
        minimalPermissions.add(grantedClassAccess("java.lang.StringBuilder"));
        minimalPermissions.add(grantedClassAccess("java.lang.SecurityException"));
        minimalPermissions.add(grantedClassAccess("java.lang.System"));
        minimalPermissions.add(grantedClassAccess("java.lang.Throwable"));
        minimalPermissions.add(grantedClassAccess("java.lang.Void"));
        minimalPermissions.add(grantedClassAccess("java.text"));
        minimalPermissions.add(grantedClassAccess("java.text.*"));
        minimalPermissions.add(grantedClassAccess("java.time"));
        minimalPermissions.add(grantedClassAccess("java.time.*"));
        minimalPermissions.add(grantedClassAccess("java.net"));
        minimalPermissions.add(grantedClassAccess("java.net.*"));
        minimalPermissions.add(grantedClassAccess("java.math"));
        minimalPermissions.add(grantedClassAccess("java.math.*"));
        minimalPermissions.add(grantedClassAccess("java.util"));
        minimalPermissions.add(grantedClassAccess("java.util.*"));
        minimalPermissions.add(grantedClassAccess("java.sql"));
        minimalPermissions.add(grantedClassAccess("java.sql.*"));
        minimalPermissions.add(grantedClassAccess("java.lang.ref"));
        minimalPermissions.add(grantedClassAccess("java.lang.ref.*"));
        minimalPermissions.add(grantedClassAccess("java.io"));
        minimalPermissions.add(grantedClassAccess("java.io.*"));
    }

    /**
     * Combines the API and Java grants with class access for Groovy, Scala, logging, the script
     * base package, the webhook plugin and JSON helper packages, one Spring Data class, and the
     * defineClass runtime permission.
     */
    private void addSandboxPermissions(Permissions minimalPermissions) {
        // xlr scripts api
        addAPIPermissions(minimalPermissions);
        addJavaPrimitivesPermissions(minimalPermissions);

        // groovy base stuff
        minimalPermissions.add(grantedClassAccess("groovy.lang.*"));
        minimalPermissions.add(grantedClassAccess("org.codehaus.groovy.*"));
        minimalPermissions.add(grantedClassAccess("scala.*"));

        // logging
        minimalPermissions.add(grantedClassAccess("org.slf4j.*"));
        minimalPermissions.add(grantedClassAccess("ch.qos.logback.*"));

        // base groovy script
        minimalPermissions.add(grantedClassAccess("default.*"));

        // plugin stuff
        minimalPermissions.add(grantedClassAccess("com.torrotro.xlrelease.plugin"));
        minimalPermissions.add(grantedClassAccess("com.torrotro.xlrelease.plugin.webhook"));
        minimalPermissions.add(grantedClassAccess("com.torrotro.xlrelease.plugin.webhook.*"));

        minimalPermissions.add(grantedClassAccess("com.xhaus"));
        minimalPermissions.add(grantedClassAccess("com.xhaus.jyson"));
        minimalPermissions.add(grantedClassAccess("com.xhaus.jyson.*"));

        minimalPermissions.add(grantedClassAccess("org.springframework.data"));
        minimalPermissions.add(grantedClassAccess("org.springframework.data.domain.Sort"));

        // Permissions chechs on classloader
        minimalPermissions.add(new RuntimePermission("defineClass"));
    }


    /**
     * These grants reach below the script API. They allow changing Subject principals and public
     * credentials, reflective access to declared members including suppressAccessChecks, user
     * information, and two sun.security packages.
     */
    protected void addInternalAccessPermissions(Permissions minimalPermissions) {
        minimalPermissions.add(new AuthPermission("modifyPrincipals"));
        minimalPermissions.add(new AuthPermission("modifyPublicCredentials"));
        minimalPermissions.add(new RuntimePermission("accessDeclaredMembers"));
        minimalPermissions.add(new RuntimePermission("accessUserInformation"));
        minimalPermissions.add(new RuntimePermission("accessClassInPackage.sun.security.util"));
        minimalPermissions.add(new RuntimePermission("accessClassInPackage.sun.security.x509"));
        minimalPermissions.add(new ReflectPermission("suppressAccessChecks"));

        // Permission to get the underline class for the class passed to Groovy Script / Jython script
        minimalPermissions.add(new RuntimePermission("accessClassInPackage.sun.reflect"));
    }

    /**
     * Allows setting custom URL stream handlers and reading one library system property.
     */
    private void addOvertherePermissions(Permissions minimalPermissions) {
        minimalPermissions.add(new NetPermission("specifyStreamHandler"));
        minimalPermissions.add(new PropertyPermission("jcifs.properties", "read"));
    }

    /**
     * Gives read access to every classpath entry whose path contains the Jython jar name, read
     * access to the OS name and architecture properties, and class access to two Jython module
     * classes.
     */
    protected void addJythonLibrariesReadPermissions(final Permissions minimalPermissions) {
        addReadPermissionOnJar("jython-standalone", minimalPermissions);

        minimalPermissions.add(new PropertyPermission("os.name", "read"));
        minimalPermissions.add(new PropertyPermission("os.arch", "read"));

        // python modules
        minimalPermissions.add(grantedClassAccess("org.python.modules._hashlib"));
        minimalPermissions.add(grantedClassAccess("org.python.modules.time.Time"));
    }

    protected void addGroovyLibrariesReadPermissions(final Permissions minimalPermissions) {
        addReadPermissionOnJar("groovy", minimalPermissions);
    }

    /**
     * Read access to matching json-smart jars plus the JSON_SMART_SIMPLE property.
     */
    protected void addJsonSmartLibraryPermissions(final Permissions minimalPermissions) {
        addReadPermissionOnJar("json-smart", minimalPermissions);
        minimalPermissions.add(new PropertyPermission("JSON_SMART_SIMPLE", "read"));
    }

    /**
     * Grants delete, not read or write, on everything below the work directory; the trailing '-'
     * makes the FilePermission recursive. With user.dir /opt/app and workDir work, the target is
     * /opt/app/work/-.
     */
    private void addWorkDirPermissions(final Permissions minimalPermissions) {
        String userDir = System.getProperty("user.dir");
        String workdirPath = Paths.get(userDir, xlrConfig.repository().workDir()).toString();
        minimalPermissions.add(new FilePermission(workdirPath + File.separator + "-", "delete"));
    }

    /**
     * Read access to every file under the JDK's lib/security directory. For example, java.home
     * /usr/jdk with separator '/' gives /usr/jdk/lib/security/-.
     */
    protected void addJavaHomeSecurityLibPermissions(final Permissions minimalPermissions) {
        String javaHome = System.getProperty("java.home");
        String javaHomePath = Paths.get(javaHome).toString();
        String libSecurityPath = Stream.of(javaHomePath, "lib", "security", "-").collect(Collectors.joining(File.separator));
        minimalPermissions.add(new java.io.FilePermission(libSecurityPath, "read"));
    }

    /**
     * Turns each classpath entry that contains jarName anywhere into a read FilePermission; the
     * '[^sep]*' on both sides stretches each match to the full entry between separators. With
     * separator ':' and class path /l/a.jar:/l/groovy-3.jar:/l/groovy-json.jar, jarName groovy
     * matches both groovy entries; no match adds nothing.
     */
    protected void addReadPermissionOnJar(final String jarName, final Permissions minimalPermissions) {
        final String classPath = System.getProperty("java.class.path");
        final String classPathSeparator = System.getProperty("path.separator");

        final Pattern pattern = Pattern.compile("([^" + classPathSeparator + "]*" + jarName + "[^" + classPathSeparator + "]*)");
        final Matcher matcher = pattern.matcher(classPath);

        while (matcher.find()) {
            String group = matcher.group();
            minimalPermissions.add(new FilePermission(group, "read"));
            logger.debug("Minimal permission added on: {}", group);
        }
    }

    /**
     * An UnresolvedPermission keeps the type name, name and actions of a policy entry whose class
     * was not resolved. Only the project's own security RuntimePermission type is rebuilt here
     * from those values; every other permission, resolved or not, is returned unchanged.
     */
    protected Permission resolvePermissionIfNecessary(Permission permission) {
        if (permission instanceof UnresolvedPermission) {
            UnresolvedPermission unresolvedPermission = (UnresolvedPermission) permission;
            if (com.torrotro.xlrelease.script.security.RuntimePermission.class.getName().equals(unresolvedPermission.getUnresolvedType())) {
                return new com.torrotro.xlrelease.script.security.RuntimePermission(unresolvedPermission.getUnresolvedName(), unresolvedPermission.getUnresolvedActions());
            }
        }

        return permission;
    }

    /**
     * Sets SandboxAwarePackageManager's sandboxed flag to the same value that picks the engine, so
     * the two always agree. Each caller must clear the flag afterwards, as doPrivileged and
     * evalUtilityScript do in their finally blocks.
     */
    protected ScriptEngine configureSandboxAndGetEngine(boolean checkPolicyPermissions) {
        SandboxAwarePackageManager.setSandboxed(isRestricted(checkPolicyPermissions));

        if (isRestricted(checkPolicyPermissions)) {
            return restrictedEngine;
        } else {
            return unrestrictedEngine;
        }
    }

    /**
     * All three conditions must hold. For example, checks requested and sandbox enabled but no
     * SecurityManager installed yields false, so the unrestricted engine runs.
     */
    protected boolean isRestricted(boolean checkPolicyPermissions) {
        return checkPolicyPermissions && xlrConfig.isScriptSandboxEnabled() && System.getSecurityManager() != null;
    }
}
