/*
 * Validates a user account before storage: check runs the user name, password and email rules in
 * that order and stops at the first failure, with a message that names the rule.
 */
package com.torrotro.xlrelease.domain.validators;

import com.google.common.base.Strings;
import com.torrotro.xlrelease.api.v1.forms.PasswordValidationResult;
import com.torrotro.xlrelease.api.v1.forms.UserAccount;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * Checks a user account before it is stored; a refused account fails with IllegalArgumentException.
 */
@Component
public class UserAccountValidator {

    private static final int MIN_PASSWORD_LENGTH = 8;
    /**
     * Needs exactly one @, no whitespace anywhere and at least one character on each side: a@b
     * passes, while a@b@c and a b@c fail.
     */
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+");

    public void check(UserAccount account) {
        // A name made only of spaces is refused, as well as a null or empty one.
        checkArgument(!Strings.isNullOrEmpty(account.getUsername()) && !account.getUsername().trim().isEmpty(), "User name cannot be empty.");
        checkPassword(account.getPassword());
        checkEmail(account);
    }

    public void checkEmail(UserAccount account) {
        // No email at all passes; only a given email has to match the pattern.
        checkArgument(Strings.isNullOrEmpty(account.getEmail()) || EMAIL.matcher(account.getEmail()).matches(), "Email '%s' is not valid.", account.getEmail());
    }

    public void checkPassword(String password) {
        // A null password is checked as an empty string, so it fails the length rule instead of
        // throwing.
        List<String> broken = validatePassword(Strings.nullToEmpty(password)).stream().filter(r -> !r.isValid())
                .map(PasswordValidationResult::getRule).collect(Collectors.toList());
        // The message lists every broken rule, joined by commas.
        checkArgument(broken.isEmpty(), "The password is not valid: %s", String.join(", ", broken));
    }

    public List<PasswordValidationResult> validatePassword(String password) {
        // Length counts chars: seven characters fail and eight pass.
        return Collections.singletonList(new PasswordValidationResult("at least " + MIN_PASSWORD_LENGTH + " characters", password.length() >= MIN_PASSWORD_LENGTH));
    }
}
