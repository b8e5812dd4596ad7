package com.ixrevia.hibackup.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.ixrevia.hibackup.application.HSApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations that fall back to the SD card's granted SAF tree where plain File access is
 * refused. The tree URI is kept in SP under the card's root path (see saveTreeUri).
 */
public class DocumentsUtils {

    public static void saveTreeUri(Context context, String rootPath, Uri uri) {
        SP.set(rootPath, uri.toString());
    }

    public static boolean isOnExtSdCard(File file, Context context) {
        return getExtSdCardFolder(file) != null;
    }

    /**
     * The SD card root holding file, or null when file is not on the card.
     */
    private static String getExtSdCardFolder(File file) {
        String root = StorageHelper.TFCARD;
        if (TextUtils.isEmpty(root)) return null;
        String path = file.getAbsolutePath();
        return path.equals(root) || path.startsWith(root + "/") ? root : null;
    }

    /**
     * The document for file inside the card's granted tree. Missing folders on the way, and the
     * file itself, are created. Null when the file is not on the card or no tree was granted.
     */
    public static DocumentFile getDocumentFile(File file, boolean isDirectory, Context context) {
        String root = getExtSdCardFolder(file);
        if (root == null) return null;
        String treeUri = SP.get(root, "");
        if (TextUtils.isEmpty(treeUri)) return null;
        DocumentFile document = DocumentFile.fromTreeUri(context != null ? context : HSApplication.mContext,
                Uri.parse(treeUri));
        String relativePath = file.getAbsolutePath().substring(root.length());
        String[] parts = relativePath.split("/");
        for (int i = 0; i < parts.length && document != null; i++) {
            if (parts[i].isEmpty()) continue;
            DocumentFile next = document.findFile(parts[i]);
            if (next == null) {
                if (i < parts.length - 1 || isDirectory) {
                    next = document.createDirectory(parts[i]);
                } else {
                    next = document.createFile("application/octet-stream", parts[i]);
                }
            }
            document = next;
        }
        return document;
    }

    public static boolean mkdirs(Context context, File dir) {
        boolean result = dir.mkdirs();
        if (!result && !dir.exists() && isOnExtSdCard(dir, context)) {
            DocumentFile document = getDocumentFile(dir, true, context);
            result = document != null && document.isDirectory();
        }
        return result;
    }

    public static boolean createNewFile(Context context, File file) throws IOException {
        if (file.exists()) return false;
        try {
            return file.createNewFile();
        } catch (IOException e) {
            if (!isOnExtSdCard(file, context)) throw e;
        }
        return getDocumentFile(file, false, context) != null;
    }

    /**
     * Deletes file; a folder goes with all it holds.
     */
    public static boolean delete(Context context, File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(context, child);
        }
        boolean result = file.delete();
        if (!result && file.exists() && isOnExtSdCard(file, context)) {
            DocumentFile document = getDocumentFile(file, file.isDirectory(), context);
            result = document != null && document.delete();
        }
        return result;
    }

    /**
     * Through SAF only a rename inside the same folder is possible.
     */
    public static boolean renameTo(Context context, File src, File dest) {
        boolean result = src.renameTo(dest);
        if (!result && isOnExtSdCard(src, context)
                && src.getParentFile() != null && src.getParentFile().equals(dest.getParentFile())) {
            DocumentFile document = getDocumentFile(src, src.isDirectory(), context);
            result = document != null && document.renameTo(dest.getName());
        }
        return result;
    }

    public static InputStream getInputStream(Context context, File file) throws IOException {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            if (!file.exists() || !isOnExtSdCard(file, context)) throw e;
            DocumentFile document = getDocumentFile(file, false, context);
            InputStream in = document == null ? null : context.getContentResolver().openInputStream(document.getUri());
            if (in == null) throw e;
            return in;
        }
    }

    public static OutputStream getOutputStream(Context context, File file) throws IOException {
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            if (!isOnExtSdCard(file, context)) throw e;
            DocumentFile document = getDocumentFile(file, false, context);
            OutputStream out = document == null ? null : context.getContentResolver().openOutputStream(document.getUri());
            if (out == null) throw e;
            return out;
        }
    }
}
