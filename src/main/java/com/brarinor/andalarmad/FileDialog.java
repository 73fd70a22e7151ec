package com.brarinor.andalarmad;

import java.util.Locale;

public class FileDialog {
	// exts: endings separated by spaces, e.g. ".mp3 .ogg"
	static boolean match_fileEndsWith(String name, String exts) {
		String lname = name.toLowerCase(Locale.ROOT);
		for (String ext : exts.split(" ")) {
			if (ext.length() > 0 && lname.endsWith(ext))
				return true;
		}
		return false;
	}
}
