/*
 * Switches the current thread's Spring Security authentication to a release's script user while an
 * automated task runs, then puts the earlier authentication back. All state is held in
 * ThreadLocals: the saved authentication, the current task, the current release and an optional
 * variables holder. Each loginScriptUser needs a matching logoutScriptUser on the same thread to
 * restore the user and clear that state. The getters throw IllegalStateException when called
 * outside such a login.
 */
package com.torrotro.xlrelease.security.authentication;

import com.google.common.base.Strings;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.script.VariablesHolderForScriptContext;
import com.torrotro.xlrelease.service.UserLastActiveActorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Allows to make api calls & automated task changing the current user to a script user
 */
@Component
public class AuthenticationService {
    private AuthenticationManager authenticationManager;
    private UserLastActiveActorService userLastActiveActorService;

    @Autowired
    public AuthenticationService(AuthenticationManager authenticationManager, UserLastActiveActorService userLastActiveActorService) {
        this.authenticationManager = authenticationManager;
        this.userLastActiveActorService = userLastActiveActorService;
    }

    /**
     * The authentication in place before login, which logoutScriptUser restores. Because every
     * field here is per thread, tasks running on different threads never see each other's context.
     */
    private ThreadLocal<Authentication> authenticationThreadLocal = new ThreadLocal<>();
    private ThreadLocal<Task> currentScriptTask = new ThreadLocal<>();
    private ThreadLocal<Release> currentScriptRelease = new ThreadLocal<>();
    private ThreadLocal<VariablesHolderForScriptContext> currentVariables = new ThreadLocal<>();

    /**
     * Records the task first, then delegates so that the task's release becomes the current
     * release.
     */
    public void loginScriptUser(Task task) {
        Release release = task.getRelease();
        currentScriptTask.set(task);
        loginScriptUser(release);
    }

    /**
     * The holder is set after the delegate call because loginScriptUser(Release) clears it at its
     * end; swapping the two lines would lose it.
     */
    public void loginScriptUser(Task task, VariablesHolderForScriptContext variablesHolderForScriptContext) {
        loginScriptUser(task);
        currentVariables.set(variablesHolderForScriptContext);
    }

    /**
     * Saves the existing authentication even when no script user is configured, so logout always
     * restores the same one. With an empty username, only the release is recorded and the current
     * user stays. A username with an empty password throws IllegalArgumentException. Failures from
     * authenticationManager also propagate. In both cases the release and saved authentication are
     * already set, so the caller still has to log out.
     */
    public void loginScriptUser(Release release) {
        currentScriptRelease.set(release);
        String scriptUser = release.getScriptUsername();
        // The stored password is passed through PasswordEncrypter.ensureDecrypted before being
        // used for authentication.
        String scriptUserPassword = PasswordEncrypter.getInstance().ensureDecrypted(release.getScriptUserPassword());

        authenticationThreadLocal.set(SecurityContextHolder.getContext().getAuthentication());
        if (!Strings.isNullOrEmpty(scriptUser)) {
            if (Strings.isNullOrEmpty(scriptUserPassword)) {
                throw new IllegalArgumentException(String.format("'Password' property has to be set to run automated tasks as '%s'", scriptUser));
            }
            UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken = new UsernamePasswordAuthenticationToken(scriptUser, scriptUserPassword);
            Authentication authentication = authenticationManager.authenticate(usernamePasswordAuthenticationToken);
            // Runs only after authenticate returns, so a failed login is not recorded as activity.
            userLastActiveActorService.updateLastActive(scriptUser);
            SecurityContextHolder.getContext().setAuthentication(authentication);
        }
        // Clears any holder left on this thread by an earlier login, so it is not reused for this
        // release.
        currentVariables.remove();
    }

    /**
     * Puts back the saved authentication, which is null if none was saved, and removes every
     * ThreadLocal so pooled threads carry no state into later work.
     */
    public void logoutScriptUser() {
        SecurityContextHolder.getContext().setAuthentication(authenticationThreadLocal.get());
        authenticationThreadLocal.remove();
        currentScriptRelease.remove();
        currentScriptTask.remove();
        currentVariables.remove();
    }

    /**
     * Keyed on the release, so this is also true after a release-only login; hasScriptTask tells
     * whether a task was set too.
     */
    public boolean isInScriptTask() {
        return currentScriptRelease.get() != null;
    }

    public boolean hasScriptTask() {
        return currentScriptTask.get() != null;
    }

    /**
     * The two checks separate two cases: no script context at all, and a context entered through
     * the release-only login.
     */
    @NonNull
    public Task getCurrentScriptTask() {
        if (!isInScriptTask()) {
            throw new IllegalStateException("Current authentication context is not a script task");
        }
        if (currentScriptTask.get() == null) {
            throw new IllegalStateException("Script task not available in this context");
        }
        return currentScriptTask.get();
    }

    @NonNull
    public Release getCurrentScriptRelease() {
        if (!isInScriptTask()) {
            throw new IllegalStateException("Current authentication context is not a script task");
        }
        return currentScriptRelease.get();
    }

    /**
     * Only the two-argument loginScriptUser sets a holder, and every other login clears it.
     */
    public boolean hasVariablesHolderForScriptContext() {
        return currentVariables.get() != null;
    }

    @NonNull
    public VariablesHolderForScriptContext getCurrentVariablesHolderForScriptContext() {
        if (!hasVariablesHolderForScriptContext()) {
            throw new IllegalStateException("Current VariablesHolderForScriptContext is null");
        }
        return currentVariables.get();
    }

}
