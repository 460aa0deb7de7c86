/*
 * Launches the warehouse page and checks it against the server's movie list for city 100000. The
 * test checks the city and today's date, one gallery item per listed movie in order, and the
 * box-office list adapter behind the list header. For each of the first two selections, it checks
 * the selected poster's scale and lift and the blurred copy of that poster shown behind the
 * gallery. Native graphics mode makes real bitmaps, so blur pixels can be compared with the served
 * poster's.
 */
package com.baidu.movie.moviepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Gallery;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.movie.moviepro.base.activity.LoaderActivity;
import com.baidu.movie.moviepro.module.boxoffice.WarehouseFragment;
import com.baidu.movie.moviepro.module.boxoffice.entity.MovieListBean;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The warehouse page, which its host starts by name. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WarehouseTest extends AppTestBase {

    @Test
    public void showsCityDateAndTheCitysPostersWithTheSelectedOneGrownOverItsBlur() throws Exception {
        // The page to host is chosen by the fragment's class name in this extra.
        Intent intent = new Intent().putExtra("LoaderActivity.Target", WarehouseFragment.class.getName());
        LoaderActivity page = launch(intent);
        View root = root(page);
        assertNotNull(findText(root, "北京"));
        // Formatted as the page shows it, so the test passes on any day.
        assertNotNull(findText(root, new SimpleDateFormat("yyyy年MM月dd日").format(new Date())));

        final Gallery gallery = (Gallery) root.findViewById(R.id.movie_list_gallery);
        // Both posters must have images before scale and blur can be checked.
        waitFor("posters", () -> gallery.getChildCount() > 1 && poster(gallery.getChildAt(0)).getDrawable() != null
                && poster(gallery.getChildAt(1)).getDrawable() != null);
        JSONArray movies;
        // Fetched directly for comparison: gallery count and names must follow the server's order.
        try (InputStream in = new URL(server.getBaseUrl() + "/box/warehouse/movielist?cityId=100000").openStream()) {
            movies = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data");
        }
        assertEquals(movies.length(), gallery.getAdapter().getCount());
        for (int i = 0; i < movies.length(); i++) {
            assertEquals(movies.getJSONObject(i).getString("movieName"),
                    ((MovieListBean.MovieInfo) gallery.getAdapter().getItem(i)).movieName);
        }
        ListView list = (ListView) root.findViewById(android.R.id.list);
        assertTrue(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() instanceof BoxOfficeAdapter);

        // the selected poster is grown and its blurred image fills the background
        ImageView background = (ImageView) root.findViewById(R.id.gallery_background);
        // Pass 0 checks the initial selection; pass 1 moves to the second poster first.
        for (int selected = 0; selected < 2; selected++) {
            if (selected == 1) { // the user moves on to the next poster
                // Set only around this one call, so it affects just this selection.
                System.setProperty("robolectric.useRealSpinnerSelection", "true");
                gallery.setSelection(1);
                System.clearProperty("robolectric.useRealSpinnerSelection");
                idle();
            }
            assertEquals(selected, gallery.getSelectedItemPosition());
            View item = gallery.getSelectedView();
            // The selected item grows by 11% and is lifted by half the growth: an item 200 high
            // moves by -200 × 0.11 / 2 = -11.
            assertEquals(1.11f, item.getScaleX(), 0.001f);
            assertEquals(-item.getHeight() * 0.11f / 2, item.getTranslationY(), 0.5f);
            // With two items, 1 - selected is the other one, which stays at normal size.
            assertEquals(1f, gallery.getChildAt(1 - selected).getScaleX(), 0.001f);
            Bitmap blur = ((BitmapDrawable) background.getDrawable()).getBitmap();
            // The blur is one eighth of the poster's width: a poster 120 wide gives 15.
            assertEquals(poster(item).getDrawable().getIntrinsicWidth() / 8, blur.getWidth());
            int served;
            try (InputStream in = new URL(movies.getJSONObject(selected).getString("moviePhoto")).openStream()) {
                // The served poster is one colour, so its first pixel is its colour.
                served = BitmapFactory.decodeStream(in).getPixel(0, 0);
            }
            // Compares the blue, green and red bytes (shifts 0, 8, 16) of the blur's centre within
            // 8 each; alpha is not checked.
            for (int shift = 0; shift < 24; shift += 8) {
                assertEquals(served >> shift & 0xFF, blur.getPixel(blur.getWidth() / 2, blur.getHeight() / 2) >> shift & 0xFF, 8);
            }
        }
    }

    private static ImageView poster(View item) {
        return (ImageView) item.findViewById(R.id.gallery_image);
    }
}
