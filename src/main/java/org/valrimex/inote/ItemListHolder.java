/*
 * Loaded item result: a success flag that starts false, plus an empty list and an empty
 * string-keyed map to fill.
 */
package org.valrimex.inote;

import java.util.ArrayList;
import java.util.HashMap;

/** Holder for a loaded item list */
class ItemListHolder {
    boolean result;
    ArrayList<ItemObject> mList;
    HashMap<String,ItemObject> mListhash;

    ItemListHolder() {
        result=false;

        mList=new ArrayList<>();
        mListhash=new HashMap<>();
    }
}
