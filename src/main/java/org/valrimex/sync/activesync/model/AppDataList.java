package org.valrimex.sync.activesync.model;

import java.util.ArrayList;

/**
 * The items of an ApplicationData, in document order.
 */
public class AppDataList extends ArrayList<AppDataItem> {
    private static final long serialVersionUID = 1L;
}
