/*
 * Keeps one process-wide selection of up to four attribute tags, shown as ten TextView slots. init
 * binds the slots from the given layout. It labels each slot from AttrConfig by index, hides slots
 * with no name and wires clicks to toggle. toggle, restore and cancelAll then keep each view's
 * selected state and the selected set in step. init must run before the other methods, because it
 * creates the set and the view array they use; calling it again replaces the set with an empty
 * one.
 */
package com.baidu.movie.moviepro;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.movie.moviepro.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AttrTagSelector {
    
    /**
     * The single shared instance, so every caller sees the same selection.
     */
    private static final AttrTagSelector INSTANCE = new AttrTagSelector();
    
    private View mContentView;
    
    /**
     * Slot indices 0–9 that are currently chosen; getSelected returns this live set, not a copy.
     */
    private Set<Integer> selected;
    
    private List<Integer> tagIds;
    
    private TextView[] tagViews;
    
    private AttrTagSelector(){
    }
    
    public static final AttrTagSelector getInstance() {
        return INSTANCE;
    }
    
    public void init(View contentView) {
        mContentView = contentView;
        selected = new HashSet<Integer>();
        
        tagIds = new ArrayList<Integer>();
        tagIds.add(R.id.attr_text1);
        tagIds.add(R.id.attr_text2);
        tagIds.add(R.id.attr_text3);
        tagIds.add(R.id.attr_text4);
        tagIds.add(R.id.attr_text5);
        
        tagIds.add(R.id.attr_text6);
        tagIds.add(R.id.attr_text7);
        tagIds.add(R.id.attr_text8);
        tagIds.add(R.id.attr_text9);
        tagIds.add(R.id.attr_text10);
        
        // The array size and loop bound are fixed at 10, matching the ten ids added above.
        tagViews = new TextView[10];
        for (int i = 0; i < 10; i++) {
            int id = tagIds.get(i);
            tagViews[i] = (TextView) mContentView.findViewById(id);
            String name = AttrConfig.getAttrName(i);
            // A slot with no name is made INVISIBLE, which keeps its space in the layout, and gets
            // no click listener in this pass.
            if (TextUtils.isEmpty(name)) {
                if (tagViews[i].getVisibility() != View.INVISIBLE) {
                    tagViews[i].setVisibility(View.INVISIBLE);
                }
            } else {
                tagViews[i].setText(name);
                // Each listener captures its own final copy of the slot index.
                final int position = i;
                tagViews[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggle(position);
                    }
                });
                if (tagViews[i].getVisibility() != View.VISIBLE) {
                    tagViews[i].setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    /**
     * Deselects a chosen slot; otherwise selects it only while fewer than four are chosen. With
     * {0,2,5,7} selected, toggle(3) shows the toast and changes nothing, while toggle(5) leaves
     * {0,2,7}.
     */
    public void toggle(int position) {
        if(selected.contains(position)) {
            tagViews[position].setSelected(false);
            selected.remove(Integer.valueOf(position));
        } else if(selected.size() < 4) {
            tagViews[position].setSelected(true);
            selected.add(Integer.valueOf(position));
        } else {
            ToastUtils.show("最多选择4项哦");
        }
    }
    
    public Set<Integer> getSelected() {
        return selected;
    }
    
    /**
     * The two containsAll checks test set equality, so an equal target touches nothing. Otherwise
     * the selection is cleared and rebuilt through toggle, so any target past the fourth in
     * iteration order is refused with a toast. Target must be non-null, and its positions must be
     * 0–9.
     */
    public void restore(Set<Integer> target) {
        if (!target.containsAll(selected) || !selected.containsAll(target)) {
            cancelAll();
            for (Integer position : target) {
                toggle(position);
            }
        }
    }
    
    /**
     * Clears both the views' selected flag and the set, so they stay in agreement.
     */
    public void cancelAll() {
        for (TextView textView : tagViews) {
            textView.setSelected(false);
        }
        selected.clear();
    }
    
}
