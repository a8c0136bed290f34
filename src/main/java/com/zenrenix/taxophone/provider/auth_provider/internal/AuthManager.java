package com.zenrenix.taxophone.provider.auth_provider.internal;

import java.io.IOException;

/**
 * The client's sign-in with the backend.
 */
public class AuthManager {

    /**
     * The backend refused the request because the client's token is missing or no longer valid;
     * the user has to sign in again.
     */
    public static class UnauthorizedException extends IOException {
        public UnauthorizedException(String message) {
            super(message);
        }
    }
}
