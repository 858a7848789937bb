package com.mellalio.android.sticker.utils;

import android.os.Environment;

import java.io.File;

public class AppConstants {
    // The category server; its sticker image URLs come in the response.
    public static final String CATEGORIES_URL = "http://127.0.0.1:8765/api/categories";

    // Authority of the provider that shares saved pictures with other apps.
    public static final String FILE_PROVIDER = "com.mellalio.android.sticker.fileprovider";

    // Prefixed category codes that are bought from the start.
    public static final String[] FREE_CATEGORIES = {"cat_1"};

    /**
     * The folder that saved pictures go to and the album lists.
     */
    public static String getImageDirectory() {
        // Plain concatenation, so the path has no trailing separator. The album tests count every
        // file here as one listed picture.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + File.separator + "Sticker";
    }
}
