/*
 * Turns a Serializable into Base64 text through Java object streams and back again; both
 * directions log a failure and return null instead of throwing.
 */
package org.valrimex.library;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** Java serialization as Base64 text, for the database, preferences and XML. */
public class Serializer {

	public static String getString(Serializable object) {
		if (object == null)
			return null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			// Closing flushes the object stream's buffered bytes into bytes, so it has to come
			// before toByteArray.
			out.close();
			// NO_WRAP keeps the text on one line, and the DEFAULT decoding in setString reads it
			// as well.
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			LogClass.d(Serializer.class, null, e);
			return null;
		}
	}

	/** The object, or null for null or unreadable text. */
	public static Object setString(String string) {
		if (string == null)
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(string, Base64.DEFAULT)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			LogClass.d(Serializer.class, null, e);
			return null;
		}
	}
}
