/*
 * These tests drive the app's 更多 tab end to end under Robolectric. Each test opens the home
 * activity with launch, reaches a row through the row helper, and acts on it with clicks, typed
 * text or synthetic touches. It then checks both the widgets and the side effects in Preferences,
 * the push service, ApiUrls, the cache folder and the feedback recorded by server. Asynchronous
 * work is awaited with waitFor polling a condition. The last test calls HttpRequester directly to
 * check its on-disk cache expiry and how error answers reach the callback.
 */
package com.baidu.movie.moviepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.baidu.movie.moviepro.base.activity.LoaderActivity;
import com.baidu.movie.moviepro.common.http.ApiUrls;
import com.baidu.movie.moviepro.common.http.CacheExpire;
import com.baidu.movie.moviepro.common.http.HttpCallback;
import com.baidu.movie.moviepro.common.http.HttpRequester;
import com.baidu.movie.moviepro.util.Md5Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The 更多 tab: service notes, notices, web test, feedback, cache; then feedback rules. */
public class MoreTest extends AppTestBase {

    @Test
    public void serviceNotesAreNumberedAndRefresh() {
        LoaderActivity page = UpdateTest.open(launch(null), "服务说明");
        ListView list = (ListView) page.findViewById(android.R.id.list);
        // More than one item is required because the adapter can exist, and hold non-data rows,
        // before the notes arrive.
        waitFor("notes", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        // Header and footer rows are subtracted so that only the notes are counted, and exactly
        // five must remain.
        assertEquals(5, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // Joining the shown texts with | checks the order inside each note: its index, then its
        // question, then its answer.
        assertTrue(String.join("|", texts(list)).startsWith(
                "1.|票房数据多久更新一次？|当日实时票房每分钟刷新一次，历史票房在次日凌晨核对后更新。|2.|预售票房是什么？|"));

        PullToRefreshBase<?> pull = (PullToRefreshBase<?>) page.findViewById(R.id.pull_to_refresh_view);
        // The loop sends 21 events, with y going 0, 20, … 400. Action 0 (down) is sent at y 0,
        // action 1 (up) at y 400 and action 2 (move) in between, so the finger pulls 400 pixels.
        for (int y = 0; y <= 400; y += 20) { // a finger pulls the list down and lets go
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 0 ? 0 : y == 400 ? 1 : 2, 100, 100 + y, 0));
        }
        // The release alone must start the refresh, before anything is idled.
        assertTrue(pull.isRefreshing());
        waitFor("refresh done", () -> !pull.isRefreshing());
        // Binding a row after the reload checks that the reloaded notes still get their numbers.
        assertEquals("5.", ((TextView) list.getAdapter().getView(5, null, list).findViewById(R.id.qaq_index)).getText());
    }

    @Test
    public void noticesSwitchIsStoredAndDrivesPush() {
        // The test starts from a known off state, with the preference false and push stopped, so
        // the first click has to turn both on.
        Preferences.setPushOpen(false);
        PushManager.stopWork(null);
        LoaderActivity home = launch(null);
        View row = row(home, "票房通知");
        CompoundButton toggle = (CompoundButton) row.findViewById(R.id.selector_switch);
        assertFalse(toggle.isChecked());
        click(row);
        // One click must flip the switch, store the preference and start push work together.
        assertTrue(toggle.isChecked() && Preferences.isPushOpen() && PushManager.isWorking());
        assertEquals("qK7tRw2ZpL9mX4vHc8NsJd3F", PushManager.getApiKey());
        click(row);
        assertFalse(toggle.isChecked() || Preferences.isPushOpen() || PushManager.isWorking());

        // app start with the stored value
        MovieApplication app = (MovieApplication) RuntimeEnvironment.getApplication();
        // Calling onCreate again stands in for an app start, which starts push only when the
        // stored preference is on.
        app.onCreate();
        assertFalse(PushManager.isWorking());
        Preferences.setPushOpen(true);
        app.onCreate();
        assertTrue(PushManager.isWorking());
    }

    @Test
    public void webTestSwitchMovesApiAndPagesToTestBase() throws Exception {
        LoaderActivity home = launch(null);
        // Before the switch is used, the API base is the server's root.
        assertEquals(server.getBaseUrl(), ApiUrls.getBaseUrl());
        click(row(home, "Web测试"));
        assertTrue(Preferences.isWebTest());
        // Turning Web测试 on makes the API base the same root with /test appended.
        assertEquals(server.getBaseUrl() + "/test", ApiUrls.getBaseUrl());

        // The 排片 tab shows a web page, and its URL must follow the test base and carry
        // client=android.
        click(findText(root(home), "排片"));
        String url = shadowOf(webView(root(home))).getLastLoadedUrl();
        assertEquals(server.getBaseUrl() + "/test/schedule?client=android", url);
        // Fetching that URL shows the server answers the test path with a page whose title starts
        // with 测试.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<title>测试"));
        }
    }

    @Test
    public void feedbackIsSentAndClosesThePage() {
        // Counting the entries that already exist lets the test find its own submission at that
        // index.
        int sentBefore = server.getFeedback().size();
        LoaderActivity page = UpdateTest.open(launch(null), "意见反馈");
        EditText text = (EditText) page.findViewById(R.id.feed_text);
        EditText contact = (EditText) page.findViewById(R.id.contact_text);
        TextView count = (TextView) page.findViewById(R.id.feed_count_text);
        View submit = page.findViewById(R.id.feedback_submit);
        text.setText("排片数据很准");
        // The counter reads characters typed over 200; the text here has six characters.
        assertEquals("6/200", count.getText().toString());
        // Submit stays disabled while the contact field is empty.
        assertFalse(submit.isEnabled());
        // Going back with unsaved text asks for confirmation, and idle lets the dialog appear.
        page.onBackPressed();
        idle();
        assertNotNull(findText(dialog(), "确定放弃编辑吗？"));
        click(findText(dialog(), "否"));
        assertFalse(page.isFinishing());

        contact.setText("13800138000");
        assertTrue(submit.isEnabled());
        // Text made only of spaces still enables submit. Sending it then fails with the network
        // toast, nothing reaches the server, and the button is enabled again for a retry.
        text.setText("   ");
        click(submit);
        waitFor("failure toast", () -> "网络不给力，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(submit.isEnabled());
        assertEquals(sentBefore, server.getFeedback().size());

        text.setText("排片数据很准");
        click(submit);
        // A successful send finishes the page and shows the thanks toast.
        waitFor("page closed", page::isFinishing);
        assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
        Map<String, String> sent = server.getFeedback().get(sentBefore);
        assertEquals("排片数据很准 13800138000", sent.get("feedback") + " " + sent.get("contact"));
    }

    @Test
    public void clearCacheShowsSizeAndEmptiesTheFolder() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // The test writes 1536 KiB of zeros, which is exactly 1.5 MiB, into the app's cache
        // folder.
        try (FileOutputStream out = new FileOutputStream(new File(cache, "img.bin"))) {
            out.write(new byte[1536 * 1024]);
        }
        LoaderActivity home = launch(null);
        View row = row(home, "清空缓存");
        TextView size = (TextView) row.findViewById(R.id.selector_right_text);
        // The label shows megabytes with two decimals, so the file alone reads 1.50M; the pattern
        // lets other cache files add to the last digit.
        assertTrue(size.getText().toString(), size.getText().toString().matches("1\\.5\\dM"));
        click(row);
        assertNotNull(findText(dialog(), "要清除所有缓存数据吗？"));
        // Confirming deletes everything in the folder, and the label drops to 0.00K.
        click(findText(dialog(), "清除"));
        assertEquals(0, cache.list().length);
        assertEquals("0.00K", size.getText().toString());
    }

    /** Contact must be a phone number or e-mail (trimmed), text at most 200; both fields needed. */
    @Test
    public void feedbackValidation() {
        LoaderActivity page = UpdateTest.open(launch(null), "意见反馈");
        EditText text = (EditText) page.findViewById(R.id.feed_text);
        EditText contact = (EditText) page.findViewById(R.id.contact_text);
        TextView count = (TextView) page.findViewById(R.id.feed_count_text);
        View submit = page.findViewById(R.id.feedback_submit);
        // A contact alone, without text, does not enable submit.
        contact.setText("user@example.com");
        assertFalse(submit.isEnabled());
        // The text is 201 copies of 好, one over the limit, so the counter turns red and submitting
        // is refused with a toast.
        text.setText(new String(new char[201]).replace('\0', '好'));
        assertEquals("201/200", count.getText().toString());
        assertEquals(page.getResources().getColor(R.color.text_red), count.getCurrentTextColor());
        click(submit);
        assertEquals("意见不能超过200个字哦", ShadowToast.getTextOfLatestToast());

        // Going back under the limit turns the counter gray again.
        text.setText("好");
        assertEquals(page.getResources().getColor(R.color.text_gray), count.getCurrentTextColor());
        // Each bad contact enables submit but is refused on click. The cases are a number starting
        // with 2, a ten-digit number, an address without a dot in the domain, and spaces that trim
        // to nothing.
        for (String bad : new String[] {"23800138000", "1380013800", "user@example", "   "}) {
            contact.setText(bad);
            assertTrue(submit.isEnabled());
            // The toast is reset so the one read afterwards comes from this click, not from the
            // previous loop turn with the same text.
            ShadowToast.reset();
            click(submit);
            assertEquals(bad, "手机号或邮箱格式不正确", ShadowToast.getTextOfLatestToast());
        }
        // The clear icon empties the contact field, which disables submit again.
        click(page.findViewById(R.id.img_clear));
        assertEquals("", contact.getText().toString());
        assertFalse(submit.isEnabled());
        // The spaces around the address are trimmed before it is sent, as the last assertion
        // shows.
        contact.setText(" user@example.com ");
        click(submit);
        waitFor("sent", () -> server.getFeedback().size() > 0 && page.isFinishing());
        assertEquals("user@example.com", server.getFeedback().get(server.getFeedback().size() - 1).get("contact"));
    }

    /** HttpRequester: a cached answer lasts its CacheExpire; error answers reach onError uncached. */
    @Test
    public void cacheLastsItsExpiryAndErrorsReachOnError() {
        // The list gets one entry per callback: "ok N" with N the length of the data array, or the
        // error code and message.
        List<String> got = new ArrayList<String>();
        HttpCallback cb = new HttpCallback() {
            public void onStart() {
            }

            public void onSuccess(JSONObject json) {
                got.add("ok " + json.optJSONArray("data").length());
            }

            public void onError(int code, String msg) {
                got.add(code + " " + msg);
            }
        };
        HttpRequester http = HttpRequester.getInstance();
        String path = "/box/morefun/servicedesc";
        // The cache file sits under cache/http and is named by the MD5 of the full URL, so base
        // URL and path together pick the file.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(),
                "http/" + Md5Utils.md5(server.getBaseUrl() + path));
        // A call that goes to the network returns non-null; the null results below mark answers
        // served from the cache, which still call onSuccess. That is why four calls give four "ok
        // 5" entries.
        assertNotNull(http.requestMapExpire(path, null, cb, CacheExpire.M_1));
        waitFor("answer", () -> got.size() == 1);
        assertTrue(cached.isFile());
        assertNull(http.requestMapExpire(path, null, cb, CacheExpire.M_1));
        // The file is aged 61 seconds, which is past one minute but within one hour. The H_1 call
        // is therefore served from the cache, while the M_1 call refetches and rewrites the file.
        cached.setLastModified(System.currentTimeMillis() - 61000);
        assertNull(http.requestMapExpire(path, null, cb, CacheExpire.H_1));
        assertNotNull(http.requestMapExpire(path, null, cb, CacheExpire.M_1));
        waitFor("refetch", () -> got.size() == 4);
        assertTrue(System.currentTimeMillis() - cached.lastModified() < 60000);
        assertEquals("[ok 5, ok 5, ok 5, ok 5]", got.toString());

        got.clear();
        // An unknown path under /box returns API code 1 with a message, a path the server lacks
        // gives HTTP 404, and an unreachable port gives -1.
        http.requestMapExpire("/box/nothing", null, cb, CacheExpire.M_1);
        waitFor("api error", () -> got.size() == 1);
        http.requestMap("/nothing", null, cb);
        waitFor("http error", () -> got.size() == 2);
        // Requests read their base URL from this property; port 1 refuses connections. The finally
        // block restores it so later calls reach the server again.
        System.setProperty("moviepro.baseUrl", "http://127.0.0.1:1");
        try {
            http.requestMap(path, null, cb);
            waitFor("no server", () -> got.size() == 3);
        } finally {
            System.setProperty("moviepro.baseUrl", server.getBaseUrl());
        }
        assertEquals("1 未知接口：/box/nothing", got.get(0));
        assertTrue(got.get(1).startsWith("404 ") && got.get(2).startsWith("-1 "));
        // Only the one successful answer was written to the folder; none of the three errors was
        // cached.
        assertEquals(1, cached.getParentFile().list().length);
    }

    /** The 更多 tab's row with the title. */
    private static View row(LoaderActivity home, String title) {
        // The tab is clicked each time so the helper works from any tab. It returns the title's
        // parent, the row that also holds the switch or the right-hand text.
        click(findText(root(home), "更多"));
        return (View) findText(root(home), title).getParent();
    }

    private static View dialog() {
        // The method returns the latest dialog's decor view only while that dialog still shows,
        // and null once it is dismissed.
        Dialog d = ShadowDialog.getLatestDialog();
        return d.isShowing() ? d.getWindow().getDecorView() : null;
    }

    private static WebView webView(View v) {
        // This is a depth-first search that returns the first shown WebView. isShown needs every
        // ancestor visible, so WebViews on hidden tabs are skipped.
        if (v instanceof WebView && v.isShown()) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }
}
