/*
 * Finds the SDK's working folders under the app's private files and cache directories, and turns
 * strings into MD5 hex digests. Each folder getter passes a parent and a name to dir, which
 * creates the folder on first use. Callers get null when the folder is missing and cannot be made,
 * so every result needs a null check. The getters read LvgApplication's context, so that context
 * must be set before any of them is called.
 */
package com.zalrotia.sdk.utils;

import com.zalrotia.sdk.LvgApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SDK's folders, all inside the app's own storage (no storage permission needed).
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** Audit json files waiting for upload; null when the folder cannot be created. */
    public static File getAuditStorageDir() {
        return dir(LvgApplication.getContext().getFilesDir(), "audit");
    }

    /** Photos and videos taken in the app; null when the folder cannot be created. */
    public static File getMediaStorageDir() {
        return dir(LvgApplication.getContext().getFilesDir(), "media");
    }

    /** Photo previews; null when the folder cannot be created. */
    public static File getCacheStorageDir() {
        return dir(LvgApplication.getContext().getCacheDir(), "previews");
    }

    /**
     * Lower-case hex MD5 of the string's UTF-8 bytes.
     */
    public static String getMD5Hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // %02x keeps each byte's leading zero, so the digest is always 32 characters; a
                // byte of 10 gives "0a" and a byte of -1 gives "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private static File dir(File parent, String name) {
        File dir = new File(parent, name);
        // isDirectory is tested first because mkdirs returns false for a folder that already
        // exists.
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }
}
