/*
 * Stand-in for firebase-iid's FirebaseInstanceId (only the members this app calls). The real library
 * registers with Google's servers and has no setting to point it elsewhere, and nothing may leave this
 * machine, so this one answers as an offline device does: the instance-id task fails.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
