/*
 * Lets the user pick a predefined period (week, month, quarter, year or schedule entry) from two
 * linked lists and writes the choice to the shared CalendarState. onCreate reads the date type and
 * the calendar data from the arguments; initContentLayout maps the date type to a type code from 1
 * to 5, groups the entries by year into reversed lists and restores the last selection when the
 * stored type matches. Year mode hides the left list and shows one flat list. Tapping a left row
 * swaps the right list's contents in place, and tapping a right row saves the period and goes
 * back. One adapter class serves both lists and shares the fragment's lists by reference.
 */
package com.baidu.movie.moviepro.module.boxoffice.calendar;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.movie.moviepro.CalendarState;
import com.baidu.movie.moviepro.R;
import com.baidu.movie.moviepro.base.fragment.BaseFragment;
import com.baidu.movie.moviepro.module.boxoffice.calendar.entity.CalendarBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DateFragment extends BaseFragment {

    private DateType dateType;

    /**
     * Deserialized calendar data whose week, month, quarter, schedule or year arrays feed the
     * lists.
     */
    private CalendarBean.Data data;

    private CalendarBean.Data.Dates[] dateGroups;

    private CalendarBean.Data.Detail[] yearDetails;

    private DateListAdapter<String> leftAdapter;

    private DateListAdapter<CalendarBean.Data.Detail> rightAdapter;

    /**
     * Row of the chosen year group in the left list; always 0 in year mode, where there is no left
     * list.
     */
    private int groupIndex;

    /**
     * Row chosen in the right list; -1 means no row is marked.
     */
    private int detailIndex;

    /**
     * Group keys in reversed data order; backs the left adapter directly.
     */
    private List<String> groupKeys;

    /**
     * Each group key mapped to its own reversed detail list.
     */
    private Map<String, List<CalendarBean.Data.Detail>> detailMap;

    /**
     * Entries shown in the right list; the right adapter holds this same list, so it is only ever
     * cleared and refilled after the adapter exists.
     */
    private List<CalendarBean.Data.Detail> details;

    private ListView leftList;

    private ListView rightList;

    /**
     * Type codes 1 to 5 for this page; CalendarFragment uses 0 and 6, so a stored type tells which
     * page made the last selection.
     */
    private int type;

    private int whiteColor;
    private int transparentColor;
    private int mainColor;
    private int textBlackColor;

    /**
     * The fragment manager re-creates the page with this constructor; onCreate takes the values
     * back from the arguments.
     */
    public DateFragment() {
    }

    /**
     * Only the date type and data go into the arguments; the other parameters are not stored.
     */
    public DateFragment(DateType dateType, CalendarBean.Data data, Date minDate, Date maxDate) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("dateType", dateType);
        arguments.putSerializable("data", data);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.dateType = (DateType) getArguments().getSerializable("dateType");
        this.data = (CalendarBean.Data) getArguments().getSerializable("data");
    }

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    protected View createTopBar(LayoutInflater inflater, ViewGroup topBar) {
        return null;
    }

    @Override
    protected void initContentLayout(LayoutInflater inflater, ViewGroup contentContainer,
            Bundle savedInstanceState) {

        whiteColor = mResources.getColor(R.color.white);
        transparentColor = mResources.getColor(R.color.transparent);
        mainColor = mResources.getColor(R.color.main_front);
        textBlackColor = mResources.getColor(R.color.text_black);

        View view = inflater.inflate(R.layout.layout_date_page, contentContainer);
        leftList = (ListView) view.findViewById(R.id.date_list_left);
        rightList = (ListView) view.findViewById(R.id.date_list_right);
        // Year data is a flat detail array; every other type is grouped by year into dateGroups.
        switch (dateType) {
            case WEEK:
                type = 1;
                dateGroups = data.week;
                break;
            case MONTH:
                type = 2;
                dateGroups = data.month;
                break;
            case QUARTER:
                type = 3;
                dateGroups = data.quarter;
                break;
            case YEAR:
                type = 4;
                yearDetails = data.year;
                break;
            case SCHEDULE:
                type = 5;
                dateGroups = data.schedule;
                break;
        }
        groupKeys = new ArrayList<>();
        detailMap = new HashMap<>();
        details = new ArrayList<>();
        // Indices are restored only for the same kind of list; otherwise the first group is shown
        // with no row checked.
        if (CalendarState.getInstance().getType() == type) {
            groupIndex = CalendarState.getInstance().getGroupIndex();
            detailIndex = CalendarState.getInstance().getDetailIndex();
        } else {
            groupIndex = 0;
            detailIndex = -1;
        }
        if (dateType == DateType.YEAR) {
            leftList.setVisibility(View.GONE);
            // Year entries go straight into details in reversed order, and the left list is never
            // given an adapter.
            for (CalendarBean.Data.Detail detail : yearDetails) {
                details.add(detail);
            }
            Collections.reverse(details);
        } else {
            details = new ArrayList<>();
            // Later groups with the same year key overwrite earlier ones in detailMap, while
            // groupKeys keeps both entries.
            for (CalendarBean.Data.Dates dates : dateGroups) {
                groupKeys.add(dates.year);
                List<CalendarBean.Data.Detail> list = new ArrayList<>();
                Collections.addAll(list, dates.detail);
                Collections.reverse(list);
                detailMap.put(dates.year, list);
            }
            Collections.reverse(groupKeys);
            // Loads the restored group's entries; a groupIndex at or beyond the number of groups
            // leaves the right list empty.
            for (int i = 0; i < groupKeys.size(); i++) {
                if (i == groupIndex) {
                    details.clear();
                    details.addAll(detailMap.get(groupKeys.get(i)));
                }
            }
            setupAdapter(ListPos.LEFT);
        }
        setupAdapter(ListPos.RIGHT);
        leftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position, ListPos.LEFT);
            }
        });
        rightList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position, ListPos.RIGHT);
            }
        });
    }

    /**
     * Creates each list's adapter once, then scrolls the list to the current group or detail
     * index.
     */
    private void setupAdapter(ListPos listPos) {
        if (listPos == ListPos.LEFT) {
            if (leftAdapter == null) {
                leftAdapter = new DateListAdapter<String>(listPos);
                leftList.setAdapter(leftAdapter);
            }
            leftList.setSelection(groupIndex);
        } else {
            if (rightAdapter == null) {
                rightAdapter = new DateListAdapter<CalendarBean.Data.Detail>(listPos);
                rightList.setAdapter(rightAdapter);
            }
            rightList.setSelection(detailIndex);
        }
    }

    private void selectItem(int position, ListPos listPos) {
        if (listPos == ListPos.LEFT) {
            // Tapping the group already shown does nothing; otherwise the shared details list is
            // refilled and both adapters redraw so the highlight and checkmark move.
            if (groupIndex != position) {
                groupIndex = position;
                details.clear();
                details.addAll(detailMap.get(groupKeys.get(position)));
                rightList.setSelection(-1);
                rightAdapter.notifyDataSetChanged();
                leftAdapter.notifyDataSetChanged();
            }
        } else {
            // A right-row tap saves the period's begin and end text, both indices, the type and
            // the three lists, then closes the page.
            CalendarBean.Data.Detail detail = details.get(position);
            CalendarState.getInstance().setType(type);
            CalendarState.getInstance().setStartDateText(detail.begin);
            CalendarState.getInstance().setEndDateText(detail.end);
            CalendarState.getInstance().setGroupIndex(groupIndex);
            CalendarState.getInstance().setDetailIndex(position);
            CalendarState.getInstance().setGroupKeys(groupKeys);
            CalendarState.getInstance().setDetailMap(detailMap);
            CalendarState.getInstance().setDetails(details);
            onBackPressed();
        }
    }

    /**
     * Left rows show dividers on a white background when selected; right rows show a checkmark and
     * main-colour text. Any exception, such as a view without a holder, is printed and the row is
     * left as it was.
     */
    private void updateItemState(View target, boolean selected, ListPos listPos) {
        try {
            DateListAdapter.ViewHolder holder = (DateListAdapter.ViewHolder) target.getTag();
            if (listPos == ListPos.LEFT) {
                if (selected) {
                    holder.topDivider.setVisibility(View.VISIBLE);
                    holder.bottomDivider.setVisibility(View.VISIBLE);
                    target.setBackgroundColor(whiteColor);
                } else {
                    holder.topDivider.setVisibility(View.INVISIBLE);
                    holder.bottomDivider.setVisibility(View.INVISIBLE);
                    target.setBackgroundColor(transparentColor);
                }
            } else {
                if (selected) {
                    holder.checkedImage.setVisibility(View.VISIBLE);
                    holder.contentText.setTextColor(mainColor);
                    target.setBackgroundColor(transparentColor);
                } else {
                    holder.checkedImage.setVisibility(View.GONE);
                    holder.contentText.setTextColor(textBlackColor);
                    target.setBackgroundColor(whiteColor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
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
    protected void onDataLoaded(JSONObject responseData) {
    }

    @Override
    protected void onError(int errCode, String errMsg) {

    }

    private class DateListAdapter<T> extends BaseAdapter {

        private ListPos listPos;

        private List<T> items;

        public DateListAdapter(ListPos listPos) {
            this.listPos = listPos;
            if (listPos == ListPos.LEFT) {
                // Unchecked casts: T must be String for the left list and Detail for the right
                // one; items is the fragment's own list, not a copy.
                items = (List<T>) groupKeys;
            } else {
                items = (List<T>) details;
            }
        }

        @Override
        public int getCount() {
            // Null items produce an empty list.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                int layoutId;
                if (listPos == ListPos.LEFT) {
                    layoutId = R.layout.item_date_left_list;
                } else {
                    layoutId = R.layout.item_date_right_list;
                }
                convertView = mLayoutInflater.inflate(layoutId, null);
                viewHolder.contentText = (TextView) convertView.findViewById(R.id.date_content_text);
                if (listPos == ListPos.LEFT) {
                    viewHolder.topDivider = convertView.findViewById(R.id.divider_top);
                    viewHolder.bottomDivider = convertView.findViewById(R.id.divider_bottom);
                } else {
                    viewHolder.checkedImage = convertView.findViewById(R.id.date_content_checked_image);
                }
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String text;
            if (listPos == ListPos.LEFT) {
                text = groupKeys.get(position);
                if (groupIndex == position) {
                    updateItemState(convertView, true, ListPos.LEFT);
                } else {
                    updateItemState(convertView, false, ListPos.LEFT);
                }
            } else {
                CalendarBean.Data.Detail detail = details.get(position);
                String firstPart = detail.name;
                // A non-empty info is appended in brackets: name A with info B shows as A(B).
                text = !TextUtils.isEmpty(detail.info) ? new StringBuilder(firstPart).append('(').append(detail.info).append(')').toString()
                        : firstPart;
                // A row is checked only when the position, the group and the page type all match
                // the stored selection, so moving to another group clears the checkmark even at
                // the same position.
                if (detailIndex == position && groupIndex == CalendarState.getInstance().getGroupIndex() && type == CalendarState.getInstance().getType()) {
                    updateItemState(convertView, true, ListPos.RIGHT);
                } else {
                    updateItemState(convertView, false, ListPos.RIGHT);
                }
            }
            viewHolder.contentText.setText(text);
            return convertView;
        }

        class ViewHolder {
            View checkedImage;
            View topDivider;
            View bottomDivider;
            TextView contentText;

        }

    }

    /**
     * Tells the shared adapter and the helper methods which of the two lists they are handling.
     */
    enum ListPos {
        LEFT, RIGHT
    }

    /**
     * Period kinds; the WEEK to SCHEDULE order matches type codes 1 to 5.
     */
    enum DateType {
        WEEK, MONTH, QUARTER, YEAR, SCHEDULE
    }

}
