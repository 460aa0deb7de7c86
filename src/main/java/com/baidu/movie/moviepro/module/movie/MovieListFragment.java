/*
 * Shows films grouped by date in a pinned-header list with pull-to-refresh, loaded from the
 * calendar list request with online set to 1. Each response is handed to the adapter together with
 * a reference date. The response and the date are also saved in CalendarDataStore for the calendar
 * page. A draggable floating calendar button opens MovieDatePickFragment for a result. When that
 * page returns a picked date, the saved response is shown again from that date.
 */
package com.baidu.movie.moviepro.module.movie;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.movie.moviepro.AppConfig;
import com.baidu.movie.moviepro.MovieDateAdapter;
import com.baidu.movie.moviepro.R;
import com.baidu.movie.moviepro.ViewUtil;
import com.baidu.movie.moviepro.base.fragment.PullToRefreshPinnedHeaderListFragment;
import com.baidu.movie.moviepro.common.http.CacheExpire;
import com.baidu.movie.moviepro.common.view.pinnedheader.PinnedHeaderListView;
import com.baidu.movie.moviepro.module.movie.calendar.CalendarDataStore;
import com.baidu.movie.moviepro.module.movie.calendar.MovieDatePickFragment;
import com.baidu.movie.moviepro.util.DateFormatUtil;
import com.baidu.movie.moviepro.util.NavigationUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * movie list fragment
 */
public class MovieListFragment extends PullToRefreshPinnedHeaderListFragment {

	/**
	 * Reference date passed to the adapter with the list data. It starts as the current time in
	 * initContent, moves back 14 days on each pull-down, and is replaced by the date picked in the
	 * calendar.
	 */
	private Date date;
	private MovieDateAdapter adapter;
	private PinnedHeaderListView listView;
	/**
	 * The "data" object from the last response, kept so that a newly picked date can re-render the
	 * list without another request.
	 */
	private JSONObject listData;
	private ImageView calendarButton;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 101 is the request code passed by the calendar button's click handler. Only a successful
		// return from that page is applied, and the picked date is the one that page wrote into
		// the shared store.
		if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
			date = CalendarDataStore.getInstance().getDate();
			adapter.updateData(listData, date);
			listView.setSelection(0);
		}
	}

	@Override
	protected String getTitle() {
		return null;
	}

	@Override
	protected View createTopBar(LayoutInflater inflater, ViewGroup container) {
		return null;
	}

	@Override
	protected void initFrontLayout(LayoutInflater inflater, final ViewGroup container) {
		super.initFrontLayout(inflater, container);
		calendarButton = new ImageView(getActivity());
		calendarButton.setImageResource(R.drawable.btn_calendar);
		calendarButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		calendarButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NavigationUtil.startPageForResult(MovieListFragment.this, MovieDatePickFragment.class, null,
						101);
			}
		});
		// Measuring with zero specs gives the button its natural size before layout, so the next
		// line can place its right edge against the screen's right edge.
		calendarButton.measure(0, 0);

		calendarButton.setX(AppConfig.screenWidth - calendarButton.getMeasuredWidth());
		calendarButton.setY(AppConfig.screenHeight / 3);

		// 设置可触摸
		calendarButton.setOnTouchListener(new View.OnTouchListener() {
			// Drag state kept across the events of one gesture: the button's Y and the raw touch
			// point at press time, plus the largest allowed Y.
			float viewStartY = 0;
			float touchStartX = 0;
			float touchStartY = 0;
			float maxY = 0;

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false on press lets the view's own touch handling see the gesture,
				// which it needs in order to fire the click listener on release.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					viewStartY = v.getY();
					touchStartY = event.getRawY();
					touchStartX = event.getRawX();
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// The container may have no height before layout, so the limit is computed on
					// the first move that finds it positive; until then the button does not move.
					// Example: a 1000 px container and a 100 px button give maxY 900. Pressed at
					// raw Y 500 with the button at Y 300, a move to 650 puts it at 450, and a move
					// to 1200 is clamped to 900.
					if (maxY <= 0) {
						maxY = container.getHeight() - calendarButton.getMeasuredHeight();
					}
					if (maxY > 0) {
						float newY = viewStartY + (event.getRawY() - touchStartY);
						if (newY < 0) {
							newY = 0;
						}
						if (newY > maxY) {
							newY = maxY;
						}
						v.setY(newY);
					}
					// Consuming moves keeps the view's own handling from treating the drag as a
					// press.
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// a release close to the press point is treated as a click
					if (Math.abs(event.getRawY() - touchStartY) < 2 && Math.abs(event.getRawX() - touchStartX) < 2) {
						// Returning false hands the release to the view, which then performs the
						// click. A move of 2 px or more on either axis consumes the release, so a
						// drag does not open the picker.
						return false;
					}
					return true;
				}
				return false;
			}
		});

		ViewUtil.prepare(calendarButton);
		container.addView(calendarButton);

		ViewUtil.refresh(container);
	}

	@Override
	protected void initContent(PullToRefreshBase<PinnedHeaderListView> pullToRefreshListView, LinearLayout container) {
		pullToRefreshListView.getLoadingLayoutProxy().setPullLabel("下拉加载更多");
		pullToRefreshListView.getLoadingLayoutProxy().setReleaseLabel("放开加载更多");
		listView = pullToRefreshListView.getRefreshableView();
		adapter = new MovieDateAdapter(getActivity());
		listView.setAdapter(adapter);
		date = new Date();
	}

	@Override
	protected String getRequestUrl() {
		return "/box/billboard/calendarlist";
	}

	@Override
	protected Map<String, Object> getRequestParams() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("online", 1);
		return params;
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
	protected void onPullDownRefresh() {
		// Each pull-down moves the reference date 14 days earlier before the base refresh runs, so
		// the next loaded data is shown from that earlier date.
		date = DateFormatUtil.addDays(date, -14);
		super.onPullDownRefresh();
	}

	@Override
	protected void onDataLoaded(JSONObject data) {
		try {
			listData = data.optJSONObject("data");
			adapter.updateData(listData, date);
			// MovieCalendarFragment builds its calendar from these two values, so it has data only
			// after a list load has succeeded.
			CalendarDataStore.getInstance().setDate(date);
			CalendarDataStore.getInstance().setData(listData);
			listView.setSelection(0);
			ViewUtil.refresh(calendarButton);
		} catch (Exception e) {
			// Any failure while applying the response is passed to onError with code -1.
			onError(-1, e == null ? null : e.getMessage());
		}
	}

	@Override
	protected void onError(int errorCode, String errorMsg) {
	}
}
