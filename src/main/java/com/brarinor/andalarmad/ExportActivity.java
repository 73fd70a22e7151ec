/*
 * Exports every file in the app's private files directory as one zip archive and hands it to
 * another app through the system share chooser. onCreate first builds the archive in the cache
 * directory. If that works, it sends the archive as an ACTION_SEND stream; if not, it shows the
 * error. It finishes in both cases. addFiles walks the directory tree recursively, and zip wraps
 * it so that any IOException comes back as a message string, with null meaning success.
 */
package com.brarinor.andalarmad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExportActivity extends Activity {

    /**
     * The archive always gets this name in the cache directory, so each export overwrites the last
     * one, because FileOutputStream truncates an existing file.
     */
    static final String ZIP_NAME = "andalarm.zip";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        File zipFile = new File(getCacheDir(), ZIP_NAME);
        // getFileStreamPath("") names the directory that openFileOutput writes to, so entry names
        // come out relative to that directory.
        String err = zip(getFileStreamPath(""), zipFile);
        if (err != null) {
            Util.msg(this, err);
            finish();
            return;
        }

        Uri uri = Util.File2Uri(this, zipFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // This flag lets the app picked in the chooser read the Uri without holding a storage
        // permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String title = Util.Rstr(this, R.string.Export);
        startActivity(Intent.createChooser(intent, title));
        // The activity has no screen of its own, so it closes as soon as the chooser has been
        // started.
        finish();
    }

    /**
     * Each directory becomes an empty entry ending in "/", and its children follow with that path
     * as their prefix. For example, directory "a" holding file "b" gives the entries "a/" and
     * "a/b". When listFiles returns null, nothing is added for that directory.
     */
    private void addFiles(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        // One 1 KB buffer is shared by every file copied in this call.
        byte[] buffer = new byte[1024];
        for (File f : files) {
            String name = prefix + f.getName();
            if (f.isDirectory()) {
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                addFiles(out, f, name + "/");
                continue;
            }
            out.putNextEntry(new ZipEntry(name));
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.closeEntry();
        }
    }

    // zips every file under dir, entry names relative to dir
    private String zip(File dir, File zipFile) {
        try {
            // The first IOException from any file aborts the whole archive.
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
            addFiles(out, dir, "");
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "zip failed: " + e.getMessage();
        }
        return null;
    }
}
