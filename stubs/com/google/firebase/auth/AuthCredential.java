/* Stand-in for Firebase Authentication's AuthCredential: the Facebook token it was made from. */
package com.google.firebase.auth;

public class AuthCredential {
    private final String token;

    AuthCredential(String token) {
        this.token = token;
    }

    String getToken() {
        return token;
    }
}
