// Stands in for the maker's library: the questions of the setup wizard, read from standard input; at the end of input each takes its default.
package com.torrotro.deployit.setup;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

public class SetupHelperMethods {

    private static final String EXIT = "exitsetup";

    private static BufferedReader in;

    public static void printEmptyLine() {
        System.out.println();
    }

    public static boolean getBooleanResponse(boolean defaultValue) {
        while (true) {
            String answer = read(defaultValue ? "yes" : "no");
            if (answer == null || answer.isEmpty()) {
                return defaultValue;
            }
            if ("yes".equalsIgnoreCase(answer) || "y".equalsIgnoreCase(answer)) {
                return true;
            }
            if ("no".equalsIgnoreCase(answer) || "n".equalsIgnoreCase(answer)) {
                return false;
            }
            System.out.println("Illegal value, only yes or no are allowed.");
        }
    }

    public static String getStringResponse(String defaultValue) {
        String answer = read(defaultValue);
        return answer == null || answer.isEmpty() ? defaultValue : answer;
    }

    public static int getValidIntegerResponse(int defaultValue) {
        while (true) {
            String answer = read(String.valueOf(defaultValue));
            if (answer == null || answer.isEmpty()) {
                return defaultValue;
            }
            try {
                return Integer.parseInt(answer);
            } catch (NumberFormatException e) {
                System.out.println("Illegal value, please enter a number.");
            }
        }
    }

    public static String getConfirmedPassword() {
        while (true) {
            String password = readPassword("Password: ");
            if (password == null) {
                return "";
            }
            String confirmation = readPassword("Repeat password: ");
            if (confirmation == null || password.equals(confirmation)) {
                return password;
            }
            System.out.println("Passwords do not match, please try again.");
        }
    }

    private static String read(String defaultValue) {
        System.out.print("[" + defaultValue + "]: ");
        System.out.flush();
        return readLine();
    }

    private static String readPassword(String prompt) {
        Console console = System.console();
        if (console != null) {
            char[] password = console.readPassword(prompt);
            return password == null ? null : checkExit(new String(password));
        }
        System.out.print(prompt);
        System.out.flush();
        return readLine();
    }

    private static String readLine() {
        try {
            if (in == null) {
                in = new BufferedReader(new InputStreamReader(System.in));
            }
            String line = in.readLine();
            if (line == null) {
                System.out.println();
                return null;
            }
            return checkExit(line.trim());
        } catch (IOException e) {
            return null;
        }
    }

    private static String checkExit(String answer) {
        if (EXIT.equalsIgnoreCase(answer)) {
            System.out.println("Exiting setup.");
            System.exit(1);
        }
        return answer;
    }
}
