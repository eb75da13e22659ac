package com.zenrivio;

/**
 * Credentials: a user and a password.
 */
public class Outcome {
    private final String user;
    private final String password;

    public Outcome(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
