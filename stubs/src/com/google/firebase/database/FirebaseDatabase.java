// Stand-in for Firebase Realtime Database: references read <server><path>.json over HTTP (server = system property themes.server).
package com.google.firebase.database;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(DatabaseReference.normalize(path));
    }
}
