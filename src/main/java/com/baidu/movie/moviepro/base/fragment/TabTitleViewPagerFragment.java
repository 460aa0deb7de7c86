/*
 * Adds up to three tappable tab titles to the top bar above ViewPagerFragment's pager.
 * createTopBar maps getTabTitles onto the bar's three title views, and a tap on a title selects
 * that page. The page listener set in onViewInitialized restyles the titles and records
 * currentPosition. getPageTitle, getPageUrl and getShareContent forward to the child fragment at
 * that position. createFragments runs once, and getFragments caches the list it returns.
 */
package com.baidu.movie.moviepro.base.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.movie.moviepro.R;
import com.baidu.movie.moviepro.ViewUtil;
import com.baidu.movie.moviepro.util.DensityUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 继承了ViewPage，增加顶部Tab title
 * 
 * 
 */
public abstract class TabTitleViewPagerFragment extends ViewPagerFragment {

    private List<Fragment> fragments;

    private TextView firstTitleView;

    private TextView secondTitleView;

    private TextView thirdTitleView;

    private TextView[] titleViews;

    private int selectedColor;

    private int unselectedColor;

    private float selectedTextSize;

    private float unselectedTextSize;

    /**
     * Index of the selected page. Only onPageSelected changes it, so it stays 0 until the first
     * page change.
     */
    private int currentPosition = 0;

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    protected boolean showBackButton() {
        return false;
    }

    @Override
    protected View createTopBar(LayoutInflater layoutInflater, ViewGroup container) {
        selectedColor = mResources.getColor(R.color.white);
        unselectedColor = mResources.getColor(R.color.white_light);
        // setTextSize(float) takes scaled-pixel units, so the pixel dimensions are converted
        // before use.
        unselectedTextSize = DensityUtil.pxToDp(getActivity(), mResources.getDimension(R.dimen.text_normal_plus));
        selectedTextSize = DensityUtil.pxToDp(getActivity(), mResources.getDimension(R.dimen.text_big));

        View view = super.createTopBar(layoutInflater, container);
        firstTitleView = (TextView) view.findViewById(R.id.top_title1);
        secondTitleView = (TextView) view.findViewById(R.id.top_title2);
        thirdTitleView = (TextView) view.findViewById(R.id.top_title3);

        String[] tabTitles = getTabTitles();
        if (tabTitles == null) {
            titleViews = new TextView[0];
        } else {
            // Titles beyond the third are ignored, so four titles fill three views. A null array
            // gives zero views, and the loop below then does nothing.
            int size = Math.min(tabTitles.length, 3);
            titleViews = new TextView[size];
            switch (size) {
                case 1:
                    titleViews[0] = firstTitleView;
                    break;
                case 2:
                    titleViews[0] = firstTitleView;
                    titleViews[1] = secondTitleView;
                    break;
                case 3:
                    titleViews[0] = firstTitleView;
                    titleViews[1] = secondTitleView;
                    titleViews[2] = thirdTitleView;
                    break;
                default:
                    break;
            }
        }

        for (int i = 0; i < titleViews.length; i++) {
            // i stays below tabTitles.length because there are never more views than titles.
            // Unused title views keep their layout visibility.
            titleViews[i].setText(tabTitles[i]);
            ViewUtil.show(titleViews[i]);
            final int index = i;
            titleViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap only switches pages; the restyling happens in onPageSelected.
                    viewPager.setCurrentItem(index);
                }
            });
        }

        return view;
    }

    @Override
    public void onViewInitialized(View view, Bundle savedInstanceState) {
        // setOnPageChangeListener replaces any listener set earlier on the pager.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // For position 1 of three tabs, view 1 gets the selected colour and size, and
                // views 0 and 2 get the unselected ones.
                for (int i = 0; i < titleViews.length; i++) {
                    if (i == position) {
                        titleViews[i].setTextColor(selectedColor);
                        titleViews[i].setTextSize(selectedTextSize);
                    } else {
                        titleViews[i].setTextColor(unselectedColor);
                        titleViews[i].setTextSize(unselectedTextSize);
                    }
                }
                currentPosition = position;
            }

        });
    }

    private BaseFragment getCurrentFragment() {
        // Every child must be a BaseFragment, or this cast fails.
        return (BaseFragment) getFragments().get(currentPosition);
    }

    @Override
    public String getPageTitle() {
        return getCurrentFragment().getPageTitle();
    }

    @Override
    public String getPageUrl() {
        return getCurrentFragment().getPageUrl();
    }

    @Override
    public String getShareContent() {
        return getCurrentFragment().getShareContent();
    }

    @Override
    protected final List<Fragment> getFragments() {
        // Caching means the parent's adapter and getCurrentFragment share the same fragment
        // instances.
        if (fragments == null) {
            fragments = createFragments();
        }
        return fragments;
    }

    @Override
    protected String getRequestUrl() {
        return null;
    }

    @Override
    protected Map<String, Object> getRequestParams() {
        return null;
    }

    @Override
    protected void onDataLoaded(JSONObject jo) {

    }

    @Override
    protected void onError(int status, String tip) {

    }

    protected abstract List<Fragment> createFragments();

    protected abstract String[] getTabTitles();
}
