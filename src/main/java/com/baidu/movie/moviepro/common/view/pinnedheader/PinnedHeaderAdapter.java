package com.baidu.movie.moviepro.common.view.pinnedheader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of sections, each a header followed by its items, flattened for a ListView: position 0
 * is the first section's header, then its items, then the next header, and so on. Used by
 * {@link PinnedHeaderListView}, which keeps the current section's header pinned at the top.
 */
public abstract class PinnedHeaderAdapter extends BaseAdapter {

    private static final int TYPE_HEADER = 0;

    private static final int TYPE_CHILD = 1;

    public abstract int getSectionCount();

    public abstract int getSectionItemCount(int section);

    public abstract View getSectionView(int section, View convertView, ViewGroup parent);

    public abstract View getChildView(int section, int position, View convertView, ViewGroup parent);

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    @Override
    public final int getCount() {
        int count = 0;
        int sections = getSectionCount();
        for (int s = 0; s < sections; s++) {
            count += 1 + getSectionItemCount(s);
        }
        return count;
    }

    @Override
    public final Object getItem(int position) {
        int section = getSectionForPosition(position);
        int child = getPositionInSectionForPosition(position);
        return section < 0 || child < 0 ? null : getItem(section, child);
    }

    @Override
    public final long getItemId(int position) {
        int section = getSectionForPosition(position);
        int child = getPositionInSectionForPosition(position);
        return section < 0 || child < 0 ? -1 : getItemId(section, child);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        int child = getPositionInSectionForPosition(position);
        if (child < 0) {
            return getSectionView(section, convertView, parent);
        }
        return getChildView(section, child, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? TYPE_HEADER : TYPE_CHILD;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * The section holding the flat position (its header or one of its items); -1 when out of range.
     */
    public int getSectionForPosition(int position) {
        int[] found = locate(position);
        return found == null ? -1 : found[0];
    }

    /**
     * The item index inside its section; -1 for a section header or a position out of range.
     */
    public int getPositionInSectionForPosition(int position) {
        int[] found = locate(position);
        return found == null ? -1 : found[1];
    }

    /**
     * {section, item index in it (-1 for its header)} of a flat position; null when out of range.
     */
    private int[] locate(int position) {
        if (position < 0) {
            return null;
        }
        int start = 0;
        int sections = getSectionCount();
        for (int s = 0; s < sections; s++) {
            int end = start + 1 + getSectionItemCount(s);
            if (position < end) {
                return new int[] {s, position - start - 1};
            }
            start = end;
        }
        return null;
    }

    public boolean isSectionHeader(int position) {
        int[] found = locate(position);
        return found != null && found[1] < 0;
    }
}
