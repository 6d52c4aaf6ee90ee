package com.telnoro;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Text files in the application's private files folder.
 */
public class FileUtils {

	private static File file(String name) {
		return new File(TelnoRo.getInstance().getFilesDir(), name);
	}

	/**
	 * Returns the whole text of the file, or null when there is no such file.
	 */
	public static String read(String name) {
		File f = file(name);
		if (!f.isFile()) return null;
		try {
			FileInputStream in = new FileInputStream(f);
			byte[] data = new byte[(int) f.length()];
			int total = 0;
			while (total < data.length) {
				int bytes = in.read(data, total, data.length - total);
				if (bytes < 0) break;
				total += bytes;
			}
			in.close();
			return new String(data, 0, total, "UTF-8");
		} catch (IOException e) {
			Debug.out("FileUtils", "read " + name + ": " + e.toString());
			return null;
		}
	}

	/**
	 * Replaces the file's content with the given text.
	 */
	public static void write(String name, String text) {
		try {
			FileOutputStream out = new FileOutputStream(file(name));
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			Debug.out("FileUtils", "write " + name + ": " + e.toString());
		}
	}

	public static void delete(String name) {
		file(name).delete();
	}
}
