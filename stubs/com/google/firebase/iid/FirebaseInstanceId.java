/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: the install's id and
 * messaging token, each made at random once and kept.
 */
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String id;
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getId() {
        if (id == null) id = UUID.randomUUID().toString();
        return id;
    }

    public synchronized String getToken() {
        if (token == null) token = getId() + ":" + UUID.randomUUID();
        return token;
    }
}
