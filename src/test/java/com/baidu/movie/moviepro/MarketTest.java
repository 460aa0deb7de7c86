/*
 * Exercises the market page of the home screen against the test server that AppTestBase exposes.
 * Expected values come from fetching the same JSON endpoints directly with json. The UI tests
 * cover load failure and retry, header figures, row taps that open pages through a "url" extra,
 * pull-to-refresh and day stepping. They also cover the columns popup's limits, the date picker's
 * tabs and ranges, and the once-a-minute refresh. Further tests call CalendarState,
 * MarketBoxDetailBean and MarketBoxAdapter directly. The fields home, root and picker are set by
 * start and openPicker. The CalendarState singleton, the "moviepro.baseUrl" property and touch
 * mode outlive a test, so restore resets them afterwards.
 */
package com.baidu.movie.moviepro;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.baidu.movie.moviepro.base.activity.LoaderActivity;
import com.baidu.movie.moviepro.calendar.CalendarPickerView;
import com.baidu.movie.moviepro.module.boxoffice.calendar.entity.CalendarBean;
import com.baidu.movie.moviepro.module.boxoffice.entity.MarketBoxDetailBean;
import com.baidu.movie.moviepro.util.DateFormatUtil;
import com.baidu.movie.moviepro.util.GsonUtil;
import com.baidu.movie.moviepro.util.NumberFormats;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The market page, its columns popup, its date picker, and the rules they rest on. */
@Config(qualifiers = "w400dp-h1600dp")
public class MarketTest extends AppTestBase {

    /**
     * Controller of the launched home screen; start sets it and openPicker, back and the lifecycle
     * steps in the tests drive it.
     */
    private ActivityController<LoaderActivity> home;
    private View root;
    /**
     * The picker activity launched by openPicker; back checks that it finished itself.
     */
    private Activity picker;

    /**
     * Runs after each test and also mid-test to bring the server back. It points the app at the
     * test server again, puts CalendarState back on today and leaves touch mode, which the
     * date-picker test turns on.
     */
    @After
    public void restore() {
        System.setProperty("moviepro.baseUrl", server.getBaseUrl());
        today();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    @Test
    public void marketShowsTheDayStepsRefreshesAndOpensPages() throws Exception {
        // Expected data is read straight from the server before the page loads, keyed by today's
        // date.
        JSONObject day = json("/box/marketbox/detail?date=" + DateFormatUtil.formatDate(new Date()));
        JSONArray rows = day.getJSONArray("detail");
        JSONArray presale = json("/box/marketbox/calendar").getJSONArray("date");
        // Port 1 on loopback refuses connections, so the first load fails and the error tip shows.
        System.setProperty("moviepro.baseUrl", "http://127.0.0.1:1");
        start(false);
        until("error tip", () -> findText(root, "网络不给力") != null);
        // no columns to choose before the first load
        click(root.findViewById(R.id.info_more_text));
        assertNull(latestPopup());
        restore();
        // Tapping the error tip retries the load, now against the real server.
        click(root.findViewById(R.id.base_fragment_tip));
        until("rows", () -> findText(root, rows.optJSONObject(0).optString("movieName")) != null);

        assertEquals("今日大盘", text(R.id.info_title_text));
        assertEquals("(" + DateFormatUtil.formatDate(new Date(), "EEE") + ")", text(R.id.info_date_text));
        JSONObject total = day.getJSONObject("total");
        // The day's total is split over two views, number and unit; the server's boxNum is in 万,
        // formatted to one decimal.
        assertEquals(NumberFormats.oneDecimalFormat.format(total.getDouble("boxNum")) + "万",
                text(R.id.main_num_text1) + text(R.id.main_num_text2));
        assertEquals(total.getString("message"), text(R.id.main_info_sub_text));
        assertTrue(text(R.id.main_info_predict_text).startsWith("今日预测："));
        assertEquals(asList("实时票房", "票房占比", "排片占比", "上座率"), columns());
        for (int i = 0; i < rows.length(); i++) {
            assertNotNull(findText(root, rows.getJSONObject(i).getString("movieName")));
        }

        click(root.findViewById(R.id.main_info_predict_text));
        // nextUrl reads the "url" extra of the activity the tap started.
        assertEquals(server.getBaseUrl() + "/predict", nextUrl());
        ListView list = (ListView) root.findViewById(android.R.id.list);
        // ListView positions count the header views, so the first movie row is at position
        // getHeaderViewsCount().
        int first = list.getHeaderViewsCount();
        list.performItemClick(row(0), first, first);
        assertEquals(server.getBaseUrl() + "/detail/movie?movieId=" + rows.getJSONObject(0).getString("movieId"),
                nextUrl());

        // pulled down with the finger: the list reloads and the pull ends
        PullToRefreshBase<?> pull = (PullToRefreshBase<?>) root.findViewById(R.id.pull_to_refresh_view);
        TextView message = (TextView) root.findViewById(R.id.main_info_sub_text);
        // Blanking the message lets the wait below tell a finished reload from the old text.
        message.setText("");
        // Down at y=100, moves every 50px, up at y=900: an 800px downward drag, far enough to
        // start a refresh.
        for (int y = 100; y <= 900; y += 50) {
            long t = SystemClock.uptimeMillis();
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 100 ? MotionEvent.ACTION_DOWN
                    : y == 900 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        assertTrue(pull.isRefreshing());
        until("pull done", () -> !pull.isRefreshing() && message.length() > 0);

        // One step back from today gives the past-day title, the full date and no prediction line.
        click(root.findViewById(R.id.date_prev_text));
        until("yesterday", () -> "当日大盘".equals(text(R.id.info_title_text)));
        assertEquals(DateFormatUtil.formatDate(DateFormatUtil.addDays(new Date(), -1), "yyyy年MM月dd日"),
                text(R.id.date_info_text_right));
        until("past day", () -> root.findViewById(R.id.main_info_predict_text).getVisibility() == View.GONE);
        // The first tap returns to today. Then one tap per presale date walks to the last presale
        // day, where next is disabled.
        click(root.findViewById(R.id.date_next_text));
        for (int i = 0; i < presale.length(); i++) {
            click(root.findViewById(R.id.date_next_text));
        }
        assertEquals("预售大盘", text(R.id.info_title_text));
        String last = presale.getString(presale.length() - 1);
        // Turns the server's "yyyy-MM-dd" into the shown form: characters 0-3 are the year, 5-6
        // the month and 8 onward the day.
        assertEquals(last.substring(0, 4) + "年" + last.substring(5, 7) + "月" + last.substring(8) + "日",
                text(R.id.date_info_text_right));
        assertFalse(root.findViewById(R.id.date_next_text).isEnabled());
        assertTrue(root.findViewById(R.id.date_prev_text).isEnabled());
        until("presale day", () -> text(R.id.main_info_sub_text).startsWith("预售"));
    }

    @Test
    public void columnsPopupChoosesOneToFourInSortOrder() throws Exception {
        // Attributes of the first movie; their keys are column ids and each holds an attrName and
        // attrValue.
        JSONObject attrs = json("/box/marketbox/detail?date=" + DateFormatUtil.formatDate(new Date()))
                .getJSONArray("detail").getJSONObject(0).getJSONObject("attribute");
        start(true);
        View popup = openColumns();
        List<String> names = new ArrayList<>();
        // The popup lists the names of ids 3 to 12 in id order, after its first text.
        for (int i = 3; i <= 12; i++) {
            names.add(attrs.getJSONObject("" + i).getString("attrName"));
        }
        assertEquals(names, texts(popup).subList(1, 11));
        // Four columns are chosen by default, so a fifth is refused with a toast and stays
        // unselected.
        click(findText(popup, "排座占比"));
        assertEquals("最多选择4项哦", ShadowToast.getTextOfLatestToast());
        // Clicking the four defaults deselects them and 排座占比 becomes the only choice; the next
        // click leaves none.
        for (String name : asList("实时票房", "票房占比", "排片占比", "上座率", "排座占比")) {
            click(findText(popup, name));
        }
        click(findText(popup, "排座占比"));
        // Submitting with nothing chosen is refused and the popup stays open.
        click(popup.findViewById(R.id.submit_text));
        assertEquals("最少选择1项哦", ShadowToast.getTextOfLatestToast());
        assertTrue(latestPopup().isShowing());
        // Clicked in this order, but the header below shows them in the page's sort order.
        for (String name : asList("平均票价", "场次", "上座率")) {
            click(findText(popup, name));
        }
        click(popup.findViewById(R.id.submit_text));
        assertFalse(latestPopup().isShowing());
        assertEquals(asList("场次", "平均票价", "上座率"), columns());
        View row = row(0);
        TextView price = (TextView) row.findViewById(R.id.attr_text_2);
        // The second cell shows attribute 12 as a whole number, matching the 平均票价 column.
        assertEquals("" + attrs.getJSONObject("12").getInt("attrValue"), price.getText().toString());
        // With three columns the fourth cell's layout is gone while the third's round view stays
        // visible.
        assertEquals(View.VISIBLE, row.findViewById(R.id.attr_round_3).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.attr_layout_4).getVisibility());

        popup = openColumns();
        // Reopening shows the saved choice, not the defaults.
        assertTrue(findText(popup, "场次").isSelected() && !findText(popup, "实时票房").isSelected());
        click(findText(popup, "人次"));
        // Closing with the close button discards the 人次 change, as the final column check
        // confirms.
        click(popup.findViewById(R.id.button_close));
        assertFalse(latestPopup().isShowing());
        View decor = openColumns().getRootView();
        // Back while the popup shows closes only the popup; the activity must not finish.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(latestPopup().isShowing());
        assertFalse(home.get().isFinishing());
        assertEquals(asList("场次", "平均票价", "上座率"), columns());
    }

    @Test
    public void datePickerLoadsTheChosenRange() throws Exception {
        // a user's finger on the screen keeps it in touch mode
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        JSONArray dates = json("/box/marketbox/calendar").getJSONArray("date");
        // The first calendar date is the presale day, and after is the day following the last date
        // with data.
        Date presale = DateFormatUtil.parseDate(dates.getString(0), "yyyy-MM-dd");
        Date after = DateFormatUtil.addDays(DateFormatUtil.parseDate(dates.getString(dates.length() - 1),
                "yyyy-MM-dd"), 1);
        start(true);
        View page = openPicker("日票房");
        for (String tab : asList("周票房", "月票房", "季票房", "年票房", "档期票房", "自定义")) {
            assertNotNull(findText(page, tab));
        }
        List<String> shown = texts(page);
        assertTrue(shown.toString(), asList("元旦", "情人节", "妇女节", "劳动节", "儿童节", "国庆节", "圣诞节").stream()
                .anyMatch(shown::contains));
        // days up to the last one with data can be picked, not the day after it
        assertTrue(day(page, after) == null || !day(page, after).isClickable());
        // A presale cell's second child is its label.
        View cell = day(page, presale);
        assertEquals("预售", ((TextView) ((ViewGroup) cell).getChildAt(1)).getText().toString());
        click(cell);
        // Choosing a day closes the picker and the market shows that day's presale view.
        back("预售大盘");
        assertEquals(DateFormatUtil.formatDate(presale, "yyyy年MM月dd日"), text(R.id.date_info_text_right));

        page = openPicker("周票房");
        TextView week = (TextView) ((ListView) page.findViewById(R.id.date_list_right)).getChildAt(0)
                .findViewById(R.id.date_content_text);
        String name = week.getText().toString();
        tapRow((View) week.getParent());
        back("当周大盘");
        // The week row's name ends in "(a.b-c.d)"; this turns it into "a月b日-c月d日", the text the
        // date bar shows.
        String range = name.substring(name.indexOf('(') + 1, name.length() - 1).replace(".", "月")
                .replace("-", "日-") + "日";
        assertEquals(range, text(R.id.date_info_text_right));
        // The newest week is chosen, so stepping forward is disabled and only the previous week is
        // reachable.
        assertEquals("后一周", text(R.id.date_next_text));
        assertFalse(root.findViewById(R.id.date_next_text).isEnabled());
        assertTrue(root.findViewById(R.id.date_prev_text).isEnabled());
        // the week before is a whole week, over 1亿, so its total is shown in 亿
        click(root.findViewById(R.id.date_prev_text));
        until("week before", () -> "亿".equals(text(R.id.main_num_text2)));
        // Steps back to the newest week so the picker opens on it again.
        click(root.findViewById(R.id.date_next_text));

        page = openPicker("周票房");
        // Android re-creates the turned picker: its pages come back
        ActivityController<LoaderActivity> turned = Robolectric.buildActivity(LoaderActivity.class,
                picker.getIntent()).setup();
        until("picker", () -> findText(root(turned.get()), "自定义") != null);
        View again = root(turned.recreate().get());
        until("pages again", () -> again.findViewById(R.id.calendar_view) != null
                && ((ListView) again.findViewById(R.id.date_list_right)).getChildCount() > 0);
        // The newest week row still carries the check mark of the current choice.
        assertEquals(View.VISIBLE, ((ListView) page.findViewById(R.id.date_list_right)).getChildAt(0)
                .findViewById(R.id.date_content_checked_image).getVisibility());
        click((View) findText(page, "年票房").getParent());
        frames(300);
        tapRow((View) findText(page, DateFormatUtil.formatDate(new Date(), "yyyy年")).getParent());
        back("当年大盘");
        // The year's total comes from the detail endpoint with date and end_date spanning the
        // whole year.
        double box = json("/box/marketbox/detail?date=" + DateFormatUtil.formatDate(new Date(), "yyyy-01-01")
                + "&end_date=" + DateFormatUtil.formatDate(new Date(), "yyyy-12-31"))
                .getJSONObject("total").getDouble("boxNum");
        // the total in 万, or in 亿 when the unit switched
        until("year total", () -> text(R.id.main_num_text1).equals(NumberFormats.oneDecimalFormat.format(
                text(R.id.main_num_text2).equals("亿") ? box / 10000 : box)));

        View submit = findText(openPicker("自定义"), "确定");
        // The submit button's grandparent is the custom page that holds the calendar.
        page = (View) submit.getParent().getParent();
        click(submit);
        assertEquals("请选择时间段", ShadowToast.getTextOfLatestToast());
        Date today = new Date();
        // From 91 days ago to today is refused as more than 90 days. From 90 days ago is accepted,
        // and the picker closes.
        click(day(page, DateFormatUtil.addDays(today, -91)));
        click(day(page, today));
        click(submit);
        assertEquals("最多选择90天哦", ShadowToast.getTextOfLatestToast());
        click(day(page, DateFormatUtil.addDays(today, -90)));
        click(day(page, today));
        click(submit);
        // A custom range sets no title to wait for, so back only resumes the market.
        back(null);
        assertEquals(DateFormatUtil.formatDate(DateFormatUtil.addDays(today, -90), "MM月dd日") + "-"
                + DateFormatUtil.formatDate(today, "MM月dd日"), text(R.id.date_info_text_right));
        // A custom range hides the previous-step button.
        assertEquals(View.GONE, root.findViewById(R.id.date_prev_text).getVisibility());
        until("range", () -> text(R.id.main_info_sub_text).startsWith(text(R.id.date_info_text_right)));
    }

    @Test
    public void autoRefreshRunsOnlyForTodayWhileTheMarketIsShown() {
        start(true);
        TextView message = (TextView) root.findViewById(R.id.main_info_sub_text);
        assertTrue(refreshed(message));
        click(findText(root, "更多"));
        assertFalse(refreshed(message));
        // Stopping and restarting while the more tab is shown must not bring the refresh back.
        home.pause().stop();
        home.restart().resume();
        assertFalse(refreshed(message));
        click(findText(root, "票房"));
        assertTrue(refreshed(message));
        home.pause();
        assertFalse(refreshed(message));
        home.resume();
        click(root.findViewById(R.id.date_prev_text));
        String yesterday = DateFormatUtil.formatDate(DateFormatUtil.addDays(new Date(), -1), "MM月dd日");
        until("yesterday", () -> message.getText().toString().startsWith(yesterday));
        assertFalse(refreshed(message));
    }

    @Test
    public void calendarStateStepsToTheEndsAndAcrossGroups() {
        CalendarState state = CalendarState.getInstance();
        // weeks newest first, as the picker hands them over
        Map<String, List<CalendarBean.Data.Detail>> weeks = new HashMap<>();
        // Each year's list is newest first and the group keys run newest first, so index 0 of
        // group 0 is the newest week.
        weeks.put("2026", asList(period("2026-01-05", "2026-01-11"), period("2025-12-29", "2026-01-04")));
        weeks.put("2025", asList(period("2025-12-22", "2025-12-28")));
        // Type 1 steps through the week groups; types 0 and 6 step by single days.
        state.setType(1);
        state.setGroupKeys(asList("2026", "2025"));
        state.setDetailMap(weeks);
        state.setDetails(weeks.get("2026"));
        state.setGroupIndex(0);
        state.setDetailIndex(0);
        assertFalse(state.hasNext() || state.moveNext());
        // Two steps back go from 2026 index 0 to index 1, then across into group 1 at index 0.
        assertTrue(state.movePrevious() && state.movePrevious());
        assertEquals("2025-12-22 2025-12-28 1", state.getStartDateText() + " " + state.getEndDateText()
                + " " + state.getGroupIndex());
        assertFalse(state.hasPrevious() || state.movePrevious());
        assertTrue(state.moveNext());
        // One step forward crosses back into group 0 at index 1; the title shows both ends as
        // MM月dd日.
        assertEquals("12月29日-01月04日 0 1", state.buildTitle() + " " + state.getGroupIndex() + " "
                + state.getDetailIndex());

        state.setType(0);
        // The minimum date stops stepping: from 2011-01-02 one step back reaches 2011-01-01 and no
        // further.
        state.setMinDate(DateFormatUtil.parseDate("2011-01-01", "yyyy-MM-dd"));
        state.setStartDateText("2011-01-02");
        assertTrue(state.movePrevious());
        assertFalse(state.hasPrevious() || state.movePrevious());
        assertEquals("2011-01-01", state.getStartDateText());
        // a custom range steps by days too
        state.setType(6);
        state.setStartDateText("2011-01-03");
        assertTrue(state.movePrevious());
        assertEquals("2011-01-02", state.getStartDateText());
        state.setType(0);
        Date now = new Date();
        String day1 = DateFormatUtil.formatDate(DateFormatUtil.addDays(now, 1));
        String day2 = DateFormatUtil.formatDate(DateFormatUtil.addDays(now, 2));
        // Future steps from today come only from setDates: two dates give two steps forward, then
        // none. An empty list leaves no step forward.
        state.setDates(asList(day1, day2));
        state.setStartDate(now);
        assertTrue(state.moveNext() && state.moveNext());
        assertEquals(day2, state.getStartDateText());
        assertFalse(state.hasNext() || state.moveNext());
        assertTrue(state.movePrevious() && state.movePrevious());
        assertTrue(DateFormatUtil.isSameDay(state.getStartDate()));
        state.setDates(new ArrayList<String>());
        assertFalse(state.hasNext());
    }

    @Test
    public void columnListsFollowTheData() {
        // The detail map maps each id to its attrName. Ids 1 and 2 never appear in either list,
        // and missing ids are skipped.
        MarketBoxDetailBean.sortDetailMap(movie(1, 2, 3, 4, 5, 6, 8, 9));
        assertEquals(asList("3", "5", "6", "4", "8", "9"), MarketBoxDetailBean.getGridTextList());
        assertEquals(asList("3", "8", "9", "4", "5", "6"), MarketBoxDetailBean.getSortList());
        assertEquals("n4", MarketBoxDetailBean.getDetailMap().get("4"));
        MarketBoxDetailBean.sortDetailMap(movie(3, 4, 5));
        assertEquals(asList("3", "5", "4"), MarketBoxDetailBean.getGridTextList());
        // A null array empties both lists.
        MarketBoxDetailBean.sortDetailMap(null);
        assertTrue(MarketBoxDetailBean.getGridTextList().isEmpty() && MarketBoxDetailBean.getSortList().isEmpty());
        MarketBoxDetailBean.sortDetailMap(movie(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12));
        assertEquals(asList("3", "4", "5", "6", "7", "8", "9", "10", "11", "12"),
                MarketBoxDetailBean.getGridTextList());
        // With all ids 3 to 12 the sort order is 3, 8 to 12, then 4 to 7.
        assertEquals(asList("3", "8", "9", "10", "11", "12", "4", "5", "6", "7"), MarketBoxDetailBean.getSortList());
    }

    @Test
    public void rowsSwitchLabelsAndUnits() {
        // Each row gives attributes 1, 2, 3, 8, 12 and 4 in key order. The adapter shows columns
        // 3, 8, 12 and 4 after the label and box office derived from 1 and 2.
        double[][] values = {{-2, 25000, 12345, 25000, 99.9, 30}, {-1, 10000, 150.4, 123, 12, 50},
            {1, 9000.4, 12.5, 9999, 0.9, 0}, {5, 500, 8.25, 10000, 45.6, 100}};
        String[] keys = {"1", "2", "3", "8", "12", "4"};
        List<String> rows = new ArrayList<>();
        for (double[] row : values) {
            List<String> attributes = new ArrayList<>();
            for (int i = 0; i < keys.length; i++) {
                attributes.add("'" + keys[i] + "':{attrValue:" + row[i] + "}");
            }
            rows.add("{movieName:m,attribute:{" + String.join(",", attributes) + "}}");
        }
        MarketBoxDetailBean.Data.Detail[] details = GsonUtil.fromJson(
                "{data:{detail:[" + String.join(",", rows) + "]}}", MarketBoxDetailBean.class).data.detail;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MarketBoxAdapter adapter = new MarketBoxAdapter(activity, asList(details), asList("3", "8", "12", "4"));
        // Attribute 1 picks the label: -2 gives 点映, -1 gives 零点场, 1 gives 上映首日 and 5 gives 上映5天.
        // Box office above 10000万 turns to 亿, so 25000 gives 2.5亿 but 10000 stays 10000万. Column 8
        // turns to 万 from 10000 up, and column 12 drops its decimals.
        String[] want = {"点映 2.5亿 1.2亿 2.5万 99", "零点场 10000万 150万 123 12", "上映首日 9000万 12.5万 9999 0",
            "上映5天 500万 8.25万 1万 45"};
        for (int i = 0; i < want.length; i++) {
            View row = adapter.getView(i, null, null);
            assertEquals("m " + want[i], String.join(" ", texts(row)));
            assertEquals(View.VISIBLE, row.findViewById(R.id.attr_round_4).getVisibility());
        }
        // a recycled row keeps no label or box office of the movie shown before
        MarketBoxDetailBean.Data.Detail bare = GsonUtil.fromJson("{data:{detail:[{movieName:b,attribute:{'3':"
                + "{attrValue:5}}}]}}", MarketBoxDetailBean.class).data.detail[0];
        // Row 0's view is passed as the view to reuse for a movie with only attribute 3, whose 5
        // shows as 5.0万.
        View recycled = new MarketBoxAdapter(activity, asList(details[0], bare), asList("3"))
                .getView(1, adapter.getView(0, null, null), null);
        assertEquals("b 5.0万", String.join(" ", texts(recycled)));
    }

    // ---------------------------------------------------------------- helpers

    private static CalendarBean.Data.Detail period(String begin, String end) {
        // Detail is an inner class, so it needs a Data instance, which needs a CalendarBean.
        CalendarBean.Data.Detail detail = new CalendarBean().new Data().new Detail();
        detail.begin = begin;
        detail.end = end;
        return detail;
    }

    /** A movie row with the attributes of the given ids, named n<id>. */
    private static MarketBoxDetailBean.Data.Detail[] movie(int... ids) {
        List<String> attributes = new ArrayList<>();
        for (int id : ids) {
            attributes.add("'" + id + "':{attrName:n" + id + ",attrValue:1}");
        }
        return GsonUtil.fromJson("{data:{detail:[{attribute:{" + String.join(",", attributes) + "}}]}}",
                MarketBoxDetailBean.class).data.detail;
    }

    /** Blanks the message, lets a minute pass and tells whether the page loaded again. */
    private static boolean refreshed(TextView message) {
        // Lets a pending load finish first, so an earlier answer is not taken for a refresh.
        frames(500);
        message.setText("");
        // Advances the main looper's clock past one minute, then gives any reload time to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        frames(1500);
        return message.length() > 0;
    }


    /** Today's day view, as at a fresh start. */
    private static void today() {
        // CalendarState is a singleton shared across tests, so each start puts it back on today
        // with no end date.
        CalendarState state = CalendarState.getInstance();
        state.setType(0);
        state.setStartDate(new Date());
        state.setEndDate(null);
    }

    /** Launches the home screen on today; with wait, waits for the movie rows. */
    private void start(boolean wait) {
        today();
        // setup takes the activity through create, start and resume.
        home = Robolectric.buildActivity(LoaderActivity.class).setup();
        root = root(home.get());
        if (wait) {
            // More than two child views means the header and at least one movie row are laid out.
            until("rows", () -> ((ListView) root.findViewById(android.R.id.list)).getChildCount() > 2);
        }
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shown column names of the list header. */
    private List<String> columns() {
        List<String> names = new ArrayList<>();
        for (int id : new int[] {R.id.attr_name_text1, R.id.attr_name_text2, R.id.attr_name_text3,
                R.id.attr_name_text4}) {
            if (root.findViewById(id).getVisibility() == View.VISIBLE) {
                names.add(text(id));
            }
        }
        return names;
    }

    /** The view of the movie row at index i. */
    private View row(int i) {
        ListView list = (ListView) root.findViewById(android.R.id.list);
        // getChildAt indexes only laid-out views, so the list position is shifted by the first
        // visible position.
        return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
    }

    private String nextUrl() {
        return shadowOf(home.get()).getNextStartedActivity().getStringExtra("url");
    }

    private PopupWindow latestPopup() {
        // The latest popup the application saw; after dismissal it is still returned, which is why
        // the tests check isShowing.
        return shadowOf(home.get().getApplication()).getLatestPopupWindow();
    }

    private View openColumns() {
        click(root.findViewById(R.id.info_more_text));
        return latestPopup().getContentView();
    }

    /** Taps the date bar, leaves the market as Android does and shows the picker's tab. */
    private View openPicker(String tab) {
        click(root.findViewById(R.id.date_info_layout));
        // Pauses and stops the market as Android does when a new activity covers it, then launches
        // the started picker with launchNext.
        home.pause().stop();
        picker = launchNext(home.get());
        View page = root(picker);
        until("tabs", () -> findText(page, "自定义") != null);
        // The tab's click target is the label's parent.
        click((View) findText(page, tab).getParent());
        frames(300);
        return page;
    }

    /** The picker closed itself; the market comes back and shows the chosen range. */
    private void back(String title) {
        // The picker must have finished itself on a valid choice. The market then restarts and, if
        // a title is given, is waited on until it shows it.
        assertTrue(picker.isFinishing());
        home.restart().resume();
        until("market", () -> title == null || title.equals(text(R.id.info_title_text)));
    }

    /** A tap on a list row. */
    private static void tapRow(View row) {
        ListView list = (ListView) row.getParent();
        // performItemClick needs the row's adapter position, taken from the list.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, position);
        idle();
    }

    private static View day(View page, Date date) {
        // Each calendar child is a month whose tag is a TextView titled "yyyy年MM月". The day's cell
        // is the parent of the text with the day number. Returns null when the month is not shown.
        CalendarPickerView calendar = (CalendarPickerView) page.findViewById(R.id.calendar_view);
        String month = DateFormatUtil.formatDate(date, "yyyy年MM月");
        for (int i = 0; i < calendar.getChildCount(); i++) {
            View view = calendar.getChildAt(i);
            if (month.contentEquals(((TextView) view.getTag()).getText())) {
                return (View) findText(view, DateFormatUtil.formatDate(date, "d")).getParent();
            }
        }
        return null;
    }

    private static void frames(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Advances 20ms of looper time and sleeps 10ms of real time per pass, so both posted UI
        // work and the server's background replies progress.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            SystemClock.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Waits for answers from the server, letting frames pass so lists lay out. */
    private static void until(String what, BooleanSupplier condition) {
        // Each poll of the inherited waitFor first runs 20ms of main-looper work, so replies are
        // delivered and lists lay out before the condition is checked.
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    private static JSONObject json(String path) throws Exception {
        try (InputStream in = new URL(server.getBaseUrl() + path).openStream()) {
            // The "\\A" delimiter makes the Scanner return the whole body; only its "data" object
            // is returned.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("data");
        }
    }
}
