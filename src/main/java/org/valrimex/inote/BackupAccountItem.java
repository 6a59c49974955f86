/*
 * A serializable record of one account folder's display name, colour, and hidden and sync flags.
 */
package org.valrimex.inote;

import java.io.Serializable;

class BackupAccountItem implements Serializable
{
    String account,folder,displayName;
    int color;
    boolean hide;
    boolean sync;

    final static long serialVersionUID = -2236723918266228320L;
}
