/* Stand-in for Firebase Authentication's AuthResult: the signed-in user is FirebaseAuth's current one. */
package com.google.firebase.auth;

public class AuthResult {
}
