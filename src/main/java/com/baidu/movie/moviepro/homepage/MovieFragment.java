/*
 * Movie home tab: a one-page tabbed pager holding MovieListFragment under a single title. The base
 * class switches turn the search button on and the share button off.
 */
package com.baidu.movie.moviepro.homepage;

import android.support.v4.app.Fragment;

import com.baidu.movie.moviepro.base.fragment.TabTitleViewPagerFragment;
import com.baidu.movie.moviepro.module.movie.MovieListFragment;

import java.util.ArrayList;
import java.util.List;

public class MovieFragment  extends TabTitleViewPagerFragment {

	@Override
	protected List<Fragment> createFragments() {
		List<Fragment> fragments = new ArrayList<>();
		fragments.add(new MovieListFragment());
		return fragments;
	}

	@Override
	protected String[] getTabTitles() {
		return new String[]{"影片"};
	}

	@Override
	protected boolean shouldShowShareButton() {
		return false;
	}

	@Override
	protected boolean shouldShowSearchButton() {
		return true;
	}
}
