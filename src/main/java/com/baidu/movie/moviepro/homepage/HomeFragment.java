/*
 * Root home screen that owns a five-tab bottom bar and swaps one child fragment into the content
 * area per tab. initBottomLayout inflates the bar, and setupTabs binds each tab view to its
 * fragment through the view tag. selectTab then marks the chosen view and calls switchFragment,
 * which shows that child and hides the rest in one transaction. On start it asks for fine location
 * and checks for updates, and back presses return to the first tab before leaving.
 */
package com.baidu.movie.moviepro.homepage;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.movie.moviepro.R;
import com.baidu.movie.moviepro.api.location.LocationUtil;
import com.baidu.movie.moviepro.base.fragment.BaseFragment;
import com.baidu.movie.moviepro.util.UpdateUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HomeFragment extends BaseFragment {

	/**
	 * Parallel arrays: tabViews[i] and fragments[i] belong to the same tab, and currentTab is an
	 * index into both.
	 */
	private View[] tabViews;
	private Fragment[] fragments;
	private int currentTab = 0;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(fragments != null){
			for(Fragment fragment: fragments){
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected String getRequestUrl() {
		return null;
	}

	@Override
	protected View createTopBar(LayoutInflater inflater, ViewGroup topLayout) {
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
		return null;
	}

	@Override
	protected void initContentLayout(LayoutInflater inflater, ViewGroup contentLayout, Bundle savedInstanceState) {

		// If fine location is already granted it locates the city at once. Otherwise it asks for
		// the permission with request code 100, which onRequestPermissionsResult matches.
		if (ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			requestLocation();
		}else {
			ActivityCompat.requestPermissions(getActivity(),
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					100);
		}

		UpdateUtil.getInstance().checkUpdate(getActivity(), true);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if(getSafeActivity() != null && requestCode == 100){
			// Re-checks the granted state rather than reading grantResults, so location starts
			// only once the permission is actually held.
			if (ContextCompat.checkSelfPermission(getActivity(),
					Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED){
				requestLocation();
			}
		}
	}

	private void requestLocation(){
		LocationUtil.getInstance().locateCity();
	}

	@Override
	protected void initBottomLayout(LayoutInflater inflater, ViewGroup bottomLayout) {
		View tabLayout = inflater.inflate(R.layout.layout_home_bottom_tab, bottomLayout);
		setupTabs(tabLayout);
	}

	private void setupTabs(View rootView){
		tabViews = new View[5];
		tabViews[0]  = rootView.findViewById(R.id.tab_box_office);
		tabViews[1]  = rootView.findViewById(R.id.tab_row_piece);
		tabViews[2]  = rootView.findViewById(R.id.tab_cinema);
		tabViews[3]  = rootView.findViewById(R.id.tab_movie);
		tabViews[4]  = rootView.findViewById(R.id.tab_more);

		for(View view: tabViews){
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(v);
				}
			});
		}

		initFragments();
		// Selects the tab stored in currentTab (0 on first build), so a page is shown as soon as
		// the bar exists.
		selectTab(tabViews[currentTab]);
	}


	private void initFragments(){
		// Runs only while fragments is null, so the same child instances are kept. Each tab view's
		// tag is set to the fragment at the same index.
		if(fragments == null){
			fragments = new Fragment[5];
			fragments[0] = new BoxOfficeFragment();	// 票房
			fragments[1] = new RowPriceFragment();	// 排片
			fragments[2] = new CinemaFragment();	// 影院
			fragments[3] = new MovieFragment();		// 影片
			fragments[4] = new MoreFragment();		// 更多

			for(int i=0; i<5; ++i){
				tabViews[i].setTag(fragments[i]);
			}
		}
	}

	private void selectTab(View tabItem){
		for (int i=0; i<tabViews.length; ++i){
			View current = tabViews[i];
			if(current == tabItem){
				currentTab = i;
				current.setSelected(true);
			} else{
				current.setSelected(false);
			}
		}
		switchFragment(tabItem);
	}

	private void switchFragment(View tabItem){
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		Fragment target = (Fragment) tabItem.getTag();
		List<Fragment> fragments = fragmentManager.getFragments();
		// Hides every child already added except the target. A new target is then added to the
		// content layout, and everything commits together so only one page stays visible.
		if(fragments != null){
			for(Fragment each: fragments){
				 if(each == target){
					transaction.show(each);
				} else {
					transaction.hide(each);
				}
			}
		}
		if(!target.isAdded()){
			 transaction.add(R.id.base_fragment_content_layout, target);
		}
		transaction.commit();
	}

	@Override
	public void onBackPressed(){
		// On any tab but the first, back returns to tab 0; only on tab 0 does the base class
		// handle it.
		if(currentTab != 0){
			selectTab(tabViews[0]);
		} else {
			super.onBackPressed();
		}
	}
}
