/*
 * One drawer row: its kind, display title, colour and indent level, plus the folder id or tag it
 * stands for; toString gives the title, or an empty string when there is none.
 */
package org.valrimex.inote;

class DrawerItem
{
    int type;
    String title;
    int color;
    int level;

    String folder_type;

    String calendar_id;
    String tag;

    public String toString()
    {
        return (title != null) ? title : "";
    }

}
