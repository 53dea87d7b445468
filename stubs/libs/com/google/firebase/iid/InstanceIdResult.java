/* Stand-in for firebase-iid's InstanceIdResult (see FirebaseInstanceId): the token a successful registration gives. */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
