/*
 * Launches the home screen and drives its tab bar with the inherited launch, root, findText, click
 * and idle helpers. It checks the five tab labels and which tab is selected. It checks that
 * revisiting a tab reuses its child fragment and only toggles its hidden state. It also checks
 * that back first returns to the box-office tab and only a second back finishes the activity.
 */
package com.baidu.movie.moviepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import com.baidu.movie.moviepro.base.activity.LoaderActivity;
import com.baidu.movie.moviepro.homepage.CinemaFragment;
import com.baidu.movie.moviepro.homepage.HomeFragment;
import com.baidu.movie.moviepro.homepage.MoreFragment;

import java.util.List;

import org.junit.Test;

/** The home screen's five tabs. */
public class HomeTest extends AppTestBase {

    @Test
    public void tabsShowTheirPagesAndBackReturnsToBoxOffice() {
        // With a null intent the activity hosts HomeFragment in its container, which the cast
        // below relies on.
        LoaderActivity activity = launch(null);
        View root = root(activity);
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.loader_activity_container);
        assertNotNull(home);
        for (String tab : new String[] {"票房", "排片", "影院", "影片", "更多"}) {
            assertNotNull(tab, findText(root, tab));
        }
        assertTrue(root.findViewById(R.id.tab_box_office).isSelected());

        click(findText(root, "更多"));
        assertTrue(root.findViewById(R.id.tab_more).isSelected());
        assertNotNull(findText(root, "服务说明"));
        click(findText(root, "影院"));
        assertNotNull(findText(root, "院线"));
        // Once another tab is chosen, the more page's text must no longer be found.
        assertEquals(null, findText(root, "服务说明"));

        // a tab's page is added once, then only shown or hidden
        List<Fragment> children = home.getChildFragmentManager().getFragments();
        click(findText(root, "更多"));
        // The child fragment count must not grow on a second visit to the more tab.
        assertEquals(children.size(), home.getChildFragmentManager().getFragments().size());
        Fragment more = find(home, MoreFragment.class);
        Fragment cinema = find(home, CinemaFragment.class);
        assertFalse(more.isHidden());
        assertTrue(cinema.isHidden());
        assertSame(more, find(home, MoreFragment.class));

        // Back from a non-default tab switches to box office and hides the current page instead of
        // finishing. idle runs the queued main-thread work so the switch is applied before the
        // checks.
        activity.onBackPressed();
        idle();
        assertTrue(root.findViewById(R.id.tab_box_office).isSelected());
        assertTrue(more.isHidden());
        assertFalse(activity.isFinishing());

        // On the box-office tab back is no longer absorbed, so the activity finishes.
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns the first child fragment of the given type, or null. The callers dereference the
     * result, so a page that was never added fails the test there.
     */
    private static Fragment find(HomeFragment home, Class<?> type) {
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }
}
