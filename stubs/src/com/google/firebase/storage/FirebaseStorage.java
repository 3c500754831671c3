// Stand-in for Firebase Storage: files are downloaded over HTTP from <server><location> (server = system property themes.server).
package com.google.firebase.storage;

public class FirebaseStorage {

    private static final FirebaseStorage instance = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return instance;
    }

    /** The root reference. */
    public StorageReference getReference() {
        return new StorageReference("");
    }
}
