/*
 * Two diagnostic entry points, each reading a fixed file from the external storage path. One
 * parses a WBXML file with the folder-hierarchy unmarshaller. The other reads an iCalendar text
 * file, parses it with VersitClass.getObject and hands the result to setObject. Errors from either
 * are only logged.
 */
package org.valrimex.inote;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;

import org.valrimex.library.LogClass;
import org.valrimex.library.StringClass;
import org.valrimex.library.SystemClass;
import org.valrimex.sync.activesync.wbxml.codepage.ActiveSyncCodepages;
import org.valrimex.sync.activesync.wbxml.marschal.FolderHierarchyMarshaller;

public class TesterClass {
    public static void WBXML_tester(Context ctx) {
        try {
            File f = new File(SystemClass.getSDCardPath()+"/wbxml.dat");
            FileInputStream fis = new FileInputStream(f);
            try {
                new ActiveSyncCodepages();
                FolderHierarchyMarshaller folder = new FolderHierarchyMarshaller();
                folder.unmarshal(fis);
            } finally {
                // Closing in finally releases the file even when unmarshal throws.
                fis.close();
            }
        } catch (Exception e) {
            LogClass.d(TesterClass.class,null,e);
        }
    }
    public static void iCal_tester(Context ctx) {
        try {
            VersitClass.setObject(ctx, VersitClass.getObject(ctx, StringClass.fileToString(SystemClass.getSDCardPath() + "/ical.ics")));
        }
        catch (Exception ei) {
            LogClass.d(TesterClass.class,null,ei);
        }

    }

}
