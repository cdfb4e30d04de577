package com.brivirix.hd3.domain.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** The app's files: its cache directory, and content read from file or content URIs. */
public class FileManager {
    private final Context mContext;

    public FileManager(Context context) {
        mContext = context;
    }

    public File getCacheDir() {
        return mContext.getCacheDir();
    }

    public InputStream openInputStream(Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = mContext.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("no content at " + uri);
        }
        return in;
    }
}
