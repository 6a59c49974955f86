/*
 * Keeps item counts for drawer folders and tags, computing them on one background worker thread
 * fed by a FIFO queue of tasks. get returns the cached count at once, or -1, and queues a recount
 * when the entry is missing or marked stale. The worker's query result goes through set, which
 * stores a changed count and refreshes the adapter on the UI thread. invalidate marks every count
 * stale without discarding it. Nothing happens until setEnabled(true), and finish stops the
 * worker.
 */
package org.valrimex.inote;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

class DrawerCount
{
    private NoteList mActivity;
    private FolderListAdapter mAdapter;
    private Thread thread;
    /**
     * Counts keyed by folder id or tag, as chosen by getKey; every access to the map is made while
     * holding its own monitor.
     */
    private HashMap<String, CountItem> counts = new HashMap<String, CountItem>();
    /**
     * Pending count tasks; it is guarded by its own monitor, which is also used for wait and
     * notify with the worker.
     */
    private LinkedList<Runnable> queue = new LinkedList<Runnable>();
    /**
     * Starts false, so get returns -1 and set and invalidate do nothing until setEnabled(true) is
     * called.
     */
    private boolean enabled;

    class CountItem
    {
        /**
         * -1 means no count has been stored yet.
         */
        int count = -1;
        boolean invalidated = false;
    }

    public DrawerCount(NoteList activity, FolderListAdapter adapter)
    {
        final Runnable runnable = new Runnable() 
        {
            @Override
            public void run()
            {
                while (true)
                {
                    Runnable r;
                    synchronized(queue)
                    {
                        while(queue.isEmpty())
                        {
                            try
                            {
                                // Sleeps until execute or finish notifies. An interrupt during the
                                // wait, or a wake-up that finds the thread interrupted, ends the
                                // worker.
                                queue.wait();
                            }
                            catch (InterruptedException ignored)
                            {
                                return;
                            }
                            if (Thread.currentThread().isInterrupted())
                                return;
                        }

                        // The task is taken under the lock but run outside it, so the UI thread
                        // can keep queuing requests while a count query runs.
                        r = queue.removeFirst();
                    }

                    try
                    {
                        r.run();
                    }
                    catch (RuntimeException e)
                    {
                        // catch runtime exception to avoid dying
                    }
                }
            }
        };

        mAdapter = adapter;
        mActivity = activity;
        thread = new Thread(runnable);
        thread.start();
        // Registers with the adapter, which is expected to call get for each row it shows.
        mAdapter.setDrawerCount(this);
    }

    /**
     * Interrupts the worker and wakes it in case it is waiting. Tasks still queued are never run.
     */
    public void finish()
    {
        thread.interrupt();
        synchronized(queue)
        {
            queue.notify();
        }
    }

    /**
     * Marks counts stale rather than removing them, so get keeps returning the old value until the
     * recount arrives. The adapter refresh triggers new get calls, which queue those recounts.
     */
    public void invalidate()
    {
        if (!enabled)
            return;
        synchronized(counts)
        {
            Iterator<CountItem> it = counts.values().iterator();
            while (it.hasNext())
            {
                CountItem c = it.next();
                c.invalidated = true;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    
    /**
     * A folder id takes precedence over a tag. Items with neither, like the account and favourites
     * headers, get no key and so no count.
     */
    private String getKey(DrawerItem item)
    {
        if (item == null)
            return null;
        if (item.calendar_id != null)
            return item.calendar_id;
        if (item.tag != null)
            return item.tag;
        return null;
    }

    /**
     * Queues a count query for the item on the worker thread. A folder counts only its own
     * calendar and uses task view if its account is a task account. A tag or other item counts
     * across all calendars and always uses the task view.
     */
    private void request(final DrawerItem item)
    {
        execute(new Runnable()
        {
            @Override
            public void run()
            {
                boolean is_task_view = true; 
                ItemListFilter f = new ItemListFilter();
                if (item.calendar_id != null)
                {
                    is_task_view = Tools.isTaskAccount(mActivity.calhash.get(item.calendar_id));
                    f.cals = new String[] { item.calendar_id };
                }
                else
                {
                    f.all_cals = true;
                    if (item.tag != null)
                        f.tag = item.tag;
                }
                SortClass sort = mActivity.sortClass;
                f.view = is_task_view ? sort.task_view : sort.note_view;
                f._is_task = is_task_view;
                // Fills in the selection string and arguments on the filter from the current
                // settings, tags and custom views, with an empty search text.
                Tools.getItemFilter(mActivity.settings, mActivity, f, "", null, mActivity.tags, mActivity.custom_views);
                int count = ItemContentProvider.getQueryCount(mActivity, ItemContentProvider.JOIN_URI, f.sfilter, f.args.toArray(new String[0]));
                set(item, count);
            }
        });
    }

    private void execute(Runnable r)
    {
        synchronized(queue)
        {
            queue.addLast(r);
            queue.notify();
        }
    }

    /**
     * Runs on the worker thread, so the adapter refresh is posted to the UI thread. An unchanged
     * count is neither stored nor refreshed, which keeps a refresh from causing endless recounts.
     * The stale flag is left as it is; get clears it when it queues the request.
     */
    public void set(DrawerItem item, int count)
    {
        if (!enabled)
            return;
        String key = getKey(item);
        if (key == null)
            return;
        CountItem c;
        synchronized(counts)
        {
            c = counts.get(key);
        }
        // The changed test reads the count outside the lock; the write below takes the lock again.
        boolean changed = c == null || c.count != count;
        if (changed)
        {
            synchronized (counts)
            {
                if (c == null)
                    c = new CountItem();
                c.count = count;
                counts.put(key, c);
            }
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Returns the cached count, or -1 when disabled, keyless or not yet counted. A stale entry has
     * its flag cleared and is requeued once per invalidation. A missing entry is requeued on every
     * call until set stores it.
     */
    public int get(DrawerItem item)
    {
        if (!enabled)
            return -1;
        String key = getKey(item);
        if (key == null)
            return -1;
        CountItem c;
        synchronized(counts)
        {
            c = counts.get(key);
        }
        int count = c == null ? -1 : c.count;
        if (c == null || c.invalidated)
        {
            if (c != null && c.invalidated)
                c.invalidated = false;
            request(item);
        }
        return count;
    }
}
