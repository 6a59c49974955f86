/*
 * Static string helpers for padding, splitting, trimming, parsing integers, cleaning file names
 * and reading or writing whole files; the file and parsing helpers report failure through null,
 * false or 0 instead of throwing.
 */
package org.valrimex.library;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class StringClass {
	/**
	 * Prepends repeat once per missing character, so leftPad("7", 3, "0") gives "007"; a repeat
	 * longer than one character overshoots the length.
	 */
	public static String leftPad(String str, int length, String repeat) {
		StringBuilder retStr = new StringBuilder();
		int diff = length - str.length();
		while (diff-- > 0) {
			retStr.append(repeat);
		}
		retStr.append(str);
		return retStr.toString();
	}

	public static String rightPad(String str, int length, String repeat) {
		StringBuilder retStr = new StringBuilder();
		retStr.append(str);
		int diff = length - str.length();
		while (diff-- > 0) {
			retStr.append(repeat);
		}
		return retStr.toString();
	}

	/**
	 * delimeter is a regular expression; returns null when nth is past the last piece.
	 */
	public static String getNthWord(String in, int nth, String delimeter) {
		String data[] = in.split(delimeter);
		if (nth < data.length) {
			return data[nth];
		} else {
			return null;
		}
	}

	public static String trimRight(String s) {
		return s.replaceAll("\\s+$", "");
	}

	public static String readerToString(BufferedReader reader) {
		StringBuilder sb;
		String line;
		String content = null;
		// The reader is closed on exit; every line gets a trailing newline, and any exception
		// yields null.
		try (reader) {
			sb = new StringBuilder();

			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
			content = sb.toString();
		} catch (Exception e) {
		}
		return content;
	}

	public static String fileToString(String filePath) {
		File f;
		BufferedReader r;
		String content = null;
		try {
			f = new File(filePath);
			r = new BufferedReader(new FileReader(f));
			content = readerToString(r);
		} catch (Exception e) {
		}
		return content;
	}

	public static boolean stringToFile(String string, String filePath) {
		return stringToFile(string, filePath, false);
	}

	/**
	 * append chooses between adding to the file and replacing it; any failure returns false.
	 */
	public static boolean stringToFile(String string, String filePath, boolean append) {
		FileWriter fw = null;
		File f;
		try {
			f = new File (filePath);
			fw = new FileWriter(f, append);
			fw.write(string);
			fw.close();
			return true;
		} catch (Exception e) {
			try {
				if (fw != null)
					fw.close();
			} catch (Exception e2) {
			}
		}
		return false;
	}

	public static int stringToInt(String s) {
		if (s != null) {
			try {
				return Integer.valueOf(s);
			} catch (Exception e) {
				try {
					// The second attempt strips all whitespace, so " 1 234 " parses as 1234; null
					// or unparseable input gives 0.
					return Integer.valueOf(s.trim().replaceAll("\\s+", ""));
				} catch (Exception e2) {

				}
			}
		}
		return 0;
	}

	public static CharSequence getTrimmed(CharSequence str) {
		int len = str.length();
		int st = 0;

		// As with String.trim, any char up to a space is dropped from both ends, but this works on
		// any CharSequence.
		while ((st < len) && (str.charAt(st) <= ' ')) {
			st++;
		}
		while ((st < len) && (str.charAt(len - 1) <= ' ')) {
			len--;
		}
		return str.subSequence(st, len);
	}

    public static String formatStringToFileName(String name) {
        return name.replaceAll("[\\|\\\\?\\*\\<\"\\:\\>\\+\\[\\]\\/\\']+","");
    }

}
