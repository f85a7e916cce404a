package com.torrotro.xlrelease.domain.validators;

import com.torrotro.xlrelease.api.v1.forms.PasswordValidationResult;
import com.torrotro.xlrelease.api.v1.forms.UserAccount;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Strings.isNullOrEmpty;

/**
 * Checks the accounts of users kept by the server: a username, a password that follows the
 * password policy and, when given, a well-formed email address.
 */
@Component
public class UserAccountValidator {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private static final List<Rule> PASSWORD_POLICY = Arrays.asList(
            new Rule("Password must be at least 8 characters long", p -> p.length() >= 8),
            new Rule("Password must contain a digit", p -> p.chars().anyMatch(Character::isDigit)),
            new Rule("Password must contain an upper case letter", p -> p.chars().anyMatch(Character::isUpperCase)),
            new Rule("Password must contain a lower case letter", p -> p.chars().anyMatch(Character::isLowerCase)));

    public void check(UserAccount account) {
        checkArgument(!isNullOrEmpty(account.getUsername()) && !account.getUsername().trim().isEmpty(), "Username is required");
        checkPassword(account.getPassword());
        checkEmail(account);
    }

    public void checkEmail(UserAccount account) {
        String email = account.getEmail();
        checkArgument(isNullOrEmpty(email) || EMAIL.matcher(email).matches(), "Email address [%s] is not valid", email);
    }

    public void checkPassword(String password) {
        String broken = validatePassword(password == null ? "" : password).stream()
                .filter(result -> !result.isSuccess()).map(PasswordValidationResult::getMessage).collect(Collectors.joining(". "));
        checkArgument(broken.isEmpty(), broken);
    }

    /**
     * The outcome of each rule of the password policy.
     */
    public List<PasswordValidationResult> validatePassword(String password) {
        return PASSWORD_POLICY.stream().map(rule -> new PasswordValidationResult(rule.message, rule.test.test(password))).collect(Collectors.toList());
    }

    private static class Rule {
        private final String message;
        private final Predicate<String> test;

        Rule(String message, Predicate<String> test) {
            this.message = message;
            this.test = test;
        }
    }
}
