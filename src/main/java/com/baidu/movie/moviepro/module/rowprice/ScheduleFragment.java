/*
 * Web-view screen without a top bar that opens the schedule page under the parent's default
 * address and allows nested web content.
 */
package com.baidu.movie.moviepro.module.rowprice;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.movie.moviepro.base.fragment.BaseWebViewFragment;

public class ScheduleFragment extends BaseWebViewFragment{

    @Override
    protected View createTopBar(LayoutInflater inflater, ViewGroup parent) {
        return null;
    }
    
    @Override
    protected boolean isNestedWebAllowed(){
        return true;
    }
    
    @Override
    protected String getDefaultUrl() {
        // A default address of X becomes X/schedule.
        return super.getDefaultUrl() + "/schedule";
    }
    
}
