/*
 * Paints a pinned section header over a PinnedHeaderAdapter list after the list draws its rows.
 * The adapter is unwrapped from a HeaderViewListAdapter when the list has header or footer views.
 * dispatchDraw finds the section holding the first visible row, binds its header view, and draws
 * it at the top. The header view is reused across frames and remeasured only when it changes. When
 * the next section's header scrolls into the pinned header's space, the pinned one is shifted up
 * by the overlap.
 */
package com.baidu.movie.moviepro.common.view.pinnedheader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView for a {@link PinnedHeaderAdapter}: the header of the first visible section is drawn
 * pinned at the top, and the next section's header pushes it up as it arrives.
 */
public class PinnedHeaderListView extends ListView {

    /**
     * Last view returned by getSectionView, passed back as convertView so the adapter can rebind
     * it rather than build a new one each frame.
     */
    private View pinnedHeader;

    /**
     * Section pinnedHeader is bound to; -1 before the first draw, so the first header is always
     * measured.
     */
    private int pinnedSection = -1;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Rows are drawn first so the pinned header paints over them.
        super.dispatchDraw(canvas);
        PinnedHeaderAdapter adapter = getPinnedHeaderAdapter();
        if (adapter == null || getChildCount() == 0) {
            return;
        }
        // Positions of the list include its own header views; the adapter's do not.
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        // first is negative while one of the list's own header views is at the top, and then
        // nothing is pinned.
        if (first < 0 || first >= adapter.getCount()) {
            return;
        }
        int section = adapter.getSectionForPosition(first);
        if (section < 0) {
            return;
        }
        View header = adapter.getSectionView(section, pinnedHeader, this);
        // A rebound header may change size, so it is measured on any change; otherwise the
        // existing layout is reused.
        if (header != pinnedHeader || section != pinnedSection || header.isLayoutRequested()) {
            measureHeader(header);
        }
        pinnedHeader = header;
        pinnedSection = section;

        int headerHeight = header.getHeight();
        int offset = 0;
        // Example: header height 40 and next row top 25 give offset -15, so the pinned header
        // slides up 15 px and its bottom meets the incoming header; at a top of 40 or more the
        // offset stays 0.
        if (getChildCount() > 1 && adapter.isSectionHeader(first + 1)) {
            int nextTop = getChildAt(1).getTop();
            if (nextTop < headerHeight) {
                offset = nextTop - headerHeight;
            }
        }
        int save = canvas.save();
        // The x shift matches measureHeader, which sizes the header to the width inside the side
        // padding.
        canvas.translate(getPaddingLeft(), offset);
        canvas.clipRect(0, 0, header.getWidth(), headerHeight);
        header.draw(canvas);
        // Undoes the translate and clip so drawing after this is unaffected.
        canvas.restoreToCount(save);
    }

    private void measureHeader(View header) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec;
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        // Only a fixed positive height is forced; match_parent, wrap_content and 0 measure
        // unbounded, so the header takes its natural height.
        if (lp != null && lp.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        header.measure(widthSpec, heightSpec);
        // Laid out at the origin; its place on screen comes from the canvas translation in
        // dispatchDraw.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }

    private PinnedHeaderAdapter getPinnedHeaderAdapter() {
        ListAdapter adapter = getAdapter();
        // ListView wraps the adapter when header or footer views are added, so the wrapper must be
        // unwrapped to reach ours.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
    }
}
