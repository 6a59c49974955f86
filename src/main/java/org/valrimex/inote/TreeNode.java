/*
 * Orders a flat list of folder entries so each parent comes before its children, and gives each
 * entry a nesting level. accountListHiearchy wraps each AccountObject in a Folder whose server and
 * parent ids are prefixed with the account name. It then inserts the folders under a root node and
 * walks the tree depth-first to fill an ordered map. The root's all_children indexes every
 * inserted node by server id, so a parent is found without searching the tree.
 */
package org.valrimex.inote;

import java.util.ArrayList;
import java.util.List;

import org.valrimex.sync.activesync.model.Folder;

public class TreeNode {
    Folder folder;
    TreeNode parent;
    IndexedHashMap<String, TreeNode> children;
    IndexedHashMap<String, TreeNode> all_children;
    /**
     * When true, a folder whose parent cannot be found hangs under the root; when false it is
     * dropped.
     */
    boolean missing_parent_is_root = true;
    public TreeNode(Folder f,TreeNode prnt,boolean xmissing_parent_is_root) {
        children = new IndexedHashMap<>();
        all_children = new IndexedHashMap<>();
        folder = f;
        parent = prnt;
        missing_parent_is_root = xmissing_parent_is_root;
    }
    /**
     * Preorder walk: each child is added before its own children, at the given level. The original
     * entry found by the folder's tag is reused; a new one is built only when none exists. For a
     * folder A with child B, A gets level 0 and B level 1.
     */
    public void iterateItems(IndexedHashMap<String,AccountObject> folder_map,IndexedHashMap<String,AccountObject> ordered_list,int level) {
        AccountObject ao;
        for(TreeNode node : children.values()) {
            ao = folder_map.get(node.folder.getTag());
            if(ao==null) {
                ao = new AccountObject();
                ao.name = node.folder.getDisplayName();
                ao.id = node.folder.getServerId();
                ao.sync1 = node.folder.getServerId();
                ao.sync2 = String.valueOf(node.folder.getType().getId());
                ao.sync3 = node.folder.getParentId();
                ao.color = 0;
            }
            ao.level = level;
            ordered_list.put(ao.id,ao);
            node.iterateItems(folder_map,ordered_list,level+1);
        }

    }
    /**
     * Linear search by server id; returns null when absent.
     */
    private Folder findFolder(List<Folder> list,String tag) {
        for(int i=0;i<list.size();i++) {
            if(list.get(i).getServerId().equals(tag)) {
                return list.get(i);
            }
        }
        return null;
    }
    /**
     * A parent that has not been inserted yet is inserted first by recursion, so ancestors always
     * exist before their children. A null or "0" parent id means the top level.
     */
    public TreeNode insertChild(List<Folder> folders,TreeNode root, Folder folder) {
        TreeNode prnt = null;
        if(folder.getParentId()==null || folder.getParentId().equals("0")) {
            prnt = root;
        }
        else {
            prnt = root.all_children.get(folder.getParentId());
            if(prnt == null) {
                //parent not in the tree yet
                Folder f = findFolder(folders,folder.getParentId());
                if(f!=null) {
                    //found
                    prnt = insertChild(folders,root,f);
                }
                else if(missing_parent_is_root) {
                    prnt = root;
                }
            }
        }
        if(prnt!=null) {
            // Reuses a node already created, for example one inserted earlier as an ancestor, so
            // its children are kept and no duplicate appears.
            TreeNode nchild = prnt.children.get(folder.getServerId());
            if (nchild == null) {
                nchild = new TreeNode(folder, prnt, missing_parent_is_root);
            }
            prnt.children.put(folder.getServerId(), nchild);
            root.all_children.put(folder.getServerId(), nchild);
            return nchild;
        }
        // Reached only when the parent is missing and missing_parent_is_root is false.
        return null;
    }

    public static IndexedHashMap<String,AccountObject> accountListHiearchy(IndexedHashMap<String,AccountObject> aos) {
        List<Folder> folders = new ArrayList<>();
        TreeNode root = new TreeNode(null,null,true);

        for(AccountObject ao : aos.values()) {
            Folder f = new Folder();
            f.setDisplayName(ao.name);
            // The account prefix keeps equal server ids from different accounts apart. A prefixed
            // parent id such as "a0" that matches no folder falls to the root, because this root
            // is built with missing_parent_is_root set to true.
            f.setParentId(ao.accountName+ao.sync3);
            // Entries without sync1 get a "local_" id from their own id, so they still get a
            // unique key.
            f.setServerId(ao.accountName+(ao.sync1!=null?ao.sync1:"local_"+ao.id));
            f.setTag(ao.id);
            f.setType(ActiveSyncClient.getTypeFolderType(ao.sync2));
            folders.add(f);
        }
        for(int i=0;i<folders.size();i++) {
            root.insertChild(folders,root,folders.get(i));
        }

        IndexedHashMap<String,AccountObject> ordered_list = new IndexedHashMap<>();
        root.iterateItems(aos,ordered_list,0);
        return ordered_list;
    }

}
