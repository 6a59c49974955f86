package org.valrimex.sync.activesync.model;

import org.valrimex.sync.wbxml.CodePage;

/**
 * One element of application data: a leaf holds value, a container holds data. Without a code
 * page the item is written in the page of the ApplicationData holding it.
 */
public class AppDataItem {
    public String key;
    public String value;
    public ApplicationData data;
    public CodePage codePage;
}
