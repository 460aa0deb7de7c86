/*
 * Shows movies grouped into dated sections for a pinned-header list: each section is one date key,
 * and its rows are that date's MovieDetail entries. updateData merges a JSON object keyed by date
 * into a map and a sorted key list, and every count and view method reaches its data by section
 * position through that list. Successive calls page toward earlier dates, because lastDate
 * remembers the previous first date and a later call adds only keys below it. Posters load with
 * Glide, and tapping a row opens the movie detail screen when its id parses to a positive number.
 */
package com.baidu.movie.moviepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.movie.moviepro.common.view.pinnedheader.PinnedHeaderAdapter;
import com.baidu.movie.moviepro.module.movie.entity.MovieBean;
import com.baidu.movie.moviepro.module.search.entity.MovieDetail;
import com.baidu.movie.moviepro.util.DateFormatUtil;
import com.baidu.movie.moviepro.util.GsonUtil;
import com.baidu.movie.moviepro.util.NavigationUtil;
import com.baidu.movie.moviepro.util.NumberFormats;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MovieDateAdapter extends PinnedHeaderAdapter {

    /**
     * Parsed data per date key. Entries are added by updateData and never removed, so a key
     * dropped from sectionKeys stays here but is no longer reached.
     */
    private Map<String, MovieBean.MovieData> movieDataByDate;

    /**
     * Date keys in ascending string order. A section index is a position in this list, so both
     * views and counts resolve through it.
     */
    private List<String> sectionKeys;

    private Activity mActivity;

    /**
     * Plain string order. It matches date order only when the keys and DateFormatUtil.formatDate output
     * share a fixed-width, most-significant-first layout.
     */
    private Comparator<String> keyComparator;
    
    /**
     * First date key of the previous updateData call, or null before the first call. Later calls
     * accept only data keys strictly below it, so each call adds an earlier window.
     */
    private String  lastDate;

    /**
     * The activity is used for layout inflation, for Glide loading and as the context for opening
     * the detail screen.
     */
    public MovieDateAdapter(Activity activity){
        this.mActivity = activity;
        keyComparator = new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        };
    }

    /**
     * Rebuilds the section list for a load starting at firstDate and refreshes the list; a null
     * argument makes the call do nothing. Old keys at or after firstKey are kept, data keys in
     * [firstKey, lastDate) are parsed and added, and the combined list is sorted. For example,
     * with keys d1 < d2 < d3, a first call starting at d2 loads d2 and d3 and sets lastDate to d2;
     * a second call starting at d1 keeps d2 and d3 and adds only d1.
     */
    public void updateData(JSONObject data, Date firstDate) {
        if (data != null && firstDate != null) {
            if (movieDataByDate == null) {
                movieDataByDate = new HashMap<String, MovieBean.MovieData>();
            }
            if (sectionKeys == null) {
                sectionKeys = new ArrayList<String>();
            }
            String firstKey = DateFormatUtil.formatDate(firstDate);
            // Collected before the clear below, because the clear would otherwise drop sections
            // already shown.
            List<String> keptKeys = new ArrayList<String>();
            for(String key : sectionKeys){
                if(key.compareTo(firstKey)>=0){
                    keptKeys.add(key);
                }
            }
            if (movieDataByDate == null) {
                movieDataByDate = new HashMap<String, MovieBean.MovieData>();
            }
            sectionKeys.clear();
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    // Keys are compared as strings against the formatted dates. With no lastDate
                    // yet, every key from firstKey on is accepted.
                    if(key.compareTo(firstKey)>=0 && (lastDate==null || key.compareTo(lastDate)<0)){
                        // Each value is turned back into a string and parsed into MovieData. A
                        // JSONException from get skips just that key after printing the trace.
                        MovieBean.MovieData movieData = GsonUtil.fromJson(data.get(key).toString(), MovieBean.MovieData.class);
                        sectionKeys.add(key);
                        movieDataByDate.put(key, movieData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Kept keys are added after the new ones, and the sort then restores date order across
            // both groups.
            sectionKeys.addAll(keptKeys);
            Collections.sort(sectionKeys,keyComparator);
            // Stored only after filtering, so the filter above still used the previous call's
            // first date.
            lastDate = firstKey;
            notifyDataSetChanged();
        }
    }

    /**
     * Resolves the section to its date key, then the position within that date's detail list.
     * Returns null only for a negative index or before the first updateData.
     */
    public MovieDetail getDetail(int section, int position) {
        if (section >= 0 && position >= 0 && movieDataByDate != null) {
            List<MovieDetail> details = movieDataByDate.get(sectionKeys.get(section)).detail;
            return details.get(position);
        } else {
            return null;
        }
    }

    @Override
    public Object getItem(int section, int position) {
        return getDetail(section, position);
    }

    /**
     * Parses the movie id string. A missing detail, or an id that is null or not a number, gives
     * 0, which the row click treats as no movie.
     */
    @Override
    public long getItemId(int section, int position) {
        MovieDetail detail = getDetail(section, position);
        if (detail != null) {
            String id = detail.movieId;
            try {
                return Long.parseLong(id);
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    @Override
    public int getSectionCount() {
        return sectionKeys == null ? 0 : sectionKeys.size();
    }

    @Override
    public int getSectionItemCount(int section) {
        // Number of details under the date key at this section; 0 before any data has loaded.
        return movieDataByDate == null ? 0 : movieDataByDate.get(sectionKeys.get(section)).detail.size();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getSectionView(int section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = NavigationUtil.getLayoutInflater(mActivity).inflate(R.layout.item_movie_list_section_header, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.section_header_date_text);
        // The header shows the date field parsed from the JSON value, not the key itself.
        String date = movieDataByDate.get(sectionKeys.get(section)).date;
        textView.setText(date);
        return convertView;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getChildView(final int section, final int position, View convertView, ViewGroup parent) {
        // A recycled row carries its holder in the tag, so the findViewById lookups run only once
        // per inflated row.
        MovieItemHolder holder = null;
        if (convertView == null) {
            convertView = NavigationUtil.getLayoutInflater(mActivity).inflate(R.layout.item_search_movie, null);
            holder = new MovieItemHolder();
            holder.posterView = (ImageView) convertView.findViewById(R.id.search_movie_img);
            holder.nameView = (TextView) convertView.findViewById(R.id.search_movie_name);
            holder.tagView = (TextView) convertView.findViewById(R.id.search_movie_tag);
            holder.boxView = (TextView) convertView.findViewById(R.id.search_movie_box);
            holder.infoView1 = (TextView) convertView.findViewById(R.id.search_movie_info1);
            holder.infoView2 = (TextView) convertView.findViewById(R.id.search_movie_info2);
            holder.infoView3 = (TextView) convertView.findViewById(R.id.search_movie_info3);
            holder.infoView4 = (TextView) convertView.findViewById(R.id.search_movie_info4);
            // Applied only at inflation. Later binds put the movie id text here without changing
            // its visibility.
            ViewUtil.setInvisible(holder.infoView1);
            convertView.setTag(holder);
        } else {
            holder = (MovieItemHolder) convertView.getTag();
        }

        MovieDetail detail = getDetail(section, position);
        if (detail != null) {
            holder.infoView1.setText(detail.movieId);
            Glide.with(mActivity).load(detail.moviePhoto).into(holder.posterView);
            holder.nameView.setText(detail.movieName);

            StringBuilder sb = new StringBuilder();
            // A run time of "0" is left out, so only the movie type remains in that line.
            if (!TextUtils.equals(detail.runTime, "0")) {
                sb.append(detail.runTime).append("分钟，");
            }
            sb.append(detail.movieType);
            holder.infoView2.setText(sb.toString());
            if (TextUtils.isEmpty(detail.director)) {
                ViewUtil.setGone(holder.infoView3);
            } else {
                holder.infoView3.setText("导演：" + detail.director);
                ViewUtil.setVisible(holder.infoView3);
            }
            if (TextUtils.isEmpty(detail.movieActor)) {
                ViewUtil.setGone(holder.infoView4);
            } else {
                holder.infoView4.setText("演员：" + detail.movieActor);
                ViewUtil.setVisible(holder.infoView4);
            }

            String strPlayer = detail.playerType;
            // An empty player type or plain 2D hides the tag; any other value is shown as text.
            if (!TextUtils.isEmpty(strPlayer) && !strPlayer.equals("2D")) {
                holder.tagView.setText(strPlayer);
                ViewUtil.setVisible(holder.tagView);
            } else {
                ViewUtil.setGone(holder.tagView);
            }

            String boxText = "";

            // A playType above 1 shows box office. Otherwise it shows the count of people who want
            // to see the movie, so focus 1200 gives "1200人想看".
            if (detail.playType > 1) {
                if (detail.boxoffice > 0) {
                    StringBuilder boxBuilder = new StringBuilder();
                    // For example, 250000000 gives 2.5 in 亿 and 35000 gives 3.5 in 万. If nothing
                    // is appended, boxText stays empty and the fallback below applies.
                    if (detail.boxoffice / 100000000 > 0) {
                        boxBuilder.append(NumberFormats.twoDecimalFormat.format(detail.boxoffice * 1.0 / 100000000)).append("亿票房");
                    } else if (detail.boxoffice / 10000 > 0) {
                        boxBuilder.append(NumberFormats.oneDecimalFormat.format(detail.boxoffice / 10000d)).append("万票房");
                    }
                    boxText = boxBuilder.toString();
                }
            } else {
                if (detail.focus > 0) {
                    boxText = detail.focus + "人想看";
                }
            }
            if (TextUtils.isEmpty(boxText)) {
                boxText = "暂无票房数据";
            }

            holder.boxView.setText(boxText);
            // Set on every bind so that a recycled row points at its current section and position.
            // The id is read at click time, and only a positive id opens the detail screen.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long movieId = getItemId(section, position);
                    if (movieId > 0) {
                        NavigationUtil.openMovieDetail(mActivity, movieId);
                    }
                }
            });
        }
        return convertView;
    }

}
