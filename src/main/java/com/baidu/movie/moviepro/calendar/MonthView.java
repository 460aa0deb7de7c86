/*
 * Lays out one calendar month as a grid: onFinishInflate builds six rows of seven DayCell views
 * once, and bind, which must come after inflation, fills them for a given month, blanking the
 * cells before day 1 and after the last day and hiding rows that are not needed. Each DayCell asks
 * the CalendarPickerView passed to bind for holiday data, selectability, today and selection
 * state, and reports taps back to it through onDayTapped. Cells are reused across binds, so clear
 * and bind each reset a cell's text, background and clickability.
 */
package com.baidu.movie.moviepro.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.movie.moviepro.R;
import com.baidu.movie.moviepro.module.boxoffice.calendar.entity.HolidayBean;

import java.util.Calendar;
import java.util.Date;

/**
 * One month of {@link CalendarPickerView}: a title ("yyyy年MM月") inside title_layout_container,
 * then 6 week rows of 7 days, Sunday first. The title view is also the tag of this view: the
 * calendar screens move it in and out of a pinned header, so it is always reached through
 * getTag().
 */
public class MonthView extends LinearLayout {

    private static final int WEEKS = 6;

    private static final int DAYS_IN_WEEK = 7;

    private TextView titleView;

    private LinearLayout[] weekRows = new LinearLayout[WEEKS];

    /**
     * Flat grid in row-major order: the cell for week w and weekday d (0 = Sunday) sits at index w
     * * 7 + d, the same index bind uses to work out its day of month.
     */
    private DayCell[] cells = new DayCell[WEEKS * DAYS_IN_WEEK];

    /**
     * Set by bind and null until the first bind, which is why DayCell.onClick checks it.
     */
    private CalendarPickerView picker;

    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates an empty month for the given list; {@link #bind} fills it.
     */
    public static MonthView create(ViewGroup parent) {
        return (MonthView) LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_month_view,
                parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.calendar_month_title);
        setTag(titleView);
        LinearLayout weeks = (LinearLayout) findViewById(R.id.calendar_month_weeks);
        // Every cell gets this fixed height; widths come from the layout weight below.
        int dayHeight = getResources().getDimensionPixelSize(R.dimen.calendar_day_height);
        for (int w = 0; w < WEEKS; w++) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            for (int d = 0; d < DAYS_IN_WEEK; d++) {
                DayCell cell = new DayCell(getContext());
                // Width 0 with weight 1 makes the seven cells split the row width equally.
                row.addView(cell.layout, new LayoutParams(0, dayHeight, 1));
                cells[w * DAYS_IN_WEEK + d] = cell;
            }
            weeks.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            weekRows[w] = row;
        }
    }

    /**
     * Shows the month that starts at monthStart (any day of it works), taking day states from the
     * picker. Week rows holding no day of the month are hidden.
     */
    void bind(Calendar monthStart, CalendarPickerView picker) {
        this.picker = picker;
        // Works on a copy because DAY_OF_MONTH is rewritten below; the copy keeps monthStart's
        // time of day, so the Dates handed to the cells carry that time too.
        Calendar cal = (Calendar) monthStart.clone();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based (January is 0), hence the + 1.
        titleView.setText(getResources().getString(R.string.calendar_month_title, year, month + 1));

        // Calendar.SUNDAY is 1, so a month starting on Sunday has no leading blanks.
        int lead = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < cells.length; i++) {
            // Example: a 31-day month starting on Wednesday has lead 3, so cells 0 to 2 are blank,
            // cell 3 is day 1, cell 33 is day 31 and cells 34 to 41 are blank.
            int dayOfMonth = i - lead + 1;
            if (dayOfMonth < 1 || dayOfMonth > daysInMonth) {
                cells[i].clear();
            } else {
                // Only the day field changes, so cal stays in the same year and month for the
                // whole loop.
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                cells[i].bind(cal.getTime(), dayOfMonth);
            }
        }
        // Ceiling of (lead + daysInMonth) / 7. Example: lead 3 with 31 days gives 40 / 7 = 5 rows;
        // a 28-day February starting on Sunday gives 34 / 7 = 4; the largest case, lead 6 with 31
        // days, gives 43 / 7 = 6, so six rows are enough for every month.
        int usedWeeks = (lead + daysInMonth + DAYS_IN_WEEK - 1) / DAYS_IN_WEEK;
        for (int w = 0; w < WEEKS; w++) {
            weekRows[w].setVisibility(w < usedWeeks ? VISIBLE : GONE);
        }
    }

    /** A day: its number and one small label line under it. */
    private class DayCell implements OnClickListener {

        final LinearLayout layout;

        final TextView numberView;

        final TextView labelView;

        /**
         * Null while the cell is blank; onClick ignores taps then.
         */
        Date date;

        DayCell(Context context) {
            Resources res = context.getResources();
            layout = new LinearLayout(context);
            layout.setOrientation(VERTICAL);
            layout.setGravity(Gravity.CENTER);
            numberView = new TextView(context);
            numberView.setGravity(Gravity.CENTER);
            numberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.text_normal_plus));
            labelView = new TextView(context);
            labelView.setGravity(Gravity.CENTER);
            labelView.setSingleLine(true);
            labelView.setEllipsize(TextUtils.TruncateAt.END);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.calendar_day_label_size));
            layout.addView(numberView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            layout.addView(labelView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // Setting the listener also makes the layout clickable; clear and bind then set
            // clickability to match the day.
            layout.setOnClickListener(this);
        }

        /** A blank cell outside the month. */
        void clear() {
            date = null;
            numberView.setText(null);
            labelView.setText(null);
            labelView.setVisibility(GONE);
            layout.setBackgroundColor(Color.TRANSPARENT);
            // Blank cells take no taps; text color is left as it was because the cell shows no
            // text.
            layout.setClickable(false);
        }

        void bind(Date day, int dayOfMonth) {
            Resources res = getResources();
            date = day;
            numberView.setText(String.valueOf(dayOfMonth));

            // Label: the day's info in SCREEN mode, otherwise the holiday name or the presale mark.
            String label = null;
            int labelColor = res.getColor(R.color.main_front);
            // With a holiday entry, SCREEN mode uses its info text whatever it holds (an empty
            // info hides the label); other modes prefer the name and fall back to the presale mark
            // only when there is no name. The label color chosen here can still be replaced below
            // when the day is disabled or selected.
            HolidayBean.Data.Year.Month.Day holiday = picker.getHolidayDay(day);
            if (holiday != null) {
                if (picker.getCalendarMode() == CalendarPickerView.CalendarMode.SCREEN) {
                    label = holiday.info;
                    labelColor = res.getColor(R.color.text_orange);
                } else if (!TextUtils.isEmpty(holiday.name)) {
                    label = holiday.name;
                } else if (holiday.isPresale) {
                    label = res.getString(R.string.calendar_presale);
                    labelColor = res.getColor(R.color.text_orange);
                }
            }
            labelView.setText(label);
            labelView.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);

            boolean selectable = picker.isSelectable(day);
            int state = picker.getDayState(day);
            // Today's number is highlighted unless one of the state checks below replaces the
            // color.
            int numberColor = res.getColor(picker.isToday(day) ? R.color.main_front : R.color.text_black);
            // Order matters: a day that cannot be selected is drawn disabled even if the picker
            // also reports it selected or in range; a selected day gets white text on the main
            // color, while a day in range only gets a tinted background.
            if (!selectable) {
                numberColor = res.getColor(R.color.calendar_day_disabled);
                labelColor = numberColor;
                layout.setBackgroundColor(Color.TRANSPARENT);
            } else if (state == CalendarPickerView.DAY_SELECTED) {
                numberColor = res.getColor(R.color.white);
                labelColor = numberColor;
                layout.setBackgroundColor(res.getColor(R.color.main_front));
            } else if (state == CalendarPickerView.DAY_IN_RANGE) {
                layout.setBackgroundColor(res.getColor(R.color.calendar_range_bg));
            } else {
                layout.setBackgroundColor(Color.TRANSPARENT);
            }
            numberView.setTextColor(numberColor);
            labelView.setTextColor(labelColor);
            // Disabled days do not respond to taps.
            layout.setClickable(selectable);
        }

        @Override
        public void onClick(View v) {
            if (date != null && picker != null) {
                picker.onDayTapped(date);
            }
        }
    }
}
