/*
 * Deletes everything inside the internal and external cache folders, emptying each subfolder
 * before deleting it because File.delete fails on a non-empty folder; the two cache folders
 * themselves stay.
 */
package com.torvidor.library;

import android.content.Context;

import java.io.File;

/**
 * Empties the app's cache folders. Saved preferences and other data stay.
 */
public class DataCleanManager {

    public static void cleanApplicationData(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static void deleteContents(File folder) {
        // A missing external cache gives null, and listFiles gives null for a plain file, which
        // ends the recursion.
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteContents(file);
            file.delete();
        }
    }
}
