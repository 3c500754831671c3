// Stand-in for Firebase Storage's StorageReference: getFile downloads <server><path> into a local file on a background thread.
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {

    private final String path; // segments joined by '/', no leading or trailing '/'

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(part);
        }
        return new StorageReference(sb.toString());
    }

    /** Starts the download at once; the task completes from a background thread. */
    public FileDownloadTask getFile(File destinationFile) {
        String url = System.getProperty("themes.server", "http://203.0.113.10/plus/") + path;
        return FileDownloadTask.start(url, destinationFile);
    }

    @Override
    public String toString() {
        return System.getProperty("themes.server", "http://203.0.113.10/plus/") + path;
    }
}
