/*
 * Shows a scrollable month calendar in which each day with films is labelled with its film count,
 * and lets the user pick one day. It reads the list data and date that MovieListFragment saved in
 * CalendarDataStore. It merges the per-day counts into the holiday data received through its
 * arguments and sets the calendar's range from the days that have films. Picking a day writes that
 * day back to the store and finishes with RESULT_OK, which the list page reacts to. While the list
 * scrolls, the first visible month's title view is moved into a fixed top container so that it
 * stays pinned.
 */
package com.baidu.movie.moviepro.module.movie.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.baidu.movie.moviepro.R;
import com.baidu.movie.moviepro.base.fragment.BaseFragment;
import com.baidu.movie.moviepro.calendar.CalendarPickerView;
import com.baidu.movie.moviepro.calendar.MonthView;
import com.baidu.movie.moviepro.module.boxoffice.calendar.entity.HolidayBean;
import com.baidu.movie.moviepro.module.boxoffice.calendar.entity.HolidayBean.Data.Year;
import com.baidu.movie.moviepro.module.boxoffice.calendar.entity.HolidayBean.Data.Year.Month;
import com.baidu.movie.moviepro.module.boxoffice.calendar.entity.HolidayBean.Data.Year.Month.Day;
import com.baidu.movie.moviepro.util.DateFormatUtil;
import com.baidu.movie.moviepro.util.DensityUtil;
import com.baidu.movie.moviepro.util.LogUtil;
import com.baidu.movie.moviepro.util.NumberFormats;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class MovieCalendarFragment extends BaseFragment {

	private JSONObject calendarData;
	private CalendarPickerView calendarView;
	private int titleHeight;
	private ViewGroup topContainer;
	private Date selectedDate;
	private Date startDate;
	private Date endDate;
	/**
	 * The date pre-selected in the calendar, taken from the shared store and cleared when the user
	 * unselects a day.
	 */
	private Date highlightedDate;
	private HolidayBean.Data holidayData;

	/**
	 * The fragment manager re-creates the page with this constructor; onCreate takes the holiday
	 * data back from the arguments.
	 */
	public MovieCalendarFragment() {
	}

	/**
	 * The holiday data goes into the arguments rather than a field, so it is still available when
	 * the page is re-created through the empty constructor.
	 */
	public MovieCalendarFragment(HolidayBean.Data data) {
		Bundle arguments = new Bundle();
		arguments.putSerializable("holidayData", data);
		setArguments(arguments);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.holidayData = (HolidayBean.Data) getArguments().getSerializable("holidayData");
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
	protected void initTopBarBelow(LayoutInflater inflater, ViewGroup topBelowLayout) {
		inflater.inflate(R.layout.layout_top_week_title, topBelowLayout);
		inflater.inflate(R.layout.divider_eaeaea, topBelowLayout);
		// Height of a pinned month title, 30 dp converted to pixels; onScroll uses it to push the
		// pinned title up as the next month arrives.
		titleHeight = DensityUtil.dpToPx(getActivity(), 30);
	}

	@Override
	protected void initContentLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		calendarData = CalendarDataStore.getInstance().getData();
		View view = inflater.inflate(R.layout.layout_calendar, container);
		topContainer = (ViewGroup) view.findViewById(R.id.calendar_top_container);
		calendarView = (CalendarPickerView) view.findViewById(R.id.calendar_view);
		// A tap on a day finishes the page immediately, so the confirm bar is hidden.
		view.findViewById(R.id.calendar_confirm_layout).setVisibility(View.GONE);

		// 加载数据
		if (calendarData == null) {
			onError(-1, "没有相应的数据");
		} else {
			Iterator<String> keys = calendarData.keys();
			Calendar calendar = Calendar.getInstance();

			// Each key is a day in yyyy-MM-dd form. Keys that fail to parse, or whose value is not
			// an object, are skipped.
			while (keys.hasNext()) {
				Date date = null;
				String key = keys.next();
				try {
					date = DateFormatUtil.parseDate(key, "yyyy-MM-dd");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (date != null) {
					JSONObject obj = calendarData.optJSONObject(key);
					if (obj != null) {
						int total = obj.optInt("total");
						// 过滤一些没有放映的 数据
						if (total > 0) {
							// The first qualifying day in key iteration order becomes the start,
							// and every later one overwrites the end, so the range follows the
							// order of the keys.
							if (startDate == null) {
								startDate = date;
							} else {
								endDate = date;
							}
							calendar.setTime(date);
							int year = calendar.get(Calendar.YEAR);
							// Calendar months are zero-based, hence the +1. The keys are built as
							// a four-digit year, then that year plus a two-digit month, then that
							// month key plus a two-digit day; for example, month 3 day 7 ends in
							// "-03-07", matching the holiday data's keys.
							int month = calendar.get(Calendar.MONTH) + 1;
							int day = calendar.get(Calendar.DATE);
							String yearKey = NumberFormats.fourDigitFormat.format(year);
							String monthKey = yearKey + "-" + NumberFormats.twoDigitFormat.format(month);
							String dayKey = monthKey + "-" + NumberFormats.twoDigitFormat.format(day);
							// Each level of the holiday tree is created on demand, so a day with
							// films gets an entry even where the holiday data had none. An
							// existing day keeps its other fields, and only its info is replaced.
							if (holidayData.years == null) {
								holidayData.years = new HashMap<String, Year>();
							}
							Year yearObj = holidayData.years.get(yearKey);
							if (yearObj == null) {
								yearObj = new Year();
								holidayData.years.put(yearKey, yearObj);
							}
							if (yearObj.months == null) {
								yearObj.months = new HashMap<String, Month>();
							}
							Month monthObj = yearObj.months.get(monthKey);
							if (monthObj == null) {
								monthObj = new Month();
								yearObj.months.put(monthKey, monthObj);
							}
							if (monthObj.days == null) {
								monthObj.days = new HashMap<String, Day>();
							}
							Day dayObj = monthObj.days.get(dayKey);
							if (dayObj == null) {
								dayObj = new Day();
								monthObj.days.put(dayKey, dayObj);
							}
							// The label is the film count followed by 部; for example, a total of 5
							// shows "5部".
							dayObj.info = total + "部";
						}
					}
				}
			}

			// Either date is null when fewer than two days have films.
			LogUtil.logInfo("debug", startDate + "  " + endDate);
			// Pre-selects the date that the list is currently showing.
			highlightedDate = CalendarDataStore.getInstance().getDate();
			calendarView.init(startDate, endDate, holidayData, CalendarPickerView.CalendarMode.SCREEN)
					.withSelectionMode(CalendarPickerView.SelectionMode.SINGLE)
					.withSelectedDate(highlightedDate);

			calendarView.setOnDateSelectedListener(new CalendarPickerView.DateSelectionListener() {

				@Override
				public void onDateSelected(Date date) {

					// MovieListFragment reads the store's date in onActivityResult once this
					// result arrives.
					CalendarDataStore.getInstance().setDate(date);
					finishWithResult(Activity.RESULT_OK, new Intent());
				}

				@Override
				public void onDateUnselected(Date date) {
					selectedDate = null;
					highlightedDate = null;
				}
			});
			calendarView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// the first visible month's title is pinned in the top container, the others stay in their month views
					for (int i = 0; i < view.getChildCount(); i++) {
						// Each child is expected to be a MonthView whose tag is its title view.
						// That title is moved between the month's own title container and the
						// shared top container.
						MonthView child = (MonthView) view.getChildAt(i);
						View tagView = (View) child.getTag();
						LinearLayout linearLayout = (LinearLayout) child.findViewById(R.id.title_layout_container);
						
						ViewParent parent = tagView.getParent();
						if (i == 0) {
							if (parent != topContainer) {
								if (parent != null) {
									((LinearLayout) parent).removeView(tagView);
								}
								topContainer.addView(tagView);
							}
							// offset is the month's bottom edge relative to the top of the list.
							// Once it drops below one title height, the pinned title scrolls up by
							// the difference, so the next month's title appears to push it out.
							// Example: with titleHeight 60 px and a month bottom at 40 px, the
							// title scrolls by 20 px.
							int offset = child.getHeight() + child.getTop();
							if (offset < titleHeight) {
								topContainer.scrollTo(0, titleHeight - offset);
							} else if (topContainer.getScrollY() != 0) {
								topContainer.scrollTo(0, 0);
							}
						} else {
							if (parent != linearLayout) {
								if (parent != null) {
									((LinearLayout) parent).removeView(tagView);
								}
								linearLayout.addView(tagView);
							}
						}
						// Adding a new pinned title leaves the previous one at index 0, so that
						// one is removed to keep a single title in the top container.
						if (topContainer.getChildCount() > 1) {
							topContainer.removeViewAt(0);
						}
					}
				}
			});
		}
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
	protected void onDataLoaded(JSONObject data) {
	}

	@Override
	protected void onError(int errorCode, String errorMsg) {
	}

}
