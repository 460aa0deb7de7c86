/*
 * Web view screen for the shadow tab of the cinema page, returning null from createTopBar and
 * allowing nested web.
 */
package com.baidu.movie.moviepro.module.cinema;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.movie.moviepro.base.fragment.BaseWebViewFragment;

public class CinemaShadowFragment extends BaseWebViewFragment {

    @Override
    protected View createTopBar(LayoutInflater inflater, ViewGroup layoutGroup) {
        return null;
    }

    @Override
    protected boolean isNestedWebAllowed() {
        return true;
    }

    @Override
    protected String getDefaultUrl() {
        // The tab is picked by a query string, so base B becomes B/cinema?tab=shadow.
        return super.getDefaultUrl() + "/cinema?tab=shadow";
    }
}
