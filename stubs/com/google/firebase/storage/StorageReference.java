// Stand-in for Firebase Cloud Storage's StorageReference (com.google.firebase:firebase-storage, not served here).
// A reference is a path in the bucket; getBytes downloads the file at that path from the backend stand-in,
// https://api.backend.example/storage/<path> (e.g. Walks/<walkId>/<file>), on a background thread.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StorageReference {

    private static final String BASE_URL = "https://api.backend.example/storage/";

    /** The path without leading, trailing or repeated slashes; "" for the root. */
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /** The reference at pathString below this one; slashes in pathString separate folders. */
    public StorageReference child(String pathString) {
        // An empty pathString gives back this same path here, while Firebase throws
        // IllegalArgumentException.
        StringBuilder childPath = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                childPath.append(childPath.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(childPath.toString());
    }

    /** The last part of the path, e.g. "b.png" for "/Walks/a/b.png". */
    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return "/" + path;
    }

    /** Completes with the file's bytes, or fails when it is missing or larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(final long maxDownloadSizeBytes) {
        final TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    source.setResult(download(maxDownloadSizeBytes));
                } catch (Exception e) {
                    // Every failure, including a missing file or one that is too large, is a plain
                    // IOException here, while Firebase fails the task with a StorageException that
                    // carries an error code.
                    source.setException(e);
                }
            }
        }, "StorageReference.getBytes").start();
        return source.getTask();
    }

    private byte[] download(long maxDownloadSizeBytes) throws IOException {
        StringBuilder url = new StringBuilder(BASE_URL);
        for (String segment : path.split("/")) {
            url.append(url.length() == BASE_URL.length() ? "" : "/").append(Uri.encode(segment));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Object does not exist at location " + getPath() + " (HTTP " + code + ")");
            }
            byte[] bytes;
            try (InputStream in = new BoundedInputStream(conn.getInputStream(), maxDownloadSizeBytes + 1)) {
                bytes = IOUtils.toByteArray(in);
            }
            if (bytes.length > maxDownloadSizeBytes) {
                throw new IOException(getPath() + " is larger than " + maxDownloadSizeBytes + " bytes");
            }
            return bytes;
        } finally {
            conn.disconnect();
        }
    }
}
