package com.solberix.tracker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

//this class gives the camera a file to write its picture into
public class ImageFileContentProvider extends ContentProvider {

    // The screens pass this as the camera's EXTRA_OUTPUT and then read the picture from
    // selectedNewImage.jpg in the app's files directory
    public static final Uri CONTENT_URI = Uri.parse("content://com.solberix.tracker.lite.imagefile/");

    private static final String IMAGE_FILE_NAME = "selectedNewImage.jpg";

    @Override
    public boolean onCreate() {
        // Nothing is prepared here, because openFile works out the file's place anew on every
        // call.
        return true;
    }

    /**
     * Every uri of this provider opens the one image file, created when missing and emptied when
     * opened for writing, so each new picture replaces the last one.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The uri is not looked at, so every path of this authority reaches the same file.
        File imageFile = new File(getContext().getFilesDir(), IMAGE_FILE_NAME);
        // A write mode opens the file read-write and truncated, so a smaller new picture leaves no
        // bytes of the older one behind.
        return ParcelFileDescriptor.open(imageFile, ParcelFileDescriptor.parseMode(mode.contains("w") ? "rwt" : mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The provider serves only files; querying, inserting, deleting and updating all do
        // nothing.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Every uri is reported as a JPEG, the one file's only content.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
