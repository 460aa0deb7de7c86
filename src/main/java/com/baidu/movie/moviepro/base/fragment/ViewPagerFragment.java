/*
 * Base for fragments that show child fragments in a CustomViewPager. initContentLayout inflates
 * the pager, takes the child list from getFragments once, and builds MyFragmentPagerAdapter on the
 * child fragment manager, with optional page titles. Activity results and hidden-state changes are
 * forwarded to every child in that list. Subclasses provide the children and can turn swiping off.
 */
package com.baidu.movie.moviepro.base.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.movie.moviepro.R;
import com.baidu.movie.moviepro.common.view.CustomViewPager;

import java.util.List;

/**
 * 继承了ViewPage，
 * 
 * 
 */
public abstract class ViewPagerFragment extends BaseFragment {

    protected CustomViewPager viewPager;

    private List<Fragment> fragments;

    private PagerAdapter mAdapter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The list is null before initContentLayout, so forwarding does nothing until then.
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (fragments != null) {
            for (Fragment fragment : fragments) {
                fragment.onHiddenChanged(hidden);
            }
        }
    }

    @Override
    protected void initContentLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_view_pager, container);
        viewPager = (CustomViewPager) view.findViewById(R.id.fragment_view_pager);
        if (fragments == null) {
            fragments = getFragments();
        }
        // Using the child fragment manager ties the pages' lifecycle to this fragment.
        mAdapter = new MyFragmentPagerAdapter(getChildFragmentManager(), fragments, getPageTitles());
        viewPager.setAdapter(mAdapter);
        viewPager.setPagingEnabled(isPagingEnabled());
        // Keeps two pages on each side of the current one alive, so with three tabs none is
        // destroyed while swiping.
        viewPager.setOffscreenPageLimit(2);
    }

    protected boolean isPagingEnabled() {
        return true;
    }

    /**
     * 调用adapter的notifyDataSetChanged接口
     */
    protected final void notifyDataSetChanged() {
        // Valid only after initContentLayout has created the adapter.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 子Fragments对应的Title
     */
    protected List<String> getPageTitles() {
        return null;
    }

    protected abstract List<Fragment> getFragments();

    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        List<Fragment> fragments;

        List<String> pageTitles;

        public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> pageTitles) {
            super(fm);
            this.fragments = fragments;
            this.pageTitles = pageTitles;
        }

        @Override
        public Fragment getItem(int position) {
            // The base adapter calls this only when it needs a new fragment for a position.
            return fragments == null ? null : fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            try {
                // A null title list or an out-of-range position gives a null title; the exception
                // is discarded.
                title = pageTitles == null ? null : pageTitles.get(position);
            } catch (Exception e) {
            }
            return title;
        }
    }

}
