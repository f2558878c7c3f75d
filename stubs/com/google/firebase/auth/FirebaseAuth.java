/*
 * Stand-in for Firebase Authentication (a hosted sign-in service that can't be had here). A
 * credential made from a token that the Facebook stand-in issued signs in a user whose uid stays
 * the same for that Facebook account; any other token fails.
 */
package com.google.firebase.auth;

import com.facebook.AccessToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.Charset;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        AccessToken fbToken = AccessToken.forToken(credential.getToken());
        if (fbToken == null) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is invalid"));
        }
        String uid = UUID.nameUUIDFromBytes(("facebook:" + fbToken.getUserId()).getBytes(Charset.forName("UTF-8")))
                .toString().replace("-", "");
        currentUser = new FirebaseUser(uid);
        return Tasks.forResult(new AuthResult());
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
