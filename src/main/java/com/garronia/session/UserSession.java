package com.garronia.session;

/**
 * The signed-in user, or null for a guest.
 */
public class UserSession {

    public static class User {
        public String token;
        public int point;
    }

    /**
     * When this is null, ApiRequest sends the default token.
     */
    public static User currentUser;
}
