/*
 * Keeps one shared instance that carries the list data and the current date between the movie list
 * and its calendar page. Both setters ignore null, so a null value never clears what is already
 * stored.
 */
package com.baidu.movie.moviepro.module.movie.calendar;

import java.util.Date;

import org.json.JSONObject;

/**
 * 日历控件数据存储
 */
public class CalendarDataStore {
	private static final CalendarDataStore INSTANCE = new CalendarDataStore();
	private JSONObject data;
	private Date date;

	private CalendarDataStore() {
		
	}

	public final static CalendarDataStore getInstance() {
		return INSTANCE;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		if (data != null) {
			this.data = data;
		}
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		if (date != null) {
			this.date = date;
		}
	}

}
