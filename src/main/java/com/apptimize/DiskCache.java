/*
 * Stores and loads downloaded image bytes as files in one directory, each file named by the hex
 * SHA-1 of its URI string, and removes files for URIs no longer wanted. All three operations
 * synchronize on the cache, so within one instance a write, a read and a cleanup never overlap.
 */
package com.apptimize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

/** Image bytes kept on disk, one file per URI (named by the URI's SHA-1). */
class DiskCache {
    private final File directory;

    DiskCache(File directory) {
        this.directory = directory;
    }

    static String nameFor(URI uri) {
        try {
            // SHA-1 gives 20 bytes, so every name is 40 lowercase hex characters. b & 0xff turns a
            // negative byte such as -1 into 255, which prints as ff.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    synchronized byte[] read(URI uri) throws IOException {
        File file = new File(directory, nameFor(uri));
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return ImageDownloader.readAll(in);
        }
    }

    synchronized void write(URI uri, byte[] data) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        String name = nameFor(uri);
        // Bytes go to name.tmp first and are renamed afterwards, so the final name only appears
        // once all bytes are written. If the rename fails, the temp file is deleted and an
        // IOException is thrown.
        File temp = new File(directory, name + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(data);
        }
        if (!temp.renameTo(new File(directory, name))) {
            temp.delete();
            throw new IOException("cannot store " + uri);
        }
    }

    /** Deletes every stored image whose URI is not in keep. */
    synchronized void retain(Set<URI> keep) {
        Set<String> names = new HashSet<>();
        for (URI uri : keep) {
            names.add(nameFor(uri));
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Leftover .tmp files never match a hashed name, so they are deleted too. If the
            // directory is missing, listFiles returns null and nothing is deleted.
            if (!names.contains(file.getName())) {
                file.delete();
            }
        }
    }
}
