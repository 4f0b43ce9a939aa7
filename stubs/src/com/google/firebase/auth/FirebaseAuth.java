// Stand-in for Firebase Auth (a sign-in service, not rebuilt): anonymous sign-in always succeeds.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * This always completes at once, where Firebase's sign-in can fail.
     */
    public Task<AuthResult> signInAnonymously() {
        return Tasks.forResult(new AuthResult() { });
    }
}
