/*
 * Hosts the box-office home tab as a single-page pager holding one MarketFragment, and adjusts the
 * shared top bar by putting an icon beside the title. It issues no request of its own: the URL and
 * parameters are null and both load callbacks do nothing, so the content comes from the page
 * fragment.
 */
package com.baidu.movie.moviepro.homepage;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.movie.moviepro.R;
import com.baidu.movie.moviepro.base.fragment.ViewPagerFragment;
import com.baidu.movie.moviepro.common.http.ApiUrls;
import com.baidu.movie.moviepro.module.boxoffice.MarketFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BoxOfficeFragment extends ViewPagerFragment {

	private TextView titleView;

	@Override
	protected View createTopBar(LayoutInflater inflater, ViewGroup topLayout) {
		// Builds on the base top bar so the title view inside it already exists before the icon is
		// attached. The drawable goes to the left of the text.
		View topBar = super.createTopBar(inflater, topLayout);
		titleView = (TextView) topBar.findViewById(R.id.top_title1);
		titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.app_icon_nav_title, 0, 0, 0);

		hideShareButton();
		setCustomShareContent(getTitle());
		setPageTitle(ApiUrls.getBaseUrl());
		return topBar;
	}

	@Override
	protected boolean showBackButton() {
		return false;
	}

	@Override
	protected boolean shouldShowShareButton() {
		return true;
	}

	@Override
	protected List<Fragment> getFragments() {
		List<Fragment> fragments = new ArrayList<>();
		fragments.add(new MarketFragment());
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
	protected void onError(int statusCode, String errorMessage) {

	}

	@Override
	protected void onDataLoaded(JSONObject response) {

	}

	@Override
	protected String getTitle() {
		return "星河影讯";
	}

}
