/*
 * Serializable custom backup, keyed by preference or file name.
 */
package org.valrimex.inote;

import java.io.Serializable;
import java.util.HashMap;

class CustomBackup implements Serializable {

    private static final long serialVersionUID = -3194212862601188765L;

    HashMap<String,CustomBackupItem> items = new HashMap<String,CustomBackupItem>();
}
