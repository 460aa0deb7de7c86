/*
 * Cinema home tab built on the tabbed pager base. The two lists are parallel: the first title
 * pairs with CinemaListFragment, the second with CinemaLineFragment and the third with
 * CinemaShadowFragment.
 */
package com.baidu.movie.moviepro.homepage;

import android.support.v4.app.Fragment;

import com.baidu.movie.moviepro.base.fragment.TabTitleViewPagerFragment;
import com.baidu.movie.moviepro.module.cinema.CinemaLineFragment;
import com.baidu.movie.moviepro.module.cinema.CinemaListFragment;
import com.baidu.movie.moviepro.module.cinema.CinemaShadowFragment;

import java.util.ArrayList;
import java.util.List;

public class CinemaFragment  extends TabTitleViewPagerFragment {


	@Override
	protected List<Fragment> createFragments() {
		List<Fragment> fragments = new ArrayList<>();
		fragments.add(new CinemaListFragment());
		fragments.add(new CinemaLineFragment());
		fragments.add(new CinemaShadowFragment());
		return fragments;
	}

	@Override
	protected String[] getTabTitles() {
		return new String[]{"影院", "院线", "影投"};
	}

	@Override
	protected boolean shouldShowShareButton() {
		return true;
	}

	/**
	 * Returns false to the base class's paging switch, while the share switch above is on.
	 */
	@Override
	protected boolean isPagingEnabled() {
		return false;
	}

}
