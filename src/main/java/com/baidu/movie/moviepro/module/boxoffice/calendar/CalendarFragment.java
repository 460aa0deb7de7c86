/*
 * Shows a month calendar that picks either one day or a date range and writes the choice to the
 * shared CalendarState before going back. The selection mode, holiday data and date bounds travel
 * in the arguments bundle and are read in onCreate, where the mode becomes the type code 0 for a
 * single day or 6 for a range. initContentLayout restores the previous selection only when the
 * stored type matches. It then wires the date listener and a scroll listener that pins the first
 * visible month's title above the list. For ranges, the confirm button accepts spans from 1 to 90
 * days.
 */
package com.baidu.movie.moviepro.module.boxoffice.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.baidu.movie.moviepro.CalendarState;
import com.baidu.movie.moviepro.R;
import com.baidu.movie.moviepro.base.fragment.BaseFragment;
import com.baidu.movie.moviepro.calendar.CalendarPickerView;
import com.baidu.movie.moviepro.calendar.MonthView;
import com.baidu.movie.moviepro.module.boxoffice.calendar.entity.HolidayBean;
import com.baidu.movie.moviepro.util.DensityUtil;
import com.baidu.movie.moviepro.util.ToastUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CalendarFragment extends BaseFragment {

    /**
     * Decides between single-day and range picking and is passed straight to the calendar view.
     */
    private CalendarPickerView.SelectionMode selectionMode;

    private CalendarPickerView calendarView;

    private HolidayBean.Data holidayData;

    private Date minDate;

    private Date maxDate;

    /**
     * 0 for single selection, 6 for any other mode; compared with CalendarState's type to decide
     * whether its stored dates belong to this picker.
     */
    private int type;

    /**
     * Range in progress: set by the date listener and checked by the confirm button.
     */
    private Date startDate;

    private Date endDate;

    /**
     * Pixel height below which the first month's bottom edge starts pushing the pinned title
     * upward.
     */
    private int topPadding;

    /**
     * Holds the pinned month title; it should have one child after each scroll pass.
     */
    private ViewGroup topContainer;

    /**
     * The fragment manager re-creates the page with this constructor; onCreate takes the values
     * back from the arguments.
     */
    public CalendarFragment() {
    }

    /**
     * Values are stored as arguments rather than fields so they survive re-creation through the
     * no-argument constructor.
     */
    public CalendarFragment(CalendarPickerView.SelectionMode selectionMode,
            HolidayBean.Data holidayData, Date minDate, Date maxDate) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("selectionMode", selectionMode);
        arguments.putSerializable("holidayData", holidayData);
        arguments.putSerializable("minDate", minDate);
        arguments.putSerializable("maxDate", maxDate);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        this.holidayData = (HolidayBean.Data) arguments.getSerializable("holidayData");
        this.minDate = (Date) arguments.getSerializable("minDate");
        this.maxDate = (Date) arguments.getSerializable("maxDate");
        this.selectionMode = (CalendarPickerView.SelectionMode) arguments.getSerializable("selectionMode");
        // Any mode other than SINGLE is treated as a range with type code 6.
        if (this.selectionMode == CalendarPickerView.SelectionMode.SINGLE) {
            type = 0;
        } else {
            type = 6;
        }
    }

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    protected void initTopBarBelow(LayoutInflater inflater, ViewGroup container) {
        inflater.inflate(R.layout.layout_top_week_title, container);
        inflater.inflate(R.layout.divider_eaeaea, container);
        // 30dp threshold, converted to pixels for the current screen density.
        topPadding = DensityUtil.dpToPx(getActivity(), 30);
    }

    @Override
    protected void initContentLayout(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View calendarLayout = inflater.inflate(R.layout.layout_calendar, container);
        topContainer = (ViewGroup) calendarLayout.findViewById(R.id.calendar_top_container);
        calendarView = (CalendarPickerView) calendarLayout.findViewById(R.id.calendar_view);
        // Single mode needs no confirm bar because a tap selects and returns at once; range mode
        // keeps the bar and adds 50dp of bottom padding to the calendar.
        if (type == 0) {
            calendarLayout.findViewById(R.id.calendar_confirm_layout).setVisibility(View.GONE);
        } else {
            calendarView.setPadding(0, 0, 0, DensityUtil.dpToPx(getActivity(), 50));
            calendarLayout.findViewById(R.id.calendar_confirm_layout).setSelected(true);
            calendarLayout.findViewById(R.id.calendar_submit_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (startDate != null && endDate != null) {
                        // Whole days by integer division of the millisecond gap: start the 1st and
                        // end the 31st of one month gives 30, which passes; a start equal to the
                        // end gives 0 and is rejected like spans over 90.
                        long days = (endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24);
                        if (days > 0 && days <= 90) {
                            CalendarState.getInstance().setStartDate(startDate);
                            CalendarState.getInstance().setEndDate(endDate);
                            CalendarState.getInstance().setType(6);
                            onBackPressed();
                        } else {
                            ToastUtils.show("最多选择90天哦");
                        }
                    } else {
                        ToastUtils.show("请选择时间段");
                    }
                }
            });
        }
        // Stored dates are reused only when they were saved by the same kind of picker; otherwise
        // the selection starts at today.
        if (CalendarState.getInstance().getType() == type) {
            startDate = CalendarState.getInstance().getStartDate();
        } else {
            startDate = new Date();
        }
        if (type == 0) {
            calendarView.init(minDate, maxDate, holidayData)
                    .withSelectionMode(selectionMode)
                    .withSelectedDate(startDate);
        } else {
            // A matching stored range restores both ends as the initial selection.
            if (CalendarState.getInstance().getType() == type) {
                endDate = CalendarState.getInstance().getEndDate();
                List<Date> list = new ArrayList<>();
                list.add(startDate);
                list.add(endDate);
                calendarView.init(minDate, maxDate, holidayData)
                        .withSelectionMode(selectionMode)
                        .withSelectedDates(list);
            } else {
                calendarView.init(minDate, maxDate, holidayData)
                        .withSelectionMode(selectionMode)
                        .withSelectedDate(startDate);
            }
        }
        calendarView.setOnDateSelectedListener(new CalendarPickerView.DateSelectionListener() {
            @Override
            public void onDateUnselected(Date date) {
                // Any unselection clears the whole range, so the confirm button asks for a range
                // again.
                startDate = null;
                endDate = null;
            }

            @Override
            public void onDateSelected(Date date) {
                // Single mode saves the day with no end date and type 0, then closes the page
                // right away.
                if (type == 0) {
                    CalendarState.getInstance().setStartDate(date);
                    CalendarState.getInstance().setEndDate(null);
                    CalendarState.getInstance().setType(0);
                    onBackPressed();
                } else {
                    List<Date> list = calendarView.getSelectedDates();
                    // A range counts only once at least two dates are selected; the first and last
                    // entries become start and end.
                    if (list != null && list.size() > 1) {
                        startDate = list.get(0);
                        endDate = list.get(list.size() - 1);
                    }
                }
            }
        });
        calendarView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Keep the month title of the first visible month pinned in the top container
                for (int i = 0; i < view.getChildCount(); i++) {
                    // Each month row keeps its title view in its tag; the title is moved between
                    // the row's own title container and the pinned container.
                    MonthView monthView = (MonthView) view.getChildAt(i);
                    View top = (View) monthView.getTag();
                    LinearLayout linearLayout = (LinearLayout) monthView.findViewById(R.id.title_layout_container);
                    ViewParent parent = top.getParent();
                    if (i == 0) {
                        if (parent != topContainer) {
                            if (parent != null) {
                                ((LinearLayout) parent).removeView(top);
                            }
                            topContainer.addView(top);
                        }
                        // Bottom edge of the first visible month relative to the list. Example:
                        // with topPadding 90 px and the bottom at 60, the pinned title scrolls up
                        // by 30, sliding out as the next month arrives.
                        int height = monthView.getHeight();
                        int y = height + monthView.getTop();
                        if (y < topPadding) {
                            topContainer.scrollTo(0, topPadding - y);
                        } else if (topContainer.getScrollY() != 0) {
                            topContainer.scrollTo(0, 0);
                        }
                    } else {
                        if (parent != linearLayout) {
                            if (parent != null) {
                                ((LinearLayout) parent).removeView(top);
                            }
                            linearLayout.addView(top);
                        }
                    }
                    // addView appends, so an older title left at index 0 is dropped and only the
                    // newest pinned title remains.
                    if (topContainer.getChildCount() > 1) {
                        topContainer.removeViewAt(0);
                    }
                }
            }
        });
    }

    @Override
    protected View createTopBar(LayoutInflater inflater, ViewGroup topBar) {
        return null;
    }

    @Override
    protected String getRequestUrl() {
        // The calendar makes no request of its own; the request hooks return nothing and the
        // callbacks do nothing.
        return null;
    }

    @Override
    protected Map<String, Object> getRequestParams() {
        return null;
    }

    @Override
    protected void onDataLoaded(JSONObject responseData) {
    }

    @Override
    protected void onError(int errCode, String errMsg) {
    }

}
