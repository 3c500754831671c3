// Stand-in for Firestore's DocumentReference: set/delete/get on the in-memory store; each returns an already completed Task.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + FirebaseFirestore.trim(collectionPath));
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    /** Replaces the document with a copy of data (server timestamps become now). */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Map<String, Object> data) {
        Map<String, Object> stored = (Map<String, Object>) FirebaseFirestore.resolve(data, Timestamp.now());
        firestore.documents.put(path, stored);
        // Completes at once after a write to the in-memory map; real Firestore completes a set
        // only after the backend acknowledges it, and get reads from a server or cache.
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        firestore.documents.remove(path);
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(getId(), firestore.documents.get(path)));
    }
}
