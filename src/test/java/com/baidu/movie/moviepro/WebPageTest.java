/*
 * Tests the schedule and cinema tabs, their pages, links handed to other apps, sharing and the
 * load-error tip. show() performs a load in place of WebView. It calls the page's WebViewClient
 * and WebChromeClient in load order around a fetch from the test server, pushes the URL to the
 * shadow history and sets PageWebView's title. That lets the app's title bar, back handling and
 * error tip react as to a real page. page(), web() and pager() find a fragment of a given class
 * anywhere under the activity's container, then its web view or pager.
 */
package com.baidu.movie.moviepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.baidu.movie.moviepro.base.activity.LoaderActivity;
import com.baidu.movie.moviepro.homepage.CinemaFragment;
import com.baidu.movie.moviepro.homepage.RowPriceFragment;
import com.baidu.movie.moviepro.module.cinema.CinemaLineFragment;
import com.baidu.movie.moviepro.module.cinema.CinemaListFragment;
import com.baidu.movie.moviepro.module.cinema.CinemaShadowFragment;
import com.baidu.movie.moviepro.module.rowprice.ScheduleCityFragment;
import com.baidu.movie.moviepro.module.rowprice.ScheduleFragment;
import com.baidu.movie.moviepro.server.ApiServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * 排片, 影院, web pages, share. Robolectric's WebView fetches nothing, so the tests
 * play its part: they ask the server for the URL the app loaded and report the page to the
 * page's clients the way WebView does.
 */
@Config(shadows = WebPageTest.PageWebView.class)
public class WebPageTest extends AppTestBase {

    /** A WebView whose title is that of the page shown, as a real one's is. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Set by show() from the fetched page's title; null until a page is shown.
         */
        String title;

        @Implementation
        protected String getTitle() {
            return title;
        }
    }

    @Test
    public void scheduleTabShowsNationalAndCityPages() throws IOException {
        LoaderActivity home = launch(null);
        click(findText(root(home), "排片"));
        // The load was requested when the tab opened; assertPage checks its URL and then shows it
        // to check the title.
        assertPage(web(home, ScheduleFragment.class), "/schedule?client=android", "全国排片");
        assertPage(web(home, ScheduleCityFragment.class), "/schedule/city?client=android", "城市排片");
        click(findText(root(home), "城市"));
        // 城市 moves the schedule pager to its second page.
        assertEquals(1, pager(home, RowPriceFragment.class).getCurrentItem());
    }

    @Test
    public void cinemaTabShowsThreePagesAndMarksTheSelectedTitle() throws IOException {
        LoaderActivity home = launch(null);
        click(findText(root(home), "影院"));
        assertPage(web(home, CinemaListFragment.class), "/cinema?client=android", "影院");
        assertPage(web(home, CinemaLineFragment.class), "/cinema?tab=line&client=android", "院线");
        assertPage(web(home, CinemaShadowFragment.class), "/cinema?tab=shadow&client=android", "影投");
        // the app's own page may have the location, another site's may not
        StringBuilder granted = new StringBuilder();
        // Asks once for the server's own origin and once for a foreign one; the callback appends
        // each answer so their order is checked too.
        for (String origin : new String[] {server.getBaseUrl() + "/", "http://example.com/"}) {
            shadowOf(web(home, CinemaListFragment.class)).getWebChromeClient()
                    .onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> granted.append(allow + " "));
        }
        assertEquals("true false ", granted.toString());

        View bar = page(home, CinemaFragment.class).getView();
        TextView[] titles = {(TextView) bar.findViewById(R.id.top_title1),
                (TextView) bar.findViewById(R.id.top_title2), (TextView) bar.findViewById(R.id.top_title3)};
        // Order 0, 2, 1 checks the start state with no click, then a jump past the middle title
        // and a move back.
        for (int selected : new int[] {0, 2, 1}) {
            if (selected > 0) {
                click(titles[selected]);
            }
            assertEquals(selected, pager(home, CinemaFragment.class).getCurrentItem());
            for (int i = 0; i < 3; i++) {
                boolean on = i == selected;
                // Only the selected title is white and big; the others use white_light and the
                // normal-plus size.
                assertEquals(home.getResources().getColor(on ? R.color.white : R.color.white_light),
                        titles[i].getCurrentTextColor());
                assertEquals(home.getResources().getDimension(on ? R.dimen.text_big : R.dimen.text_normal_plus),
                        titles[i].getTextSize(), 0.5f);
            }
        }
    }

    @Test
    public void linkOpensNestedPageWithTitleHistoryAndClose() throws IOException {
        LoaderActivity home = launch(null);
        click(findText(root(home), "排片"));
        WebView schedule = web(home, ScheduleFragment.class);
        // Shows the schedule page and takes its first movie detail link; group 1 is the URL and
        // group 2 the text the next page should show as title.
        Matcher link = Pattern.compile("href=\"([^\"]+/detail/movie[^\"]+)\">([^<]+)<").matcher(load(schedule));
        assertTrue(link.find());
        // true means the app takes the link itself, here by starting a new page rather than
        // loading it in place.
        assertTrue(client(schedule).shouldOverrideUrlLoading(schedule, link.group(1)));

        LoaderActivity page = launchNext(home);
        WebView web = (WebView) root(page).findViewById(R.id.webview);
        // The new page appends client=android to the link it was given.
        assertEquals(link.group(1) + "&client=android", shadowOf(web).getLastLoadedUrl());
        // The page's title only reaches the title bar through this load.
        Matcher tel = Pattern.compile("href=\"(tel:\\d+)\"").matcher(load(web));
        assertNotNull(findText(root(page), link.group(2)));
        // A single page has no history, so no 关闭 is shown.
        assertNull(findText(root(page), "关闭"));
        assertTrue(tel.find());
        // The tel link is handled by starting a dial intent with the same URI.
        assertTrue(client(web).shouldOverrideUrlLoading(web, tel.group(1)));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(tel.group(1), dial.getDataString());

        // the page moves on by itself (no link tap), so the web view keeps a history
        show(web, server.getBaseUrl() + "/predict?client=android");
        assertNotNull(findText(root(page), "票房预测"));
        // Back with history goes back inside the web view once and keeps the page open; 关闭
        // disappears again.
        page.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        assertNull(findText(root(page), "关闭"));

        // A further page brings 关闭 back, and it closes the whole page rather than going back.
        show(web, server.getBaseUrl() + "/predict?client=android");
        click(findText(root(page), "关闭"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void shareSendsTheCurrentTabsPage() throws IOException {
        LoaderActivity home = launch(null);
        click(findText(root(home), "排片"));
        // The city page must be shown before sharing, since the share text is built from the shown
        // page's title and URL.
        load(web(home, ScheduleCityFragment.class));
        click(findText(root(home), "城市"));
        // The shared text is the title, a space and the page URL without client=android.
        assertShare(home, "城市排片", "城市排片 " + server.getBaseUrl() + "/schedule/city");

        click(findText(root(home), "影院"));
        load(web(home, CinemaShadowFragment.class));
        click(findText(root(home), "影投"));
        assertShare(home, "影投", "影投 " + server.getBaseUrl() + "/cinema?tab=shadow");
    }

    @Test
    public void otherSchemesStartIntentsOrToastWhenNothingTakesThem() {
        LoaderActivity home = launch(null);
        click(findText(root(home), "排片"));
        WebView web = web(home, ScheduleFragment.class);
        // A phone, a map and a chat link; each should be passed to the system rather than loaded.
        String[] urls = {"tel:4006001234", "baidumap://map/direction?destination=x", "weixin://dl/moments"};
        String[] actions = {Intent.ACTION_DIAL, Intent.ACTION_VIEW, Intent.ACTION_VIEW};
        for (int i = 0; i < urls.length; i++) {
            assertTrue(client(web).shouldOverrideUrlLoading(web, urls[i]));
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(actions[i], intent.getAction());
            assertEquals(urls[i], intent.getDataString());
            // Only the weixin link is marked browsable.
            assertEquals(i == 2, intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        }

        // From here the shadow refuses to start activities nothing resolves, so each link fails to
        // start and the app falls back to a toast.
        shadowOf(home.getApplication()).checkActivities(true);
        // The tel failure has its own message; the other two share the map one.
        String[] toasts = {"拨打电话异常", "未安装百度地图或者百度地图客户端版本较低，请您安装最新版后重试",
                "未安装百度地图或者百度地图客户端版本较低，请您安装最新版后重试"};
        for (int i = 0; i < urls.length; i++) {
            assertTrue(client(web).shouldOverrideUrlLoading(web, urls[i]));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void loadErrorShowsTipAndTapReloadsTheSameUrl() throws IOException {
        LoaderActivity home = launch(null);
        click(findText(root(home), "影院"));
        WebView web = web(home, CinemaLineFragment.class);
        // The URL the tab loaded when it opened; the tap must reload exactly this.
        String url = shadowOf(web).getLastLoadedUrl();
        View tip = ((View) web.getParent()).findViewById(R.id.tip);
        int port = server.getPort();
        // With the server stopped, show() cannot connect and reports ERROR_CONNECT to the client.
        server.stop();
        show(web, url);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertNotNull(findText(tip, "网络不给力"));

        // Restarted on the same port so the saved URL is valid again.
        server = ApiServer.start(port);
        web.loadUrl("about:blank"); // forget the first load, so the tap's own load shows
        // A touch down on the tip is enough to start the reload.
        tip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // A successful load hides the tip again.
        load(web);
        assertEquals(View.GONE, tip.getVisibility());
    }

    /**
     * Clicks 分享 and checks that the chooser wraps a plain-text send carrying the given subject and
     * text.
     */
    private static void assertShare(Activity home, String subject, String text) {
        click(findText(root(home), "分享"));
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(subject, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static void assertPage(WebView web, String path, String title) throws IOException {
        assertEquals(server.getBaseUrl() + path, shadowOf(web).getLastLoadedUrl());
        assertTrue(load(web).contains("<title>" + title + "</title>"));
    }

    private static Fragment page(LoaderActivity home, Class<?> type) {
        // The fragment in the activity's container is the root of the search.
        Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.loader_activity_container);
        return find(f, type);
    }

    /**
     * Depth-first through child fragment managers: the first match in that order is returned, so
     * each type is expected once; null if none.
     */
    private static Fragment find(Fragment parent, Class<?> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
            Fragment inner = find(f, type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private static WebView web(LoaderActivity home, Class<?> type) {
        // The fragment must have a view, so its tab must already have been opened.
        return (WebView) page(home, type).getView().findViewById(R.id.webview);
    }

    private static ViewPager pager(LoaderActivity home, Class<?> type) {
        return (ViewPager) page(home, type).getView().findViewById(R.id.fragment_view_pager);
    }

    private static WebViewClient client(WebView web) {
        return shadowOf(web).getWebViewClient();
    }

    /** Shows the page the app last asked the web view to load; returns its HTML. */
    private static String load(WebView web) throws IOException {
        // Shows the URL last loaded through the app, so pages the app asked for can be played
        // after the fact.
        return show(web, shadowOf(web).getLastLoadedUrl());
    }

    /** Plays the web view for one page: fetches url and reports it to the clients as WebView does. */
    private static String show(WebView web, String url) throws IOException {
        PageWebView shadow = Shadow.extract(web);
        // onPageStarted comes first, before any fetch, as in a real load.
        client(web).onPageStarted(web, url, null);
        String html = null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // A page that does not answer 200 fails the test.
            assertEquals(200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Only a page that loaded is pushed, so a failed load adds no history.
            shadow.pushEntryToHistory(url);
            // The title is the text between the first <title> and </title>; + 7 skips the opening
            // tag.
            shadow.title = html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
            shadow.getWebChromeClient().onReceivedTitle(web, shadow.title);
        } catch (java.net.ConnectException e) {
            client(web).onReceivedError(web, WebViewClient.ERROR_CONNECT, e.toString(), url);
        }
        // Progress 100 and onPageFinished follow both a load and an error, so the app sees each
        // load end either way.
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        client(web).onPageFinished(web, url);
        // Runs the UI work the callbacks posted before the caller asserts.
        idle();
        return html;
    }
}
