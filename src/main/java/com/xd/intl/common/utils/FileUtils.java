/*
 * Checks a Uri's scheme. It also maps an image file path to its media store content uri by
 * querying the external images table on its data column.
 */
package com.xd.intl.common.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtils {

    public static boolean isContentScheme(Uri uri) {
        // The constant is compared first, so a Uri with no scheme gives false instead of throwing.
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    public static boolean isFileScheme(Uri uri) {
        return ContentResolver.SCHEME_FILE.equals(uri.getScheme());
    }

    /** The media store's content uri of the image at that path, or null when it is not indexed. */
    public static Uri getImageContentUriByFilePath(Context context, String filePath) {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // try-with-resources closes the cursor on every return path. Only the id of the first
        // matching row is used.
        try (Cursor cursor = context.getContentResolver().query(images, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=?", new String[]{filePath}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(images, cursor.getLong(0));
            }
        }
        return null;
    }
}
