package com.brarinor.andalarmad;

public class FileDialog {
	// exts: endings separated by spaces, e.g. ".mp3 .ogg"
	static boolean match_fileEndsWith(String name, String exts) {
		for (String ext : exts.split(" ")) {
			if (ext.length() > 0 && name.endsWith(ext))
				return true;
		}
		return false;
	}
}
