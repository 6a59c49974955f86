package org.valrimex.inote;

import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

/** A Bundle as Base64 text of its parcel, for the auth table. */
class ParcelableUtil {

	static String getString(Bundle bundle) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeBundle(bundle);
			return Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
		} finally {
			parcel.recycle();
		}
	}

	/** A parcel holding the bundle, or null for null or unreadable text. */
	static Parcel setString(String string) {
		if (string == null)
			return null;
		byte[] bytes;
		try {
			bytes = Base64.decode(string, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
		parcel.setDataPosition(0);
		return parcel;
	}
}
