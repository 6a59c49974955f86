package org.valrimex.inote;

import java.util.ArrayList;

/** Helper class that allows filters to be passed to the database access methods */
class ItemListFilter {
    String[] cals=null;
    boolean all_cals=false;
    String tag=null;
    boolean no_deleted=false;
    boolean searchContent=false;
    boolean searchView=false;
    boolean searchCollator=false;
    boolean no_fetch=false;
    int view=SortClass.VIEWS_IN_PROGRESS;
    String sort=null;
    boolean sort_desc=false;
    boolean _is_task=true;
    boolean is_where=false;
    boolean ignore_limit=false;

    // Used internally to create the WHERE clause
    String sfilter="";
    ArrayList<String> args=new ArrayList<>();

    public void addGroupFilter(String f) {
        // Null or empty groups are ignored. Otherwise the group is parenthesised so its ORs don't
        // mix with the surrounding ANDs.
        if ((f==null) || (f.length()==0))
            return;
        addFilter("("+f+")",null);
    }
    /**
     * With parameter, f must be a bare column; for example addFilter("deleted","0") then
     * addFilter("flagged","1") gives "deleted = ? AND flagged = ?" with args [0,1].
     */
    public void addFilter(String f,String parameter) {
        if (sfilter.length()>0)
            sfilter+=" AND ";
        sfilter+=f;
        if (parameter!=null) {
            sfilter+=" = ?";
            args.add(parameter);
        }
    }
}
