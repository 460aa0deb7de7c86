package com.baidu.movie.moviepro.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.baidu.movie.moviepro.module.boxoffice.calendar.entity.HolidayBean;
import com.baidu.movie.moviepro.util.DateFormatUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A vertical list of months ({@link MonthView}) from a min to a max date. Days in that span can be
 * picked, one at a time or as a range; days carry a label from the holiday tree.
 */
public class CalendarPickerView extends ListView {

    public enum SelectionMode {
        SINGLE, RANGE
    }

    /** DEFAULT labels days with the holiday name or the presale mark; SCREEN with Day.info. */
    public enum CalendarMode {
        DEFAULT, SCREEN
    }

    public interface DateSelectionListener {
        void onDateSelected(Date date);

        void onDateUnselected(Date date);
    }

    static final int DAY_NORMAL = 0;

    static final int DAY_SELECTED = 1;

    static final int DAY_IN_RANGE = 2;

    private final MonthAdapter adapter = new MonthAdapter();

    /** First day of each shown month. */
    private final List<Calendar> months = new ArrayList<Calendar>();

    private Date minDate;

    private Date maxDate;

    private HolidayBean.Data holidays;

    private CalendarMode calendarMode = CalendarMode.DEFAULT;

    private SelectionMode selectionMode = SelectionMode.SINGLE;

    /** The selected day, or the start of the range; null when nothing is selected. */
    private Date rangeStart;

    /** The last day of a complete range; null while at most one day is selected. */
    private Date rangeEnd;

    private DateSelectionListener listener;

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        setDividerHeight(0);
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        setCacheColorHint(Color.TRANSPARENT);
        setVerticalScrollBarEnabled(false);
    }

    public FluentInitializer init(Date minDate, Date maxDate, HolidayBean.Data holidays) {
        return init(minDate, maxDate, holidays, CalendarMode.DEFAULT);
    }

    /**
     * Shows every month from minDate's to maxDate's and clears the selection. A null minDate means
     * today; a null maxDate or one before minDate means minDate.
     */
    public FluentInitializer init(Date minDate, Date maxDate, HolidayBean.Data holidays,
            CalendarMode calendarMode) {
        this.minDate = DateFormatUtil.startOfDay(minDate == null ? new Date() : minDate);
        this.maxDate = maxDate == null ? this.minDate : DateFormatUtil.startOfDay(maxDate);
        if (this.maxDate.before(this.minDate)) {
            this.maxDate = this.minDate;
        }
        this.holidays = holidays;
        this.calendarMode = calendarMode == null ? CalendarMode.DEFAULT : calendarMode;
        rangeStart = null;
        rangeEnd = null;

        months.clear();
        Calendar month = Calendar.getInstance();
        month.setTime(this.minDate);
        month.set(Calendar.DAY_OF_MONTH, 1);
        Calendar last = Calendar.getInstance();
        last.setTime(this.maxDate);
        last.set(Calendar.DAY_OF_MONTH, 1);
        while (!month.after(last)) {
            months.add((Calendar) month.clone());
            month.add(Calendar.MONTH, 1);
        }
        if (getAdapter() != adapter) {
            setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        return new FluentInitializer();
    }

    public void setOnDateSelectedListener(DateSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * The selected days in ascending order; in RANGE mode every day from the first to the last,
     * inclusive. Empty when nothing is selected.
     */
    public List<Date> getSelectedDates() {
        List<Date> dates = new ArrayList<Date>();
        if (rangeStart == null) {
            return dates;
        }
        if (rangeEnd == null) {
            dates.add(rangeStart);
            return dates;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(rangeStart);
        while (!cal.getTime().after(rangeEnd)) {
            dates.add(cal.getTime());
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return dates;
    }

    /** Chained setup returned by init. */
    public class FluentInitializer {

        public FluentInitializer withSelectionMode(SelectionMode mode) {
            selectionMode = mode == null ? SelectionMode.SINGLE : mode;
            if (selectionMode == SelectionMode.SINGLE) {
                rangeEnd = null;
            }
            adapter.notifyDataSetChanged();
            return this;
        }

        /** Selects the day and scrolls its month into view; null or a day out of span is ignored. */
        public FluentInitializer withSelectedDate(Date date) {
            if (date != null && isSelectable(date)) {
                rangeStart = DateFormatUtil.startOfDay(date);
                rangeEnd = null;
                adapter.notifyDataSetChanged();
                scrollToDate(rangeStart);
            }
            return this;
        }

        /**
         * RANGE: selects from the earliest to the latest of the dates; SINGLE: the earliest. Null
         * entries and days out of span are ignored.
         */
        public FluentInitializer withSelectedDates(List<Date> dates) {
            if (dates == null) {
                return this;
            }
            Date first = null;
            Date last = null;
            for (Date date : dates) {
                if (date == null || !isSelectable(date)) {
                    continue;
                }
                Date day = DateFormatUtil.startOfDay(date);
                if (first == null || day.before(first)) {
                    first = day;
                }
                if (last == null || day.after(last)) {
                    last = day;
                }
            }
            if (first != null) {
                rangeStart = first;
                rangeEnd = selectionMode == SelectionMode.RANGE && last.after(first) ? last : null;
                adapter.notifyDataSetChanged();
                scrollToDate(first);
            }
            return this;
        }
    }

    // ---- used by MonthView ----

    CalendarMode getCalendarMode() {
        return calendarMode;
    }

    boolean isSelectable(Date date) {
        Date day = DateFormatUtil.startOfDay(date);
        return minDate != null && !day.before(minDate) && !day.after(maxDate);
    }

    boolean isToday(Date date) {
        return DateFormatUtil.startOfDay(date).equals(DateFormatUtil.startOfDay(new Date()));
    }

    /** DAY_SELECTED for the single day or a range end, DAY_IN_RANGE between the ends. */
    int getDayState(Date date) {
        if (rangeStart == null) {
            return DAY_NORMAL;
        }
        Date day = DateFormatUtil.startOfDay(date);
        if (day.equals(rangeStart) || (rangeEnd != null && day.equals(rangeEnd))) {
            return DAY_SELECTED;
        }
        if (rangeEnd != null && day.after(rangeStart) && day.before(rangeEnd)) {
            return DAY_IN_RANGE;
        }
        return DAY_NORMAL;
    }

    /** holidays.years["yyyy"].months["yyyy-MM"].days["yyyy-MM-dd"], null where any level is missing. */
    HolidayBean.Data.Year.Month.Day getHolidayDay(Date date) {
        if (holidays == null || holidays.years == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        String yearKey = String.format(Locale.US, "%04d", cal.get(Calendar.YEAR));
        String monthKey = yearKey + String.format(Locale.US, "-%02d", cal.get(Calendar.MONTH) + 1);
        String dayKey = monthKey + String.format(Locale.US, "-%02d", cal.get(Calendar.DAY_OF_MONTH));
        HolidayBean.Data.Year year = holidays.years.get(yearKey);
        if (year == null || year.months == null) {
            return null;
        }
        HolidayBean.Data.Year.Month month = year.months.get(monthKey);
        if (month == null || month.days == null) {
            return null;
        }
        return month.days.get(dayKey);
    }

    /** Applies the selection rules of the current mode to a tapped day. */
    void onDayTapped(Date date) {
        if (!isSelectable(date)) {
            return;
        }
        Date day = DateFormatUtil.startOfDay(date);
        Date unselected = null;
        boolean selected = true;
        if (selectionMode == SelectionMode.SINGLE) {
            rangeStart = day;
            rangeEnd = null;
        } else if (rangeStart == null || rangeEnd != null) {
            // Nothing or a complete range selected: start over from the tapped day.
            unselected = rangeStart;
            rangeStart = day;
            rangeEnd = null;
        } else if (day.after(rangeStart)) {
            rangeEnd = day;
        } else if (day.equals(rangeStart)) {
            unselected = rangeStart;
            rangeStart = null;
            selected = false;
        } else {
            rangeStart = day;
        }
        adapter.notifyDataSetChanged();
        if (listener != null) {
            if (unselected != null) {
                listener.onDateUnselected(unselected);
            }
            if (selected) {
                listener.onDateSelected(day);
            }
        }
    }

    private void scrollToDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        for (int i = 0; i < months.size(); i++) {
            Calendar month = months.get(i);
            if (month.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                    && month.get(Calendar.MONTH) == cal.get(Calendar.MONTH)) {
                setSelection(i);
                return;
            }
        }
    }

    private class MonthAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return months.size();
        }

        @Override
        public Object getItem(int position) {
            return months.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MonthView monthView = convertView instanceof MonthView ? (MonthView) convertView
                    : MonthView.create(parent);
            monthView.bind(months.get(position), CalendarPickerView.this);
            return monthView;
        }
    }
}
