// Stand-in for Firebase Cloud Storage's FirebaseStorage (com.google.firebase:firebase-storage, not served here).
// Its files are served by the backend stand-in under https://api.backend.example/storage/<path>.
package com.google.firebase.storage;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    /**
     * Needs no initialized FirebaseApp here, unlike Firebase, which throws.
     */
    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** The root of the storage bucket. */
    public StorageReference getReference() {
        return new StorageReference("");
    }
}
