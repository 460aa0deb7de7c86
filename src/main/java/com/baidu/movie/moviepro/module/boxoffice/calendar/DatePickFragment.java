/*
 * Shows a tabbed date picker whose pages depend on two chained responses: onDataLoaded parses its
 * JSON as a HolidayBean, then requests the calendar endpoint. In that callback the presale dates
 * are merged into the holiday tree, and seven pages are built once: a single-day calendar, then
 * week, month, quarter, year and schedule lists, then a range calendar. The tab strip stays hidden
 * until the calendar request succeeds. CalendarState supplies the page titles, the date bounds and
 * the page to select.
 */
package com.baidu.movie.moviepro.module.boxoffice.calendar;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.movie.moviepro.CalendarState;
import com.baidu.movie.moviepro.R;
import com.baidu.movie.moviepro.base.fragment.ViewPagerFragment;
import com.baidu.movie.moviepro.calendar.CalendarPickerView;
import com.baidu.movie.moviepro.common.http.CacheExpire;
import com.baidu.movie.moviepro.common.http.HttpCallback;
import com.baidu.movie.moviepro.common.http.HttpRequester;
import com.baidu.movie.moviepro.module.boxoffice.calendar.entity.CalendarBean;
import com.baidu.movie.moviepro.module.boxoffice.calendar.entity.HolidayBean;
import com.baidu.movie.moviepro.util.GsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DatePickFragment extends ViewPagerFragment {

    private TabLayout tabLayout;
    private View mTabView;

    /**
     * The list starts empty because the pages need both responses; getFragments replaces it on
     * each call, and onSuccess fills whichever list was returned last.
     */
    private List<Fragment> fragments;
    private List<String> titles;

    @Override
    protected List<Fragment> getFragments() {
        fragments = new ArrayList<>();
        return fragments;
    }

    @Override
    protected String getTitle() {
        return "选择日历";
    }

    @Override
    protected boolean isAutoLoad() {
        return true;
    }

    @Override
    protected void initTopBarBelow(LayoutInflater inflater, ViewGroup container) {
        // With a non-null root, inflate attaches the layout and returns the root, so mTabView is
        // the container itself; hiding it also hides the divider added next.
        mTabView = inflater.inflate(R.layout.layout_top_tab, container);
        mTabView.setVisibility(View.GONE);

        inflater.inflate(R.layout.divider_eaeaea, container);

        // This searches the whole container, which now holds the tab layout.
        tabLayout = (TabLayout) mTabView.findViewById(R.id.scroll_tab_layout);
    }

    @Override
    protected void initContentLayout(LayoutInflater inflater, ViewGroup contentLayout, Bundle savedInstanceState) {
        super.initContentLayout(inflater, contentLayout, savedInstanceState);
        // tabLayout must already have been found in initTopBarBelow, or this call fails.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected List<String> getPageTitles() {
        titles = CalendarState.getInstance().getTypeNames();
        return titles;
    }

    @Override
    protected String getRequestUrl() {
        return "/box/api/holiday";
    }

    @Override
    protected CacheExpire getCacheExpire() {
        return CacheExpire.H_1;
    }

    @Override
    protected Map<String, Object> getRequestParams() {
        return null;
    }

    /**
     * Holiday failures are ignored here, so the calendar request never starts and this class shows
     * no error state.
     */
    @Override
    protected void onError(int errorCode, String msg) {
    }

    @Override
    protected void onDataLoaded(JSONObject json) {
        String jsonString = json.toString();
        // The callback below mutates this object by adding isPresale flags, then passes it to both
        // calendar pages.
        final HolidayBean.Data dataHoliday = GsonUtil.fromJson(jsonString, HolidayBean.class).data;

        final String url = "/box/marketbox/calendar";
        // The calendar request starts only after holiday data exists, because its presale dates
        // are merged into that data.
        HttpRequester.getInstance().requestMapExpire(url, new HashMap<String, Object>(),
                new HttpCallback() {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        // The response may arrive after the fragment has left its activity;
                        // returning here skips all view work.
                        if (getSafeActivity() == null) {
                            return;
                        }

                        if (mTabView.getVisibility() != View.VISIBLE) {
                            mTabView.setVisibility(View.VISIBLE);
                        }

                        String jsonString = obj.toString();
                        CalendarBean bean = GsonUtil.fromJson(jsonString, CalendarBean.class);
                        CalendarBean.Data data = bean.data;

                        if (data.date != null) {
                            // 预售数据处理
                            for (String dateStr : data.date) {
                                // 构造数据
                                try {
                                    // The year key is the first four characters and the month key
                                    // the first seven; a ten-character year-month-day string is
                                    // filed under its year, then its year-month, then the full
                                    // string.
                                    String year = dateStr.substring(0, 4);
                                    String month = dateStr.substring(0, 7);
                                    HolidayBean.Data.Year yearObj;
                                    // Missing year, month and day levels are created on demand, so
                                    // a presale date with no holiday entry still gets a Day whose
                                    // name, status and info stay null.
                                    if (dataHoliday.years.containsKey(year)) {
                                        yearObj = dataHoliday.years.get(year);
                                    } else {
                                        yearObj = new HolidayBean.Data.Year();
                                        dataHoliday.years.put(year, yearObj);
                                    }

                                    if (yearObj.months == null) {
                                        yearObj.months = new HashMap<>();
                                    }
                                    HolidayBean.Data.Year.Month monthObj;
                                    if (yearObj.months.containsKey(month)) {
                                        monthObj = yearObj.months.get(month);
                                    } else {
                                        monthObj = new HolidayBean.Data.Year.Month();
                                        yearObj.months.put(month, monthObj);
                                    }

                                    if (monthObj.days == null) {
                                        monthObj.days = new HashMap<>();
                                    }
                                    HolidayBean.Data.Year.Month.Day dayObj;
                                    if (monthObj.days.containsKey(dateStr)) {
                                        dayObj = monthObj.days.get(dateStr);
                                    } else {
                                        dayObj = new HolidayBean.Data.Year.Month.Day();
                                        monthObj.days.put(dateStr, dayObj);
                                    }

                                    // Any exception, such as a string shorter than seven
                                    // characters or a null years map, skips only that date.
                                    dayObj.isPresale = true;
                                } catch (Exception e) {

                                }
                            }
                        }

                        // Pages are built once; later successes only reselect a page, so existing
                        // pages keep the objects they were created with.
                        if (fragments.isEmpty()) {
                            Date minDate = CalendarState.getInstance().getMinDate();
                            Date maxDate = CalendarState.getInstance().getMaxDate();
                            // This order sets page indices 0–6, which CalendarState's titles and
                            // type must match.
                            fragments.add(new CalendarFragment(CalendarPickerView.SelectionMode.SINGLE,
                                    dataHoliday, minDate, maxDate));
                            fragments.add(new DateFragment(DateFragment.DateType.WEEK, data, minDate, maxDate));
                            fragments.add(new DateFragment(DateFragment.DateType.MONTH, data, minDate, maxDate));
                            fragments.add(new DateFragment(DateFragment.DateType.QUARTER, data, minDate, maxDate));
                            fragments.add(new DateFragment(DateFragment.DateType.YEAR, data, minDate, maxDate));
                            fragments.add(new DateFragment(DateFragment.DateType.SCHEDULE, data, minDate, maxDate));
                            fragments.add(new CalendarFragment(CalendarPickerView.SelectionMode.RANGE,
                                    dataHoliday, minDate, maxDate));

                            notifyDataSetChanged();
                        }

                        // The type is used directly as the page index, so type 2 selects the month
                        // list.
                        viewPager.setCurrentItem(CalendarState.getInstance().getType());
                        hideLoading();
                    }

                    @Override
                    public void onStart() {
                        showLoading();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        // Only calendar-request failures reach the error state; the loading state
                        // began in onStart.
                        showErrorState();
                    }
                }, CacheExpire.H_1);
    }
}
