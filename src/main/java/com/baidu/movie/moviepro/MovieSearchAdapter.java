/*
 * Backs a flat search-result list with one row per MovieDetail, using the same row layout and
 * holder as the dated movie list. setData swaps the list reference, and getCount, getItem and
 * getView all read from it by position. Each row shows the poster, name, run time and type,
 * director, actors, release date, a player-type tag, and either box office or a want-to-see count.
 */
package com.baidu.movie.moviepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.movie.moviepro.module.search.entity.MovieDetail;
import com.baidu.movie.moviepro.util.NavigationUtil;
import com.baidu.movie.moviepro.util.NumberFormats;
import com.bumptech.glide.Glide;

import java.util.List;

public class MovieSearchAdapter extends BaseAdapter {

    private List<MovieDetail> movies;
    private Activity mActivity;

    public MovieSearchAdapter(Activity activity) {
        mActivity = activity;
    }

    /**
     * Keeps the given list itself and does not notify observers, so the rows change only once
     * notifyDataSetChanged is called. A null list shows zero rows.
     */
    public void setData(List<MovieDetail> d) {
        movies = d;
    }

    @Override
    public int getCount() {
        return movies == null ? 0 : movies.size();
    }

    /**
     * Returns null only when no list is set; any other index goes straight to List.get.
     */
    public MovieDetail getMovie(int i) {
        if (movies == null) {
            return null;
        } else {
            return movies.get(i);
        }
    }

    @Override
    public Object getItem(int position) {
        return getMovie(position);
    }

    /**
     * Parses movieId; a missing detail or an id that is null or not a number yields 0.
     */
    @Override
    public long getItemId(int position) {
        MovieDetail detail = getMovie(position);
        if (detail != null) {
            String id = detail.movieId;
            try {
                return Long.parseLong(id);
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row brings its holder through the tag, so the view lookups below run once per
        // inflated row.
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

            convertView.setTag(holder);
        } else {
            holder = (MovieItemHolder) convertView.getTag();
        }

        MovieDetail detail = getMovie(position);
        if (detail != null) {
            Glide.with(mActivity).load(detail.moviePhoto).into(holder.posterView);
            holder.nameView.setText(detail.movieName);
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.equals(detail.runTime, "0")) {
                sb.append(detail.runTime).append("分钟，");
            }
            sb.append(detail.movieType);
            // Unlike the dated list, infoView1 here carries run time and type and is never hidden,
            // and director and actors move down to infoView2 and infoView3.
            holder.infoView1.setText(sb.toString());

            if (TextUtils.isEmpty(detail.director)) {
                ViewUtil.setGone(holder.infoView2);
            } else {
                holder.infoView2.setText("导演：" + detail.director);
                ViewUtil.setVisible(holder.infoView2);
            }

            if (TextUtils.isEmpty(detail.movieActor)) {
                ViewUtil.setGone(holder.infoView3);
            } else {
                holder.infoView3.setText("演员：" + detail.movieActor);
                ViewUtil.setVisible(holder.infoView3);
            }

            // The release date is set as it is, even when empty, and this view's visibility is
            // never changed.
            holder.infoView4.setText(detail.releaseDate);

            String strPlayer = detail.playerType;
            if (!TextUtils.isEmpty(strPlayer) && !strPlayer.equals("2D")) {
                holder.tagView.setText(strPlayer);
                ViewUtil.setVisible(holder.tagView);
            } else {
                ViewUtil.setGone(holder.tagView);
            }

            String boxText = "";

            // Same rule as the dated list: a playType above 1 shows box office in units of 亿 with
            // two decimals or 万 with one decimal, and otherwise shows the want-to-see count. A
            // zero box office, an amount too small for either unit, or a zero count falls back to
            // the no-data text.
            if (detail.playType > 1) {
                if (detail.boxoffice > 0) {
                    StringBuilder boxBuilder = new StringBuilder();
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

            // No click listener is set on these rows, so tapping a search result opens nothing
            // from this adapter.
            holder.boxView.setText(boxText);
        }
        return convertView;
    }
}
