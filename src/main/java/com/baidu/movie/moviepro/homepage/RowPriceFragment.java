/*
 * Schedule home tab: a two-page tabbed pager whose title array lines up with the fragment list,
 * the first title for ScheduleFragment and the second for ScheduleCityFragment. Share is on and
 * the base class paging switch is off.
 */
package com.baidu.movie.moviepro.homepage;

import android.support.v4.app.Fragment;

import com.baidu.movie.moviepro.base.fragment.TabTitleViewPagerFragment;
import com.baidu.movie.moviepro.module.rowprice.ScheduleCityFragment;
import com.baidu.movie.moviepro.module.rowprice.ScheduleFragment;

import java.util.ArrayList;
import java.util.List;

public class RowPriceFragment extends TabTitleViewPagerFragment {

	@Override
	protected List<Fragment> createFragments() {
		List<Fragment> fragments = new ArrayList<>();
		fragments.add(new ScheduleFragment());
		fragments.add(new ScheduleCityFragment());
		return fragments;
	}

	@Override
	protected String[] getTabTitles() {
		return new String[]{"全国", "城市"};
	}

	@Override
	protected boolean shouldShowShareButton() {
		return true;
	}

	@Override
	protected boolean isPagingEnabled() {
		return false;
	}
}
