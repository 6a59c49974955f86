/*
 * Static file helpers: the external-storage and Downloads paths, plus copying that goes through
 * one loop, which reads 8 KB blocks until the end of the stream and then closes both streams, so
 * callers give up the streams they pass in.
 */
package org.valrimex.library;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SystemClass {

	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static String getSDCardDownloadPath() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	}

	/** A missing source is skipped. */
	public static void copyFile(File source, File destination) throws IOException {
		if (!source.exists())
			return;
		// A FileOutputStream truncates an existing destination before the copy starts.
		copyInputOutput(new FileInputStream(source), new FileOutputStream(destination));
	}

	/** Reads the stream to its end as UTF-8 and closes it. */
	public static String copyInputToString(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		copy(input, output);
		// The bytes are decoded only after the whole stream has been read, so a multi-byte
		// character split across two blocks stays whole.
		return output.toString("UTF-8");
	}

	/** Copies and closes both streams. */
	public static void copyInputOutput(InputStream input, FileOutputStream output) throws IOException {
		copy(input, output);
	}

	private static void copy(InputStream input, OutputStream output) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = input.read(buffer)) != -1)
				output.write(buffer, 0, len);
		} finally {
			input.close();
			output.close();
		}
	}

	public static boolean deleteFile(String path) {
		// Returns false when the file is missing or could not be deleted.
		return new File(path).delete();
	}
}
