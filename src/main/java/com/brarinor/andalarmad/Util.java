/*
 * Static helpers that show long toasts for messages and errors, look up string resources, and
 * check the API level. File2Uri turns a file into a Uri: a FileProvider content Uri on Android 8
 * and later, and a file Uri before that.
 */
package com.brarinor.andalarmad;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

public class Util {
	static void msg(Context context, int rstr){
		Toast.makeText(context, rstr, Toast.LENGTH_LONG).show();
	}
	static void err_msg(Context context, String opt, String err){
		String msg = opt + ": " + err;
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
	/**
	 * Resolves str_opt to its text, then shows "option: error".
	 */
	static void err_msg(Context context, int str_opt, String err){
		String opt = Rstr(context, str_opt);
        err_msg(context , opt, err);
	}

	static void err_msg(Context cx, int oprs){
		Toast.makeText(cx, oprs, Toast.LENGTH_LONG).show();
	}
	static String Rstr(Context cx, int id){
		return cx.getResources().getString(id);
	}

	static void msg(Context c, String msg){
		Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
	}

    static boolean is_android8(){
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
    static boolean is_android81(){
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }
    static boolean is_android6(){
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
    static boolean is_android12(){
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    static Uri File2Uri(Activity ac, File f){
        Uri uri;
        if(Util.is_android8()){
            uri = FileProvider.getUriForFile(
                    ac,
                    ac.getPackageName() + ".fileprovider",
                    f
            );
        }else{
            uri = Uri.fromFile(f);
        }
        return uri;
    }
    static Uri File2Uri(Activity ac, String path){
        return File2Uri(ac, new File(path));
    }

}
