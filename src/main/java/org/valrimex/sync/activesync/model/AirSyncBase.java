/*
 * Plain holder for the Options of a Sync collection: three optional strings that are null when
 * unset, plus an ordered list of body preferences.
 */
package org.valrimex.sync.activesync.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The Options of a Sync collection; unset values are left out.
 */
public class AirSyncBase {
    private String folderClass;
    private String filterType;
    private String conflict;
    /**
     * Final and created empty, so getBodyPreferences never returns null; it hands out the live
     * list, so changes a caller makes to it show here.
     */
    private final List<AirSyncBaseBodyPreference> bodyPreferences = new ArrayList<>();

    public String getFolderClass() {
        return folderClass;
    }

    public void setFolderClass(String folderClass) {
        this.folderClass = folderClass;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public String getConflict() {
        return conflict;
    }

    public void setConflict(String conflict) {
        this.conflict = conflict;
    }

    public List<AirSyncBaseBodyPreference> getBodyPreferences() {
        return bodyPreferences;
    }

    /**
     * Appends in call order, with no check for duplicates or null.
     */
    public void addBodyPreference(AirSyncBaseBodyPreference bodyPreference) {
        bodyPreferences.add(bodyPreference);
    }
}
