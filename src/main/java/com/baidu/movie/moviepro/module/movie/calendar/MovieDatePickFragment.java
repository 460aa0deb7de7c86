/*
 * Titled page that loads holiday data with cache expiry H_1, parses it with Gson into HolidayBean,
 * and shows it as a single MovieCalendarFragment page.
 */
package com.baidu.movie.moviepro.module.movie.calendar;

import android.support.v4.app.Fragment;

import com.baidu.movie.moviepro.base.fragment.ViewPagerFragment;
import com.baidu.movie.moviepro.common.http.CacheExpire;
import com.baidu.movie.moviepro.module.boxoffice.calendar.entity.HolidayBean;
import com.baidu.movie.moviepro.util.GsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * movie date pick fragment
 */
public class MovieDatePickFragment extends ViewPagerFragment {

	private List<Fragment> fragments;

	@Override
	protected String getTitle() {
		return "上映日历";
	}

	@Override
	protected List<Fragment> getFragments() {
		// A new list is made on each call. onDataLoaded adds to this same list, so this method
		// must have run before data arrives.
		fragments = new ArrayList<Fragment>();
		return fragments;
	}

	@Override
	protected boolean isAutoLoad() {
		return true;
	}

	@Override
	protected CacheExpire getCacheExpire() {
		return CacheExpire.H_1;
	}

	@Override
	protected String getRequestUrl() {
		return "/box/api/holiday";
	}

	@Override
	protected Map<String, Object> getRequestParams() {
		return null;
	}

	@Override
	protected void onDataLoaded(JSONObject data) {
		HolidayBean.Data holidayData = GsonUtil.fromJson(data.toString(), HolidayBean.class).data;
		// Only the first load adds the calendar page; later loads leave the existing page and its
		// data unchanged.
		if (fragments.isEmpty()) {
			fragments.add(new MovieCalendarFragment(holidayData));
			notifyDataSetChanged();
		}
	}

	@Override
	protected void onError(int errorCode, String errorMsg) {
	}

}
