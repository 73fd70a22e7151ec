/*
 * Imports a backup zip into the app's private files directory. The user first picks a document
 * whose display name contains .zip; its URI is kept in furi and its name is shown on the file
 * button. OK then unpacks every entry over any existing files, restarts the alarm service and
 * returns RESULT_OK with the launching intent. If unzip reports an error, the message is shown and
 * the screen stays open.
 */
package com.brarinor.andalarmad;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ImportActivity extends Activity {

	Button buttonFile;
	Uri furi;

	AlarmManager alarmManager;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_activity);

        buttonFile = (Button)findViewById(R.id.buttonFile);

		alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
	}

    /**
     * Copies the current zip entry in 1 KB chunks until read returns -1 at the end of that entry,
     * replacing any existing file.
     */
    private void extractFile(ZipInputStream in, String outFileName) throws IOException {
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFileName));
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.close();
    }
    
    /**
     * Returns null on success, or a message naming the step that failed. Entries are written as
     * they are read, so an error partway through leaves the earlier ones in place.
     */
    private String unzip(Uri zipUri, String dirName) {
    	InputStream fis;
        try {
            fis = getContentResolver().openInputStream(zipUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "FileInputStream failed: " + e.getMessage();
        }
        File file = new File(dirName);
        if (!file.exists()) {
            file.mkdirs();
        }
        String dirCanonicalPath;
        try {
            // The target directory is made canonical so the prefix check below compares resolved
            // paths.
            dirCanonicalPath = file.getCanonicalFile().getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            return "getCanonicalPath:" + e.getMessage();
        }

        ZipInputStream in = new ZipInputStream(fis);
        ZipEntry zipEntry;
        try {
            zipEntry = in.getNextEntry();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                in.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return "getNextEntry failed: " + e.getMessage();
        }
        while (zipEntry != null) {
            file = new File(dirCanonicalPath, zipEntry.getName());
            String entryCanonicalPath;
            try {
                entryCanonicalPath = file.getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
                return "getCanonicalPath:" + e.getMessage();
            }
            // Only entries that resolve inside the target directory are written; a name such as
            // ../x resolves outside it and stops the import with a message.
            if (entryCanonicalPath.startsWith(dirCanonicalPath)) {
                if (!zipEntry.isDirectory()) {
                    try {
                        extractFile(in, entryCanonicalPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return "extractFile failed: " + e.getMessage();
                    }
                } else {
                    // A directory entry only creates the folder and writes no data.
                    file = new File(entryCanonicalPath);
                    file.mkdirs();
                }
            } else {
                return "extractFile failed: path" + entryCanonicalPath + "!=" + dirCanonicalPath;
            }
            try {
                in.closeEntry();
            } catch (IOException e) {
                e.printStackTrace();
                return "closeEntry failed: " + e.getMessage();
            }
            try {
                zipEntry = in.getNextEntry();
            } catch (IOException e) {
            	e.printStackTrace();
                return "getNextEntry failed: " + e.getMessage();
            }
        }
        try {
            in.close();
        } catch (IOException e) {
        	e.printStackTrace();
        }
        return null;
    }

	
    final int PICK_ZIP = 1;
    
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
    	if (reqCode == PICK_ZIP && resultCode == Activity.RESULT_OK) {
    		if (data != null) {
    			Uri u = data.getData();
    			
                // Fallback name, used when the provider returns no row; it passes the .zip check.
                String fname = "t.zip";
    			Cursor c = getContentResolver().query(u, null, null, null, null);
    			
    			if (c != null && c.moveToFirst()) {
    			    int columnIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
    			    fname = c.getString(columnIndex);
    			}
    			if (c != null)
    				c.close();
    			// Only the name is checked here; the content is not inspected before unzip.
    			if(fname.indexOf(".zip") < 0) {
    				Util.msg(this,".zip only");
    				return;
    			}
    			
    			furi = u;
    			buttonFile.setText(fname);
    		}
    	}
    }
    public void buttonOnClick(View view) {
        switch(view.getId()) {
        case R.id.buttonFile:
		    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		    i.addCategory(Intent.CATEGORY_OPENABLE);
		    i.setType("application/zip");
		    // On Android 8 and later the picker opens in the public Downloads folder.
		    if(Util.is_android8())
		    	i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));

		    startActivityForResult(i, PICK_ZIP);
        	
        	break;
        case R.id.buttonOK:
        	// OK does nothing until a file has been picked.
        	if(furi == null)
        		break;
        	
        	// getFileStreamPath("") resolves to the app's files directory itself, which is where
        	// the entries land.
        	String path = getFileStreamPath("").getAbsoluteFile().toString();
        	String err = unzip(furi,path);
        	if (err != null) {
        		Util.msg(this, err);
        		break;
        	}
    		EditEnt.restart_service(this,alarmManager);
        	setResult(RESULT_OK,getIntent());
        	finish();
        	
        	break;
        }
	}
}
