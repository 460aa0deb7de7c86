/*
 * Holds the row views found once after inflation, so the list adapters can rebind recycled rows
 * without new lookups.
 */
package com.baidu.movie.moviepro;

import android.widget.ImageView;
import android.widget.TextView;

public class MovieItemHolder {
	public ImageView posterView;
	public TextView nameView;
	public TextView tagView;
	public TextView boxView;

	public TextView infoView1;
	public TextView infoView2;
	public TextView infoView3;
	public TextView infoView4;
}
