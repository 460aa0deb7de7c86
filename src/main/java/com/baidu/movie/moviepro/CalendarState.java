/*
 * Holds the box-office calendar's current period as one shared state: a period type, start and end
 * dates, and, for grouped types, a position in per-group detail lists. Types 0 and 6 step by day,
 * using dates to hop between listed days once the start is no longer past. The other types walk
 * detailMap's lists, keyed by groupKeys, through groupIndex and detailIndex. Callers must supply
 * groupKeys, details and detailMap before navigating or building a title for grouped types, since
 * those paths read them without null checks. moveNext and movePrevious check hasNext or
 * hasPrevious before changing anything.
 */
package com.baidu.movie.moviepro;

import com.baidu.movie.moviepro.module.boxoffice.calendar.entity.CalendarBean.Data.Detail;
import com.baidu.movie.moviepro.util.DateFormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CalendarState {

    private static final CalendarState INSTANCE = new CalendarState();
    
    /**
     * Index into typeNames: 0 daily, 1 weekly, 2 monthly, 3 quarterly, 4 yearly, 5 release season,
     * 6 custom.
     */
    private int type;

    private List<String> typeNames;

    // 最小日期以及最大日期
    private Date minDate = new Date();

    private Date maxDate = new Date();

    // 当前的开始与结束日期
    private Date startDate = new Date();

    /**
     * Unlike startDate this starts as null, so getEndDateText returns null until an end date is
     * set.
     */
    private Date endDate;

    // 当前的分组和详情位置

    private int groupIndex;

    /**
     * Position within details; a higher index holds an earlier period.
     */
    private int detailIndex;

    // 分组的key
    private List<String> groupKeys;
    
    /**
     * Day strings that move and hasNext search with getStartDateText's output, so entries must
     * match that format.
     */
    private List<String> dates;

    // 当前显示的详情
    private List<Detail> details;

    // 分组的详情
    private Map<String, List<Detail>> detailMap;

    // 标题
    private String title;

    /**
     * Starts on today's date with type 0 and today's title.
     */
    private CalendarState() {
        Date startDate = new Date();
        setStartDate(startDate);

        this.title = DateFormatUtil.formatDate(startDate, "yyyy年MM月dd日");
        this.type = 0;

        // 初始化日期分类
        typeNames = new ArrayList<String>();
        typeNames.add("日票房");
        typeNames.add("周票房");
        typeNames.add("月票房");
        typeNames.add("季票房");
        typeNames.add("年票房");
        typeNames.add("档期票房");
        typeNames.add("自定义");
    }

    public static final CalendarState getInstance() {
        return INSTANCE;
    }
    
    public List<String> getTypeNames(){
    	return typeNames;
    }
    
    public String getStartDateText() {
        Date d = getStartDate();
        return d == null ? null : DateFormatUtil.formatDate(d);
    }

    /**
     * Text that parseDate cannot read leaves startDate unchanged instead of clearing it.
     */
    public void setStartDateText(String startDateText) {
        Date d = DateFormatUtil.parseDate(startDateText, "yyyy-MM-dd");
        if (d != null) {
            setStartDate(d);
        }
    }

    public String getEndDateText() {
        Date d = getEndDate();
        return d == null ? null : DateFormatUtil.formatDate(d);
    }

    public void setEndDateText(String endDateText) {
        Date d = DateFormatUtil.parseDate(endDateText, "yyyy-MM-dd");
        if (d != null) {
            setEndDate(d);
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns null for any type outside 0–6.
     */
    public String getTypeName() {
        String s = null;
        if (type < typeNames.size() && type >= 0) {
            s = typeNames.get(type);
        }
        return s;
    }

    /**
     * Monthly, quarterly and season titles put the year of the selected detail's begin date before
     * its name. Yearly titles use the name alone. Weekly, custom and any other type show a
     * start–end month-day range, which reads endDate.
     */
    public String buildTitle() {
        switch (getType()) {
        case 0:
            title = DateFormatUtil.formatDate(startDate, "yyyy年MM月dd日");
            break;
        case 2:
        case 3:
        case 5:
            Detail d = details.get(detailIndex);
            Date beginDate = DateFormatUtil.parseDate(d.begin, "yyyy-MM-dd");
            title = DateFormatUtil.formatDate(beginDate, "yyyy年") + d.name;
            break;
        case 4:
            title = details.get(detailIndex).name;
            break;
        default:
            title = DateFormatUtil.formatDate(startDate, "MM月dd日") + "-"
                    + DateFormatUtil.formatDate(endDate, "MM月dd日");
            break;
        }
        return title;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public int getDetailIndex() {
        return detailIndex;
    }

    public void setDetailIndex(int detailIndex) {
        this.detailIndex = detailIndex;
    }

    public void setGroupKeys(List<String> groupKeys) {
        this.groupKeys = groupKeys;
    }

    public void setDetails(List<Detail> details) {
        this.details = details;
    }

    public void setDetailMap(Map<String, List<Detail>> detailMap) {
        this.detailMap = detailMap;
    }

    /**
     * For day types a past start date can always advance. Otherwise a later listed day is needed:
     * with three dates and the start at index 2, 2 >= 2 blocks the move. For grouped types only
     * detailIndex 0 is a boundary, and group 0 holds the newest period.
     */
    public boolean hasNext() {
            // 日期类型
        boolean next = true;
        int type = getType();
        if (type == 0 || type == 6) {
            if (!DateFormatUtil.isPast(startDate)) {
                if (dates == null || dates.isEmpty()) {
                    next = false;
                } else {
                    // 检查当前日期的位置
                    int index = dates.indexOf(getStartDateText());
                    if (index >= dates.size() - 1) {
                        next = false;
                    }
                }
            }
        } 
        // 当前分组的第一个详情
        else if (detailIndex == 0) {
            if (groupKeys.isEmpty() || detailMap.isEmpty() || groupIndex == 0) {
                next = false;
            }
        }
        return next;
    }

    /**
     * Day types stop once startDate is not after minDate. Grouped types stop at the last detail of
     * the last group.
     */
    public boolean hasPrevious() {
            // 日期类型
        boolean previous = true;
        int type = getType();
        if (type == 0|| type == 6) {
            // 如果开始的日期不在最小日期之后，则不再有
            if (!startDate.after(minDate)) {
                previous = false;
            }
        } 
        // 当前分组的最后一个详情
        else if (detailIndex == details.size() - 1) {

            if (groupKeys.isEmpty() || detailMap.isEmpty()
                    || groupIndex >= groupKeys.size() - 1) {
                previous = false;
            }
        }
        return previous;
    }
    
    public boolean moveNext(){
    	return move(true);
    }
    
    public boolean movePrevious(){
    	return move(false);
    }

    /**
     * A step forward in time is gated by hasNext, a step back by hasPrevious.
     */
    private boolean move(boolean forward) {
        boolean moved = true;

        if(forward) {
        	if (!hasNext()) {
                moved = false;
        	}
        } else {
        	if (!hasPrevious()) {
                moved = false;
            }
        }

        if(moved){
            switch (getType()) {
            case 0:
            case 6:
                if(forward) {
                	// A past start advances one calendar day; otherwise it jumps to the next
                	// listed day.
                	if(DateFormatUtil.isPast(startDate)) {
        				startDate = DateFormatUtil.addDays(startDate, 1);
        			} else {
        				int index = dates.indexOf(getStartDateText())+1;
        				setStartDateText(dates.get(index));
        			}
                } else {
                	// Stepping back from the first listed day lands on the current time, from
                	// which day-by-day stepping resumes.
                	if(DateFormatUtil.isFuture(startDate)) {
            			int index = dates.indexOf(getStartDateText());
            			if(index == 0){
            				startDate=new Date();
            			} else {
            				setStartDateText(dates.get(index-1));
            			}
            		} else {
            			startDate = DateFormatUtil.addDays(startDate, -1);
            		}
                }
            	break;
            default:
            	if(forward) {
            		// Later periods sit at lower indices, so moving forward decrements
            		// detailIndex.
            		if(detailIndex > 0) {
                		detailIndex--;
                		applyDetailRange();
                	} else {
                		// Groups and details run newest first, so a later period lies in the
                		// previous group, at its last detail.
                		groupIndex--;
                		details = detailMap.get(groupKeys.get(groupIndex));
                		detailIndex = details.size()-1;
                		applyDetailRange();
                	}
            	} else {
            		if (detailIndex < details.size() - 1) {
                		detailIndex++;
                		applyDetailRange();
            		} else {
                		// An earlier period lies in the next group, at its first detail.
                		groupIndex++;
                		details = detailMap.get(groupKeys.get(groupIndex));
                		detailIndex = 0;
                		applyDetailRange();
                	}
            	}
            	break;
            }
        }
        return moved;
    }

    /**
     * Copies the selected detail's begin and end into the dates; an unparseable bound keeps its
     * old value.
     */
    private void applyDetailRange() {
    	Detail d = details.get(detailIndex);
		setStartDateText(d.begin);
		setEndDateText(d.end);
    }
    
    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }
    
    public void setDates(List<String> dates) {
        this.dates = dates;
    }
    
}
