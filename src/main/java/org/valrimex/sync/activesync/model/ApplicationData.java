package org.valrimex.sync.activesync.model;

import org.valrimex.sync.wbxml.CodePage;

/**
 * The items of an ApplicationData element (or of a container item), written in the given code
 * page unless an item names its own. The type tells server commands from replies to the
 * client's commands.
 */
public class ApplicationData {
    public static final int APPDATA_TYPE_RESPONSE = 0;
    public static final int APPDATA_TYPE_COMMAND = 1;

    private final AppDataList applicationData = new AppDataList();
    private CodePage codePage;
    private int type = APPDATA_TYPE_RESPONSE;

    public AppDataList getApplicationData() {
        return applicationData;
    }

    public CodePage getCodePage() {
        return codePage;
    }

    public void setCodePage(CodePage codePage) {
        this.codePage = codePage;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Appends a leaf; a key set twice gives two elements.
     */
    public void set(String key, String value) {
        AppDataItem item = new AppDataItem();
        item.key = key;
        item.value = value;
        applicationData.add(item);
    }

    /**
     * Appends an item, unless this very item is already held.
     */
    public void setDataItem(AppDataItem item) {
        if (!applicationData.contains(item))
            applicationData.add(item);
    }

    /**
     * The first item with this key, or null.
     */
    public AppDataItem getDataItem(String key) {
        for (AppDataItem item : applicationData) {
            if (key.equals(item.key))
                return item;
        }
        return null;
    }

    /**
     * The value of the first item with this key, or null.
     */
    public String get(String key) {
        AppDataItem item = getDataItem(key);
        return item != null ? item.value : null;
    }
}
