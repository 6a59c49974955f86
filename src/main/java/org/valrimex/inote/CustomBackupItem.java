/*
 * One backed-up file: its source path and full text.
 */
package org.valrimex.inote;

import java.io.Serializable;

class CustomBackupItem implements Serializable {

    private static final long serialVersionUID = -3194512862691188765L;

    String file;
    String value;
}
