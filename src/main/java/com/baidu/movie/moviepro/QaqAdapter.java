/*
 * Adapts a list of question-and-answer entries to a list widget, numbering rows from 1. The list
 * arrives after construction through setData; until then the adapter reports no rows. setData only
 * swaps the reference and does not notify observers, so a list already on screen refreshes only
 * after notifyDataSetChanged.
 */
package com.baidu.movie.moviepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.movie.moviepro.module.more.entity.QAQBean.Data;
import com.baidu.movie.moviepro.util.NavigationUtil;

import java.util.List;

public class QaqAdapter extends BaseAdapter {
    
    private Activity mActivity;
    
    private List<Data> items;
    
    public QaqAdapter(Activity activity) {
        this.mActivity = activity;
    }
    
    public void setData(List<Data> items) {
        this.items = items;
    }
    
    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }
    
    @Override
    public Object getItem(int position) {
        return getDataItem(position);
    }
    
    public Data getDataItem(int position) {
        // Returns null when no data is set; an out-of-range position throws from List.get.
        return items == null ? null : items.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QaqViewHolder vh = null;
        if (convertView == null) {
            // With a null parent, the root's layout_* attributes are not applied, hence the lint
            // suppression.
            convertView = NavigationUtil.getLayoutInflater(mActivity).inflate(R.layout.item_qaq, null);
            vh = new QaqViewHolder();
            vh.indexView = (TextView) convertView.findViewById(R.id.qaq_index);
            vh.questionView = (TextView) convertView.findViewById(R.id.qaq_question);
            vh.answerView = (TextView) convertView.findViewById(R.id.qaq_answer);
            convertView.setTag(vh);
        } else {
            vh = (QaqViewHolder) convertView.getTag();
        }
        
        Data item = getDataItem(position);
        // A null entry leaves the recycled row showing its old text.
        if(item != null) { 
            // Numbering is one-based, so position 0 shows "1.".
            vh.indexView.setText(String.valueOf(position + 1) + ".");
            vh.questionView.setText(item.question);
            vh.answerView.setText(item.answer);
        }
        
        return convertView;
    }
    
    /**
     * Caches the three TextViews so a recycled row skips the findViewById lookups.
     */
    class QaqViewHolder {
        
        TextView indexView;
        
        TextView questionView;
        
        TextView answerView;
        
    }
    
}
