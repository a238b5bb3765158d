/*
 * Turns the groups a subclass reports into a flat list of items a ListView can show. On each
 * changeCursor the old cursor is unregistered and closed, and addGroups fills the group list. The
 * rows are then laid out as stand-alone items, group items and, for expanded groups, child items.
 * Each item keeps only its kind and cursor row, so getItem and getView move the shared cursor to
 * that row before use. A content observer on the main thread forwards data changes to
 * onContentChanged.
 */
package com.normetix.ui.calllog;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list over a cursor in which runs of rows form groups: a group shows as one item (and its rows
 * as child items when expanded); rows outside any group stand alone. The subclass finds the
 * groups (addGroups, calling addGroup for each) and makes and binds the three kinds of view.
 */
public abstract class GroupingListAdapter extends BaseAdapter {

    /**
     * These values are returned as view types, so they must stay 0 to 2 to match getViewTypeCount.
     */
    private static final int STANDALONE = 0;
    private static final int GROUP = 1;
    private static final int CHILD = 2;

    private final Context context;
    private Cursor cursor;
    /** Per list item: its kind, first cursor row and size. */
    private final List<int[]> items = new ArrayList<>();
    /**
     * Filled by addGroup during addGroups, one {first row, size, expanded as 1 or 0} per group.
     */
    private final List<int[]> groups = new ArrayList<>();

    /**
     * The handler on the main looper makes onContentChanged run on the UI thread.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };

    public GroupingListAdapter(Context context) {
        this.context = context;
    }

    protected abstract void onContentChanged();

    protected abstract void addGroups(Cursor cursor);

    protected abstract View newStandAloneView(Context context, ViewGroup parent);

    protected abstract void bindStandAloneView(int position, View view, Context context, Cursor cursor);

    protected abstract View newGroupView(Context context, ViewGroup parent);

    protected abstract void bindGroupView(int position, View view, Context context, Cursor cursor, int groupSize,
                                          boolean expanded);

    protected abstract View newChildView(Context context, ViewGroup parent);

    protected abstract void bindChildView(int position, View view, Context context, Cursor cursor);

    /** Rows cursorPosition to cursorPosition + size - 1 form a group. */
    protected void addGroup(int cursorPosition, int size, boolean expanded) {
        // The layout in changeCursor assumes groups arrive in row order and do not overlap.
        groups.add(new int[]{cursorPosition, size, expanded ? 1 : 0});
    }

    /** Shows this cursor (closing the one before) and follows its changes. */
    public void changeCursor(Cursor newCursor) {
        // Passing the current cursor again does nothing: there is no rebuild and the cursor is not
        // closed.
        if (cursor == newCursor) {
            return;
        }
        if (cursor != null) {
            cursor.unregisterContentObserver(observer);
            // The adapter owns the cursor it was given, so the caller must not use the old one
            // after this.
            cursor.close();
        }
        cursor = newCursor;
        items.clear();
        // Groups are cleared before addGroups so that only the new cursor's groups are laid out.
        groups.clear();
        if (cursor != null) {
            cursor.registerContentObserver(observer);
            addGroups(cursor);
            int row = 0;
            int count = cursor.getCount();
            for (int[] group : groups) {
                // Rows before this group become stand-alone items.
                for (; row < group[0]; row++) {
                    items.add(new int[]{STANDALONE, row, 1});
                }
                // Group items carry a fourth value, the expanded flag; other items have three.
                items.add(new int[]{GROUP, group[0], group[1], group[2]});
                if (group[2] == 1) {
                    for (int i = 0; i < group[1]; i++) {
                        items.add(new int[]{CHILD, group[0] + i, 1});
                    }
                }
                // Skips past the group's rows. Example: 5 rows with one collapsed group (1, 3)
                // give the items standalone 0, group 1 of size 3, standalone 4.
                row = group[0] + group[1];
            }
            for (; row < count; row++) {
                items.add(new int[]{STANDALONE, row, 1});
            }
            notifyDataSetChanged();
        } else {
            // With no cursor the list is invalidated rather than just marked as changed.
            notifyDataSetInvalidated();
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /** The cursor, on the item's (first) row. */
    @Override
    public Object getItem(int position) {
        if (cursor == null || position >= items.size()) {
            return null;
        }
        // The cursor is shared, so this position holds only until the next getItem or getView
        // call.
        cursor.moveToPosition(items.get(position)[1]);
        return cursor;
    }

    public int getGroupSize(int position) {
        // This is 1 for stand-alone and child items and the group's size for a group item.
        return items.get(position)[2];
    }

    @Override
    public long getItemId(int position) {
        Cursor c = (Cursor) getItem(position);
        // Needs an _id column; an out-of-range position or no cursor gives 0.
        return c == null ? 0 : c.getLong(c.getColumnIndexOrThrow("_id"));
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position)[0];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] item = items.get(position);
        // With no cursor the item list is empty, so getView is not reached then. Positioning the
        // cursor first makes the bind methods read this item's row.
        cursor.moveToPosition(item[1]);
        View view = convertView;
        switch (item[0]) {
            case GROUP:
                // ListView reuses convertView only for items of the same view type, so a recycled
                // view fits the kind being bound.
                if (view == null) {
                    view = newGroupView(context, parent);
                }
                bindGroupView(position, view, context, cursor, item[2], item[3] == 1);
                break;
            case CHILD:
                if (view == null) {
                    view = newChildView(context, parent);
                }
                bindChildView(position, view, context, cursor);
                break;
            default:
                if (view == null) {
                    view = newStandAloneView(context, parent);
                }
                bindStandAloneView(position, view, context, cursor);
                break;
        }
        return view;
    }
}
