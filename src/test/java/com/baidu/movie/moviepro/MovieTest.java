/*
 * These tests cover the 影片 tab: the list of films grouped by date, the floating calendar button
 * and its picker, and the search page. Each flow test opens the tab with openMovieTab, reads the
 * visible strings with texts, and drives gestures through drag, which sends a down, ten moves and
 * an up, then idles. Expected dates are computed from today with day, so the assertions follow the
 * current date. The last three tests build MovieDateAdapter, MovieSearchAdapter and a
 * PinnedHeaderAdapter directly on a plain Activity. They check how dated pages merge, how box
 * office is formatted, and how flat positions map to sections and pinned headers.
 */
package com.baidu.movie.moviepro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.movie.moviepro.base.activity.LoaderActivity;
import com.baidu.movie.moviepro.calendar.CalendarPickerView;
import com.baidu.movie.moviepro.common.view.pinnedheader.PinnedHeaderAdapter;
import com.baidu.movie.moviepro.common.view.pinnedheader.PinnedHeaderListView;
import com.baidu.movie.moviepro.common.view.pinnedheader.PullToRefreshPinnedHeaderListView;
import com.baidu.movie.moviepro.module.movie.calendar.CalendarDataStore;
import com.baidu.movie.moviepro.module.search.entity.MovieDetail;
import com.baidu.movie.moviepro.util.GsonUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The movie list, its calendar, search; then the adapters and the pinned header. */
public class MovieTest extends AppTestBase {

    /**
     * The date is today plus offset days in the given pattern. For example, day(3, "MM月dd日") on
     * January 30 gives 02月02日.
     */
    private static String day(int offset, String pattern) {
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern(pattern));
    }

    @Test
    public void movieListShowsDaysPullsEarlierAndOpensDetail() throws Exception {
        LoaderActivity home = launch(null);
        PinnedHeaderListView list = openMovieTab(home);
        PullToRefreshBase<?> pull = (PullToRefreshBase<?>) list.getParent().getParent();
        assertTrue(pull instanceof PullToRefreshPinnedHeaderListView);
        // today's section first: header, then the row of the film released today
        List<String> shown = texts(list);
        // Entry 0 is today's section header. Entries 1 to 5 are the first film's title, tag, info,
        // director and actors, entry 6 is its box office, and entry 7 is the next section, three
        // days later.
        assertTrue(shown.get(0).startsWith(day(0, "MM月dd日")));
        assertEquals(Arrays.asList("深海巨兽", "3D", "112分钟，动作,冒险", "导演：赵启明", "演员：韩东,王子昂,叶青青"),
                shown.subList(1, 6));
        assertTrue(shown.get(6).matches("[\\d.]+万票房") && shown.get(7).startsWith(day(3, "MM月dd日")));
        assertTrue(shown.contains("88000人想看"));

        // pulling down shows the 14 days before today on top
        drag(pull, 100, 100, 100, 600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the earlier days are added, the first section shown is twelve days back.
        waitFor("earlier days", () -> texts(list).get(0).startsWith(day(-12, "MM月dd日")));
        waitFor("refresh done", () -> !pull.isRefreshing());
        shown = texts(list);
        assertEquals("雾城追凶", shown.get(1));
        // Large totals switch to the 亿 unit, and the next section is five days back.
        assertTrue(shown.get(5).matches("[\\d.]+亿票房") && shown.get(6).startsWith(day(-5, "MM月dd日")));

        View row = row(list, "雾城追凶");
        ImageView poster = row.findViewById(R.id.search_movie_img);
        // The poster loads asynchronously, so the test waits for it before opening the row.
        waitFor("poster", () -> poster.getDrawable() != null);
        click(row);
        // The detail opens in a WebView in the next activity. The loaded URL is the detail URL
        // built from the movie id, with client=android appended.
        WebView web = find(root(launchNext(home)), WebView.class);
        String url = server.getBaseUrl() + "/detail/movie?movieId=100104";
        assertEquals(url + "&client=android", shadowOf(web).getLastLoadedUrl());
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void calendarButtonDragsOpensPickerAndJumpsList() throws Exception {
        LoaderActivity home = launch(null);
        PinnedHeaderListView list = openMovieTab(home);
        ImageView button = null;
        // the calendar button sits in the list page's front layer
        for (View v = list; button == null; v = (View) v.getParent()) {
            ViewGroup layer = v.findViewById(R.id.base_fragment_front_layout);
            button = layer != null && layer.getChildCount() > 0 ? (ImageView) layer.getChildAt(0) : null;
        }
        // The loop drains the requests for results that the home screen queued at start, so the
        // checks below see only the button's.
        while (shadowOf(home).getNextStartedActivityForResult() != null) {
            // the location permission request of the home screen
        }
        float y = button.getY();
        drag(button, 10, 10, 10, 110);
        assertEquals(y + 100, button.getY(), 0.5);
        // A 100-pixel drag moves the button by that distance and opens nothing. A drag that does
        // not move acts as a tap and asks for the picker with code 101.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        drag(button, 10, 10, 10, 10);
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(101, asked.requestCode);

        LoaderActivity picker = launch(asked.intent);
        assertNotNull(findText(root(picker), "上映日历"));
        waitFor("calendar", () -> findText(root(picker), "1部") != null);
        ListView calendar = find(root(picker), CalendarPickerView.class);
        View month = null;
        // The loop scans the picker's month views for the one whose tag text is the month twelve
        // days ahead, then takes the cell of that day, which shows its film count.
        for (int i = 0; month == null; i++) {
            View m = calendar.getChildAt(i);
            month = day(12, "yyyy年MM月").contentEquals(((TextView) m.getTag()).getText()) ? m : null;
        }
        View cell = (View) findText(month, day(12, "d")).getParent();
        assertNotNull(findText(cell, "1部"));
        // Clearing the log means the check below sees only entries written after the pick.
        ShadowLog.clear();
        click(cell);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is handed to the home activity by hand, and the list then jumps so
        // the picked day is its first section.
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        List<String> shown = texts(list);
        assertTrue(shown.get(0).startsWith(day(12, "MM月dd日")));
        assertEquals(Arrays.asList("龙门飞甲传", "IMAX"), shown.subList(1, 3));
        assertTrue(ShadowLog.getLogsForTag("HttpRequester").isEmpty());

        // a calendar with films on one day only, then turned: Android re-creates it
        CalendarDataStore.getInstance().setData(new JSONObject().put(day(12, "yyyy-MM-dd"),
                new JSONObject().put("total", 2)));
        ActivityController<LoaderActivity> single = Robolectric.buildActivity(LoaderActivity.class, asked.intent);
        single.setup();
        waitFor("one day", () -> findText(root(single.get()), "2部") != null);
        single.recreate();
        waitFor("turned", () -> findText(root(single.get()), "2部") != null);
    }

    @Test
    public void searchShowsHotWordsResultsNoDataAndClears() {
        LoaderActivity home = launch(null);
        openMovieTab(home);
        click(findText(root(home), "搜索"));
        LoaderActivity page = launchNext(home);
        View root = root(page);
        GridView hot = root.findViewById(R.id.hot_search_view);
        waitFor("hot words", () -> hot.isShown() && hot.getChildCount() > 0);
        assertEquals(Arrays.asList("星际拾荒者", "龙门飞甲传", "深海巨兽", "长河落日", "雾城追凶", "猫咪侦探社"), texts(hot));

        // Tapping a hot word fills the search box and runs the search; the results then replace
        // the hot words.
        click(findText(hot, "深海巨兽"));
        EditText edit = root.findViewById(R.id.search_edit);
        assertEquals("深海巨兽", edit.getText().toString());
        ListView results = root.findViewById(R.id.search_result);
        waitFor("results", () -> results.isShown() && results.getChildCount() > 0);
        assertFalse(hot.isShown());
        assertEquals(Arrays.asList("深海巨兽", "3D", "112分钟，动作,冒险", "导演：赵启明", "演员：韩东,王子昂,叶青青",
                day(0, "yyyy-MM-dd")), texts(results).subList(0, 6));
        // Clicking the first result starts the next page with the detail URL of that film in the
        // url extra.
        results.performItemClick(results.getChildAt(0), 0, results.getItemIdAtPosition(0));
        assertEquals(server.getBaseUrl() + "/detail/movie?movieId=100106",
                shadowOf(page).getNextStartedActivity().getStringExtra("url"));

        // the first call, which would find two films, is cancelled by the next keystroke
        edit.setText("林远山");
        edit.setText("无此影片");
        View noData = root.findViewById(R.id.search_no_data);
        waitFor("no data", noData::isShown);
        // Idling for half a second gives a late answer from the cancelled call time to arrive. The
        // results must stay hidden anyway.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            idle();
        }
        assertFalse(results.isShown());

        View clear = root.findViewById(R.id.img_clear);
        // Clearing hides the clear icon, the no-data view and the results, and shows the hot words
        // again.
        click(clear);
        waitFor("hot words again", hot::isShown);
        assertFalse(clear.isShown() || noData.isShown() || results.isShown());
    }

    @Test
    public void dateAdapterMergesPagesInDateOrder() throws Exception {
        MovieDateAdapter adapter = new MovieDateAdapter(Robolectric.buildActivity(Activity.class).setup().get());
        JSONObject data = new JSONObject();
        // Each day holds one film whose id is its date without dashes, so section ids name the
        // days.
        for (String key : new String[] {"2026-01-10", "2026-01-03", "2025-12-30", "2026-01-20"}) {
            data.put(key, new JSONObject("{date:'" + key + "',total:1,detail:[{movieId:'"
                    + key.replace("-", "") + "'}]}"));
        }
        // Only days on or after the given date are taken; from 2026-01-05 that leaves 01-10 and
        // 01-20.
        adapter.updateData(data, date(2026, 1, 5));
        assertSections(adapter, 20260110, 20260120);
        // the page before: earlier days join in order, none twice
        adapter.updateData(data, date(2025, 12, 29));
        // From 2025-12-29 all four days are present, with none repeated. Four headers plus four
        // films give a count of 8.
        assertSections(adapter, 20251230, 20260103, 20260110, 20260120);
        assertEquals(8, adapter.getCount());
        // a calendar pick drops the days before it; pulling from there brings them back
        adapter.updateData(data, date(2026, 1, 10));
        assertSections(adapter, 20260110, 20260120);
        adapter.updateData(data, date(2025, 12, 27));
        assertSections(adapter, 20251230, 20260103, 20260110, 20260120);
        adapter.updateData(null, date(2026, 1, 20));
        assertEquals(4, adapter.getSectionCount());
    }

    @Test
    public void adaptersShowBoxOfficeInUnitsOrWantCount() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each row holds play type, box office and want count. The expected labels trace as
        // follows: play type 2 shows box office in 亿 or 万 with up to two decimals, such as
        // 123456789 as 1.23亿. 9999, being under 10000, and play type 1 with no want count both
        // read 暂无票房数据. Play type 1 with a want count shows 88000人想看.
        long[][] rows = {{2, 250000000, 0}, {2, 123456789, 0}, {2, 35000, 9}, {2, 9999, 9}, {1, 5000000, 88000},
                {1, 0, 0}};
        String[] want = {"2.5亿票房", "1.23亿票房", "3.5万票房", "暂无票房数据", "88000人想看", "暂无票房数据"};
        List<MovieDetail> movies = new ArrayList<>();
        for (long[] r : rows) {
            MovieDetail m = new MovieDetail();
            m.playType = (int) r[0];
            m.boxoffice = r[1];
            m.focus = (int) r[2];
            // Only the first film has runtime 0, and its info line leaves out the minutes.
            m.runTime = movies.size() == 0 ? "0" : "90";
            m.movieType = "剧情";
            // Even rows are 3D and must show the tag; odd rows are 2D and must hide it.
            m.playerType = movies.size() % 2 == 0 ? "3D" : "2D";
            movies.add(m);
        }
        MovieSearchAdapter search = new MovieSearchAdapter(activity);
        search.setData(movies);
        MovieDateAdapter dated = new MovieDateAdapter(activity);
        // The dated adapter gets the same films serialized to JSON, so both adapters bind equal
        // data.
        dated.updateData(new JSONObject("{'2026-01-01':{date:'1',detail:" + GsonUtil.toJson(movies) + "}}"),
                date(2026, 1, 1));
        View a = null;
        View b = null;
        // rows are recycled: each bind sets the box office, the tag and the runtime anew
        for (int i = 0; i < rows.length; i++) {
            // The previous row is passed back in as the view to reuse, so a stale value from the
            // last bind would fail the checks.
            a = search.getView(i, a, null);
            b = dated.getChildView(0, i, b, null);
            for (View v : new View[] {a, b}) {
                assertEquals(want[i], ((TextView) v.findViewById(R.id.search_movie_box)).getText().toString());
                assertEquals(i % 2 == 0, v.findViewById(R.id.search_movie_tag).getVisibility() == View.VISIBLE);
            }
            String info = i == 0 ? "剧情" : "90分钟，剧情";
            assertEquals(info, ((TextView) a.findViewById(R.id.search_movie_info1)).getText().toString());
            assertEquals(info, ((TextView) b.findViewById(R.id.search_movie_info2)).getText().toString());
        }
    }

    @Test
    public void pinnedHeaderMapsPositionsToSections() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sections of 2, 0 and 1 items flatten to S0, 0.0, 0.1, S1, S2, 2.0. The empty section
        // keeps its header, which makes six positions.
        final int[] sizes = {2, 0, 1};
        final int[] asked = {-1};
        PinnedHeaderAdapter adapter = new PinnedHeaderAdapter() {
            public int getSectionCount() {
                return sizes.length;
            }

            public int getSectionItemCount(int section) {
                return sizes[section];
            }

            public View getSectionView(int section, View convertView, ViewGroup parent) {
                asked[0] = section;
                return text("S" + section);
            }

            public View getChildView(int section, int position, View convertView, ViewGroup parent) {
                return text(section + "." + position);
            }

            public Object getItem(int section, int position) {
                return section + "." + position;
            }

            public long getItemId(int section, int position) {
                return section * 10 + position;
            }

            private View text(String s) {
                TextView view = new TextView(activity);
                view.setText(s);
                view.setHeight(20);
                return view;
            }
        };
        int[] sections = new int[8];
        int[] children = new int[8];
        for (int p = 0; p < 8; p++) {
            // Positions run from -1 to 6, so both ends lie outside the six rows and must map to
            // -1. Header positions have -1 as their position in section.
            sections[p] = adapter.getSectionForPosition(p - 1);
            children[p] = adapter.getPositionInSectionForPosition(p - 1);
        }
        assertArrayEquals(new int[] {-1, 0, 0, 0, 1, 2, 2, -1}, sections);
        assertArrayEquals(new int[] {-1, -1, 0, 1, -1, -1, 0, -1}, children);
        assertEquals(6, adapter.getCount());
        // Headers have no item and have id -1, and a child's id is section times 10 plus position,
        // so 2.0 has id 20.
        assertEquals(Arrays.asList(null, "0.1", -1L, 20L, true, false), Arrays.asList(adapter.getItem(0),
                adapter.getItem(2), adapter.getItemId(3), adapter.getItemId(5), adapter.isSectionHeader(4),
                adapter.isSectionHeader(5)));

        // the list pins the section of its first shown row, past the list's own header view
        PinnedHeaderListView list = new PinnedHeaderListView(activity);
        // With one list header view, selection 3 lands on 0.1 and pins section 0, while selection
        // 4 lands on S1 and pins section 1.
        list.addHeaderView(new TextView(activity));
        list.setAdapter(adapter);
        for (int first : new int[] {3, 4}) {
            list.setSelection(first);
            // The list asks the adapter for the pinned section view only while drawing, so it is
            // measured, laid out and drawn each turn.
            list.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY));
            list.layout(0, 0, 200, 60);
            asked[0] = -1;
            list.draw(new Canvas(Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888)));
            assertEquals(first - 3, asked[0]);
        }
    }

    private static java.util.Date date(int y, int m, int d) {
        // Months are passed here counting from 1, and GregorianCalendar counts from 0.
        return new GregorianCalendar(y, m - 1, d).getTime();
    }

    private static void assertSections(MovieDateAdapter adapter, long... ids) {
        // The id of each section's first film is read; in the date test that id is the section's
        // date.
        long[] shown = new long[adapter.getSectionCount()];
        for (int s = 0; s < shown.length; s++) {
            shown[s] = adapter.getItemId(s, 0);
        }
        assertArrayEquals(ids, shown);
    }

    private static PinnedHeaderListView openMovieTab(LoaderActivity home) {
        click(findText(root(home), "影片"));
        PinnedHeaderListView list = find(root(home), PinnedHeaderListView.class);
        waitFor("movie list", () -> list.getChildCount() > 0);
        return list;
    }

    /** Presses, moves in ten steps and releases, as a finger would. */
    private static void drag(View v, float x0, float y0, float x1, float y1) {
        // All events share the down time. Move i falls at fraction i/10 of the path, 10 ms apart,
        // so 100 to 600 goes 150, 200, … 600. The up comes at 120 ms.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    private static View row(ListView list, String name) {
        // Only the rows laid out on screen are searched, so the method returns null for a film
        // that is scrolled away.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), name) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // This is a depth-first search that returns the first shown view of the type and skips
        // views inside hidden parents.
        if (type.isInstance(view) && view.isShown()) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
