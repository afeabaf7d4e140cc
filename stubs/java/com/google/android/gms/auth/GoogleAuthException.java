/* Stand-in for Google sign-in's GoogleAuthException (sign-in services are not rebuilt here). */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
