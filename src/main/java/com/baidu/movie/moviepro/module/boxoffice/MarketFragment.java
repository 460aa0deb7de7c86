/*
 * Shows a whole-market box-office page as a pull-to-refresh list: a header with totals, a date
 * bar, and a per-movie list whose visible columns the user picks. The date range comes from the
 * shared CalendarState singleton. The date bar's previous and next buttons move it, and its type
 * drives the title, the weekday label, the button labels and auto-refresh. Requests are made by
 * the base class from getRequestUrl and getRequestParams. onDataLoaded parses the detail reply,
 * then fetches the calendar; only when that succeeds does it fill the CalendarState bounds, the
 * column choice, the list and the header numbers. onResume and the click handlers use views
 * created in initHeader, so initContent must have run first.
 */
package com.baidu.movie.moviepro.module.boxoffice;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.movie.moviepro.AttrKeys;
import com.baidu.movie.moviepro.AttrTagSelector;
import com.baidu.movie.moviepro.CalendarState;
import com.baidu.movie.moviepro.MarketBoxAdapter;
import com.baidu.movie.moviepro.R;
import com.baidu.movie.moviepro.ViewUtil;
import com.baidu.movie.moviepro.base.fragment.PullToRefreshListFragment;
import com.baidu.movie.moviepro.common.http.ApiUrls;
import com.baidu.movie.moviepro.common.http.CacheExpire;
import com.baidu.movie.moviepro.common.http.HttpCallback;
import com.baidu.movie.moviepro.common.http.HttpRequester;
import com.baidu.movie.moviepro.module.boxoffice.calendar.DatePickFragment;
import com.baidu.movie.moviepro.module.boxoffice.calendar.entity.CalendarBean;
import com.baidu.movie.moviepro.module.boxoffice.entity.MarketBoxDetailBean;
import com.baidu.movie.moviepro.module.boxoffice.entity.MarketBoxDetailBean.Data.Detail;
import com.baidu.movie.moviepro.util.DateFormatUtil;
import com.baidu.movie.moviepro.util.GsonUtil;
import com.baidu.movie.moviepro.util.LogUtil;
import com.baidu.movie.moviepro.util.NavigationUtil;
import com.baidu.movie.moviepro.util.NumberFormats;
import com.baidu.movie.moviepro.util.ToastUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MarketFragment extends PullToRefreshListFragment {

    private TextView dateLeftText;
    private TextView dateRightText;
    private TextView prevDateText;
    private TextView nextDateText;
    private TextView weekdayText;

    /**
     * Set true in initContent and cleared only at the end of a successful calendar callback.
     * onResume passes it to loadData, so it is true for resumes before the first complete load and
     * false after.
     */
    private boolean needReload;
    /**
     * Built on the first successful load and reused on every later load for the prediction line.
     */
    private OnClickListener predictClickListener;

    private MarketBoxAdapter adapter;
    /**
     * Rows backing the list. They are cleared and refilled on each load rather than replaced, and
     * the item-click handler indexes them after subtracting the header count.
     */
    private List<Detail> details;

    /**
     * topContainer is a fixed-height slot inside the list header, and stickyContainer is the
     * parent handed in by the base class outside the list. topView, the date bar, is moved between
     * the two while scrolling.
     */
    private ViewGroup topContainer;
    private ViewGroup stickyContainer;
    private View topView;
    private View mHeaderView;
    private TextView titleText;

    @Override
    public void onResume() {
        super.onResume();
        loadData(needReload);

        String dateTypeStr = CalendarState.getInstance().getTypeName();
        if (!TextUtils.equals(dateTypeStr, dateLeftText.getText())) {
            dateLeftText.setText(dateTypeStr);
        }

        String dateStr = CalendarState.getInstance().buildTitle();
        if (!TextUtils.equals(dateStr, dateRightText.getText())) {
            dateRightText.setText(dateStr);
        }

        updateNavButtons();
        updateTitle();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding always stops auto-refresh. Showing restarts it only for a single-day range whose
        // start date is today, the same condition updateTitle uses.
        if (hidden) {
            stopAutoRefresh();
        } else {
            if (CalendarState.getInstance().getType() == 0) {
                Date date = CalendarState.getInstance().getStartDate();
                if (DateFormatUtil.isSameDay(date))
                    startAutoRefresh();
            }
        }
    }

    @Override
    public void onPause() {
        // onResume restarts auto-refresh through updateTitle when the range is still today.
        super.onPause();
        this.stopAutoRefresh();
    }

    // 日期类型 0: 日, 1: 周, 2: 月, 3: 季, 4: 年, 5 及以上: 档期
    private void updateTitle() {
        // Stopping first ends any running refresh loop. It is restarted only in the today branch,
        // so moving to another day or type leaves it off; for example, type 0 with tomorrow's date
        // shows the future title and runs no refresh.
        stopAutoRefresh();
        int dateType = CalendarState.getInstance().getType();
        if (dateType == 0) {
            Date date = CalendarState.getInstance().getStartDate();
            if (DateFormatUtil.isSameDay(date)) {
                titleText.setText("今日大盘");
                startAutoRefresh();
            } else if (DateFormatUtil.isFuture(date)) {
                titleText.setText("预售大盘");
            } else {
                titleText.setText("当日大盘");
            }

            // Only single days show the weekday label; every other type hides it in the else
            // branch.
            String week = "(" + DateFormatUtil.formatDate(date, "EEE") + ")";
            weekdayText.setText(week);
            weekdayText.setVisibility(View.VISIBLE);
        } else {
            weekdayText.setVisibility(View.GONE);
            switch (dateType) {
            case 1:
                titleText.setText("当周大盘");
                break;
            case 2:
                titleText.setText("当月大盘");
                break;
            case 3:
                titleText.setText("当季大盘");
                break;
            case 4:
                titleText.setText("当年大盘");
                break;
            case 5:
                titleText.setText("档期大盘");
                break;
            default:
                titleText.setText("当时大盘");
                break;
            }
        }
    }

    private void updateNavButtons() {
        int dateType = CalendarState.getInstance().getType();

        // Types 5 and up have no stepping, so both buttons are hidden. Visibility is written only
        // when it differs from the current state.
        if (dateType >= 5) {
            if (prevDateText.getVisibility() != View.GONE) {
                prevDateText.setVisibility(View.GONE);
            }
            if (nextDateText.getVisibility() != View.GONE) {
                nextDateText.setVisibility(View.GONE);
            }
        } else {

            if (prevDateText.getVisibility() != View.VISIBLE) {
                prevDateText.setVisibility(View.VISIBLE);
            }
            if (nextDateText.getVisibility() != View.VISIBLE) {
                nextDateText.setVisibility(View.VISIBLE);
            }

            // Enabled state comes from CalendarState, so at the first or last allowed step the
            // matching button stays visible but disabled.
            nextDateText.setEnabled(CalendarState.getInstance().hasNext());
            prevDateText.setEnabled(CalendarState.getInstance().hasPrevious());

            // 设置日期标题，是否可用。
            switch (dateType) {
            case 1:
                nextDateText.setText("后一周");
                prevDateText.setText("前一周");
                break;
            case 2:
                nextDateText.setText("后一月");
                prevDateText.setText("前一月");
                break;
            case 3:
                nextDateText.setText("后一季");
                prevDateText.setText("前一季");
                break;
            case 4:
                nextDateText.setText("后一年");
                prevDateText.setText("前一年");
                break;
            // Type 0 lands here, as would any other type below 5 that is not listed above.
            default:
                nextDateText.setText("后一天");
                prevDateText.setText("前一天");
                break;
            }
        }
    }

    @Override
    protected String getTitle() {
        return null;
    }

    private ListView mListView;

    @Override
    protected void initContent(PullToRefreshBase<ListView> pullToRefreshBase,
            LinearLayout stickyParent) {
        // Set before any load so the first onResume passes true to loadData.
        needReload = true;

        // mListView has to be set before initHeader, which adds the header view to it.
        mListView = pullToRefreshBase.getRefreshableView();
        this.stickyContainer = stickyParent;

        initHeader();

        mListView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                // Compares on-screen positions rather than item indexes, so it works however far
                // the header has scrolled.
                int[] locations = new int[2];

                topContainer.getLocationOnScreen(locations);
                int startY = locations[1];
                mListView.getLocationOnScreen(locations);
                int listStartY = locations[1];
                // When the slot's top has risen above the list's top edge, the date bar is moved
                // into stickyContainer; when the slot comes back down, the bar returns to it.
                // Example: list top at y=200 and slot at y=150 gives 50 > 0, so the bar sticks;
                // slot at y=220 gives -20, so it goes back. The parent checks stop the move from
                // repeating on every scroll event.
                if (listStartY - startY > 0) {
                    if (topView.getParent() != stickyContainer) {
                        topContainer.removeView(topView);
                        stickyContainer.addView(topView);
                    }
                } else if (topView.getParent() != topContainer) {
                    stickyContainer.removeView(topView);
                    topContainer.addView(topView);
                }
            }
        });
    }

    @SuppressLint("InflateParams")
    private void initHeader() {

        // Inflated with a null parent, hence the lint suppression, and then added as a list
        // header.
        mHeaderView = getInflater().inflate(R.layout.layout_market_header, null);

        titleText = (TextView) mHeaderView.findViewById(R.id.info_title_text);
        weekdayText = (TextView) mHeaderView.findViewById(R.id.info_date_text);

        mListView.addHeaderView(mHeaderView);

        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int listPosition,
                    long id) {
                // List positions count header views, so a click on the header gives a negative
                // position and is ignored.
                int position = listPosition - mListView.getHeaderViewsCount();
                if (position >= 0) {
                    // movieId stays 0 if the row lookup or the number parse throws, and no page
                    // opens for an id of zero or less.
                    long movieId = 0;
                    try {
                        movieId = Long.parseLong(details.get(position).movieId);
                    } catch (Exception e) {

                    }
                    if (movieId > 0)
                        NavigationUtil.openMovieDetail(MarketFragment.this,
                                movieId);
                }
            }
        });

        topContainer = (ViewGroup) mHeaderView
                .findViewById(R.id.top_view_container);

        topView = getInflater().inflate(R.layout.layout_market_top_view, null);
        // measure(0, 0) passes unspecified size specs, so the bar reports its natural height
        // before any layout pass.
        topView.measure(0, 0);

        // Fixing the slot to the bar's height keeps the header the same size when the bar moves
        // out to the sticky container, so the list does not jump.
        topContainer.getLayoutParams().height = topView.getMeasuredHeight();

        topView.findViewById(R.id.date_info_layout).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openDatePicker();
                    }
                });

        prevDateText = (TextView) topView.findViewById(R.id.date_prev_text);
        prevDateText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // movePrevious returning false means no step was possible, and nothing changes.
                // Only the range title is rewritten, since a step keeps the type. updateTitle runs
                // only for day type, whose title, weekday and auto-refresh depend on the date;
                // other types have fixed titles.
                if (CalendarState.getInstance().movePrevious()) {
                    dateRightText.setText(CalendarState.getInstance()
                            .buildTitle());
                    loadData(false);
                    updateNavButtons();

                    if (CalendarState.getInstance().getType() == 0)
                        updateTitle();
                }
            }
        });
        nextDateText = (TextView) topView.findViewById(R.id.date_next_text);
        nextDateText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirrors the previous button, stepping forward with moveNext.
                if (CalendarState.getInstance().moveNext()) {
                    dateRightText.setText(CalendarState.getInstance()
                            .buildTitle());
                    loadData(false);
                    updateNavButtons();

                    if (CalendarState.getInstance().getType() == 0)
                        updateTitle();
                }
            }
        });

        dateLeftText = (TextView) topView.findViewById(R.id.date_info_text_left);
        dateRightText = (TextView) topView
                .findViewById(R.id.date_info_text_right);
        // Placeholders showing today's date and weekday. onResume later writes the CalendarState
        // title over the date text when it differs.
        long now = System.currentTimeMillis();
        dateRightText
                .setText(DateFormatUtil.formatMillis(now, "yyyy年MM月dd日"));

        String week = "(" + DateFormatUtil.formatMillis(now, "EEE") + ")";
        weekdayText.setText(week);

        // Four column heading slots. updateAttrTexts fills as many as there are selected names and
        // hides the rest.
        attrNameTexts = new TextView[4];
        attrNameTexts[0] = (TextView) mHeaderView
                .findViewById(R.id.attr_name_text1);
        attrNameTexts[1] = (TextView) mHeaderView
                .findViewById(R.id.attr_name_text2);
        attrNameTexts[2] = (TextView) mHeaderView
                .findViewById(R.id.attr_name_text3);
        attrNameTexts[3] = (TextView) mHeaderView
                .findViewById(R.id.attr_name_text4);

        TextView moreText = (TextView) mHeaderView
                .findViewById(R.id.info_more_text);

        moreText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showAttrPopup(v);
            }
        });

    }

    private void showAttrPopup(View v) {
        // The columns come with the first successful load; until then there is nothing to choose.
        if (selectedAttrs == null) {
            return;
        }
        // The popup view and its listeners are rebuilt on every open, and restore puts the current
        // choice back on the selector.
        initAttrPopup();
        attrPanel.restore(selectedAttrs);
        showPopupWindow(v);
    }

    /**
     * 属性选择器
     */
    private View attrsView;
    private AttrTagSelector attrPanel;
    private Set<Integer> selectedAttrs;
    private List<String> selectedAttrNames;
    private TextView[] attrNameTexts;

    @SuppressLint("InflateParams")
    private void initAttrPopup() {
        // Each call inflates a fresh view and re-initialises the shared AttrTagSelector instance
        // with it.
        attrsView = getInflater().inflate(R.layout.more_attrs_layout, null);

        // close
        attrsView.findViewById(R.id.button_close).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAttrPopup();
                    }
                });

        // The back key closes the popup and consumes the event.
        attrsView.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissAttrPopup();
                    return true;
                }
                return false;
            }
        });

        attrPanel = AttrTagSelector.getInstance();
        attrPanel.init(attrsView);

        TextView submitText = (TextView) attrsView
                .findViewById(R.id.submit_text);
        submitText.setSelected(true);

        submitText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty choice shows a toast and leaves the popup open. The two containsAll
                // calls test set equality, so {1,0,3,2} against {0,1,2,3} counts as no change.
                // Only a real change is copied into selectedAttrs in place and rebuilds the
                // columns; either way the popup then closes.
                Set<Integer> submit = attrPanel.getSelected();
                if (submit.isEmpty()) {
                    ToastUtils.show("最少选择1项哦");
                } else {
                    if (selectedAttrs.containsAll(submit)
                            && submit.containsAll(selectedAttrs)) {
                        // no change
                        LogUtil.logInfo("debug", "noChange");
                    } else {
                        selectedAttrs.clear();
                        selectedAttrs.addAll(submit);

                        refreshSelectedAttrs();
                    }

                    dismissPopup();
                }
            }
        });

        initPopupWindow(attrsView);
    }

    private void refreshSelectedAttrs() {
        // One list object is kept and refilled; it is the list passed to the adapter when the
        // adapter is first created.
        if (selectedAttrNames == null)
            selectedAttrNames = new ArrayList<String>();
        else
            selectedAttrNames.clear();

        // Column order follows MarketBoxDetailBean.getSortList, not the order of selection, and
        // keys missing from the sort list are dropped. Example: selected indexes mapping to keys B
        // and A, with a sort list starting A, B, come out as A, B.
        Set<String> set = new HashSet<String>();
        for (Integer i : selectedAttrs)
            set.add(AttrKeys.keyOf(i));

        // 按照顺序排列
        List<String> sortList = MarketBoxDetailBean.getSortList();
        for (String s : sortList) {
            if (set.contains(s))
                selectedAttrNames.add(s);
        }

        updateAttrTexts();

        // adapter is still null before the first complete load; it is created later with
        // selectedAttrNames.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void updateAttrTexts() {
        // Only four heading slots exist, so selected names past the fourth get no heading.
        for (int i = 0; i < 4; i++) {
            if (i < selectedAttrNames.size()) {
                String key = selectedAttrNames.get(i);
                attrNameTexts[i].setText(MarketBoxDetailBean.getDetailMap()
                        .get(key));
                attrNameTexts[i].setVisibility(View.VISIBLE);
            } else {
                attrNameTexts[i].setVisibility(View.GONE);
            }
        }
    }

    private void dismissAttrPopup() {
        dismissPopup();
    }

    @Override
    protected String getRequestUrl() {
        return "/box/marketbox/detail";
    }

    @Override
    protected CacheExpire getCacheExpire() {
        // Detail replies use CacheExpire.M_1, while the calendar request in onDataLoaded uses
        // CacheExpire.D_1.
        return CacheExpire.M_1;
    }

    @Override
    protected Map<String, Object> getRequestParams() {

        // date is always sent; end_date is sent only when CalendarState gives a non-empty end
        // text.
        String startDateStr = CalendarState.getInstance().getStartDateText();
        String endDateStr = CalendarState.getInstance().getEndDateText();

        Map<String, Object> map = new HashMap<>();
        map.put("date", startDateStr);
        if (!TextUtils.isEmpty(endDateStr)) {
            map.put("end_date", endDateStr);
        }
        return map;
    }

    @Override
    protected void onDataLoaded(JSONObject json) {
        // A parse failure shows an error tip and returns, leaving the previous list and header as
        // they were.
        final MarketBoxDetailBean.Data data;
        try {
            MarketBoxDetailBean result = GsonUtil.fromJson(json.toString(),
                    MarketBoxDetailBean.class);
            data = result.data;
        } catch (Exception exception) {
            pageTip.showError("出现异常，请稍后再试");
            exception.printStackTrace();
            return;
        }

        // All view updates wait for this calendar request, so if it fails the page shows the error
        // state even though the detail reply parsed.
        HttpRequester.getInstance().requestMapExpire("/box/marketbox/calendar", new HashMap(),
                new HttpCallback() {

                    @Override
                    public void onSuccess(JSONObject json) {
                        // The reply can arrive after the fragment has left its activity; in that
                        // case nothing is touched.
                        if (getSafeActivity() == null)
                            return;

                        CalendarBean result = GsonUtil.fromJson(json.toString(),
                                CalendarBean.class);
                        String[] dates = result.data.date;
                        // The lower bound is always 1 January 2011.
                        Date minDate = new GregorianCalendar(2011, Calendar.JANUARY, 1)
                                .getTime();
                        Date maxDate;
                        if (dates == null || dates.length == 0) {
                            maxDate = new Date();
                        } else {
                            // The last element is taken as the latest date.
                            String max = dates[dates.length - 1];
                            maxDate = DateFormatUtil.parseDate(max, "yyyy-MM-dd");
                        }
                        // The upper bound is the last date in the calendar, or now when the list is
                        // null or empty; the date picker's upper bound is inclusive.
                        CalendarState.getInstance().setMinDate(minDate);
                        CalendarState.getInstance().setMaxDate(maxDate);
                        // A null list leaves CalendarState's previous dates in place.
                        if (dates != null) {
                            List<String> dateList = new ArrayList<String>();
                            Collections.addAll(dateList, dates);
                            CalendarState.getInstance().setDates(dateList);
                        }
                        
                        // Runs before refreshSelectedAttrs, which reads the sort list and detail
                        // map from the same class.
                        MarketBoxDetailBean.sortDetailMap(data.detail);
                        
                        // The first load selects indexes 0 to 3; later loads keep the user's
                        // choice.
                        if (selectedAttrs == null) {
                            // 初始化默认选中
                            selectedAttrs = new HashSet<Integer>();
                            selectedAttrs.add(0);
                            selectedAttrs.add(1);
                            selectedAttrs.add(2);
                            selectedAttrs.add(3);
                        }
                        refreshSelectedAttrs();

                        if (details == null) {
                            details = new ArrayList<Detail>();
                        } else {
                            details.clear();
                        }

                        if (data != null && data.detail != null) {
                            for (Detail d : data.detail) {
                                details.add(d);
                            }
                        }

                        // Created once; later loads reuse it and notify it after refilling
                        // details.
                        if (adapter == null) {
                            adapter = new MarketBoxAdapter(getActivity(),
                                    details, selectedAttrNames);

                            mListView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }

                        TextView mainNumText = (TextView) mHeaderView
                                .findViewById(R.id.main_num_text1);
                        TextView mainUnitText = (TextView) mHeaderView
                                .findViewById(R.id.main_num_text2);
                        // If boxNum divided by 10000, truncated to int, is at least 1, the value
                        // is divided by 10000 and given the larger unit; otherwise it is shown as
                        // is with the smaller unit. Example: 25000 gives 2.5 in the larger unit,
                        // while 3500 stays 3500 in the smaller.
                        double boxNum = data.total.boxNum;
                        if ((int) (boxNum / 10000) > 0) {// 亿单位
                            mainNumText.setText(NumberFormats.oneDecimalFormat
                                    .format(boxNum / 10000));
                            mainUnitText.setText("亿");
                        } else {
                            mainNumText.setText(NumberFormats.oneDecimalFormat
                                    .format(boxNum));
                            mainUnitText.setText("万");
                        }
                        
                        TextView mainInfoSubTextView = (TextView) mHeaderView
                                .findViewById(R.id.main_info_sub_text);
                        mainInfoSubTextView.setText(data.total.message);

                        TextView renciNumText = (TextView) mHeaderView
                                .findViewById(R.id.renci_num_text1);
                        TextView renciUnitText = (TextView) mHeaderView
                                .findViewById(R.id.renci_num_text2);
                        // The ticket count follows the same unit rule as the box figure.
                        double renci = data.total.ticketNum;
                        if ((int) (renci / 10000) > 0) {// 亿单位
                            renciNumText.setText(NumberFormats.oneDecimalFormat
                                    .format(renci / 10000));
                            renciUnitText.setText("亿");
                        } else {
                            renciNumText.setText(NumberFormats.oneDecimalFormat
                                    .format(renci));
                            renciUnitText.setText("万");
                        }

                        TextView changciNumText = (TextView) mHeaderView
                                .findViewById(R.id.changci_num_text1);
                        TextView changciUnitText = (TextView) mHeaderView
                                .findViewById(R.id.changci_num_text2);
                        // Screenings are an int, so the test uses integer division, and the shown
                        // value divides by 10000d to keep the fraction. Example: 123456 gives 12 >
                        // 0 and formats 12.3456. Under 10000, the raw integer is shown with an
                        // empty unit.
                        int changci = data.total.scheNum;
                        if ((changci / 10000) > 0) {
                            changciNumText.setText(NumberFormats.oneDecimalFormat
                                    .format(changci / 10000d));
                            changciUnitText.setText("万");
                        } else {
                            changciNumText.setText(String.valueOf(changci));
                            changciUnitText.setText("");
                        }

                        TextView priceNumText = (TextView) mHeaderView
                                .findViewById(R.id.price_num_text1);
                        TextView priceUnitText = (TextView) mHeaderView
                                .findViewById(R.id.price_num_text2);
                        // The average price is shown as its raw value with no scaling.
                        priceNumText.setText(String.valueOf(data.total.avgPrice));
                        priceUnitText.setText("元");

                        TextView predict = (TextView) mHeaderView
                                .findViewById(R.id.main_info_predict_text);

                        // The prediction line appears only for a positive predicted figure. Its
                        // prefix follows whether the start date is today, in the future or past,
                        // like the title.
                        double predictBox = data.total.predictBox;
                        if (predictBox > 0) {
                            Date date = CalendarState.getInstance()
                                    .getStartDate();
                            String preStr = null;
                            if (DateFormatUtil.isSameDay(date)) {
                                preStr = "今日预测：";
                            } else if (DateFormatUtil.isFuture(date)) {
                                preStr = "票房预测：";
                            } else {
                                preStr = "当日预测：";
                            }
                            String text = null;
                            // The unit is chosen from boxNum, not predictBox, so the prediction
                            // uses the main figure's unit. Example: boxNum 25000 with predictBox
                            // 38000 shows 3.8 in the larger unit.
                            if ((int) (boxNum / 10000) > 0) {
                                text = preStr
                                        + NumberFormats.oneDecimalFormat
                                                .format(predictBox / 10000) + "亿";
                            } else {
                                text = preStr
                                        + NumberFormats.oneDecimalFormat
                                                .format(predictBox) + "万";
                            }

                            predict.setText(text);
                            ViewUtil.show(predict);
                        } else {
                            ViewUtil.hide(predict);
                        }

                        if (predictClickListener == null) {
                            predictClickListener = new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    NavigationUtil.openWebPage(
                                            MarketFragment.this,
                                            ApiUrls.getBaseUrl() + "/predict");
                                }
                            };
                        }

                        predict.setOnClickListener(predictClickListener);

                        // Runs after the calendar bounds and dates were written to CalendarState
                        // in this callback.
                        updateNavButtons();
                        // Cleared only here, so a failure at any earlier step keeps it true for
                        // the next resume.
                        needReload = false;

                        hideLoading();
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onError(int which, String msg) {
                        // A calendar failure shows the error state, even when the detail data
                        // parsed.
                        showErrorState();
                    }
                }, CacheExpire.D_1);
    }

    @Override
    protected void onError(int which, String msg) {

    }

    private void openDatePicker() {
        // The picker page gets no arguments; onResume is where this fragment copies CalendarState
        // into the date bar.
        NavigationUtil.startPage(this, DatePickFragment.class, null);
    }

    @Override
    protected View createTopBar(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

}
