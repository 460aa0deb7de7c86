/*
 * Builds the settings page row by row into contentLayout, interleaving gap and divider layouts
 * with SelectorView rows. Plain rows open the service notes, feedback and about pages. Switch rows
 * save the push preference and, in debug mode only, the web-test preference. The last row clears
 * the cache directory after a confirm dialog. Its size label is computed on mHandler once after
 * setup and again after each clear. Like the other tabs, the page makes no network request.
 */
package com.baidu.movie.moviepro.homepage;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.baidu.android.pushservice.PushManager;
import com.baidu.movie.moviepro.R;
import com.baidu.movie.moviepro.base.fragment.BaseFragment;
import com.baidu.movie.moviepro.common.view.CustomDialog;
import com.baidu.movie.moviepro.common.view.SelectorView;
import com.baidu.movie.moviepro.AppConfig;
import com.baidu.movie.moviepro.module.more.AboutFragment;
import com.baidu.movie.moviepro.module.more.FeedbackFragment;
import com.baidu.movie.moviepro.module.more.QAQFragment;
import com.baidu.movie.moviepro.Preferences;
import com.baidu.movie.moviepro.util.NavigationUtil;
import com.baidu.movie.moviepro.util.FileUtils;
import com.baidu.movie.moviepro.util.LogUtil;
import com.baidu.movie.moviepro.util.AppUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Map;

import org.json.JSONObject;

public class MoreFragment extends BaseFragment {

	/**
	 * Created in initContentLayout on the thread that builds the view, so posted size updates run
	 * on that thread's looper.
	 */
	private Handler mHandler;

	@Override
	protected void initContentLayout(LayoutInflater inflater, ViewGroup contentLayout, Bundle savedInstanceState) {
		final Context context = getActivity();
		mHandler = new Handler();

		inflater.inflate(R.layout.layout_gap, contentLayout);
		inflater.inflate(R.layout.divider_eaeaea, contentLayout);

		// Each navigation row opens its page through NavigationUtil, with this fragment as host
		// and no arguments.
		SelectorView serviceView = SelectorView.create(context).setTitle("服务说明").setRightText("").setRightImage(0);
		serviceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NavigationUtil.startPage(MoreFragment.this, QAQFragment.class, null);
			}
		});
		contentLayout.addView(serviceView.getRootView());

		inflater.inflate(R.layout.divider_eaeaea, contentLayout);
		inflater.inflate(R.layout.layout_gap, contentLayout);
		inflater.inflate(R.layout.divider_eaeaea, contentLayout);


		// The switch starts checked from the stored push flag. Toggling it saves the new value
		// first, then either starts push work with the push_api_key metadata or stops it.
		View ticketInfo = SelectorView.create(context).setTitle("票房通知").setRightText("").setSwitchImage(0).
				setChecked(Preferences.isPushOpen()).
				setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						Preferences.setPushOpen(isChecked);
						if (isChecked) {
							PushManager.startWork(getActivity(), 0,
									AppUtils.getMetaData(getActivity(), "push_api_key"));
						} else {
							PushManager.stopWork(getActivity());
						}
					}
				}).getRootView();
		contentLayout.addView(ticketInfo);

		// The web-test switch and its spacing are added only when AppConfig reports debug mode.
		if (AppConfig.isDebugMode()) {
			inflater.inflate(R.layout.divider_eaeaea, contentLayout);
			inflater.inflate(R.layout.layout_gap, contentLayout);
			inflater.inflate(R.layout.divider_eaeaea, contentLayout);
			contentLayout.addView(SelectorView.create(context).setTitle("Web测试").setRightText("").setSwitchImage(0).
					setChecked(Preferences.isWebTest()).
					setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							Preferences.setWebTest(isChecked);
						}
					}).getRootView());
		}

		inflater.inflate(R.layout.divider_eaeaea, contentLayout);
		inflater.inflate(R.layout.layout_gap, contentLayout);
		inflater.inflate(R.layout.divider_eaeaea, contentLayout);

		SelectorView feedbackView = SelectorView.create(context).setTitle("意见反馈").setRightText("").setRightImage(0);
		feedbackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NavigationUtil.startPage(MoreFragment.this, FeedbackFragment.class, null);
			}
		});
		contentLayout.addView(feedbackView.getRootView());
		inflater.inflate(R.layout.divider_eaeaea_margin_10, contentLayout);
		SelectorView aboutView = SelectorView.create(context).setTitle("关于我们").setRightText("").setRightImage(0);
		aboutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NavigationUtil.startPage(MoreFragment.this, AboutFragment.class, null);
			}
		});
		contentLayout.addView(aboutView.getRootView());

		inflater.inflate(R.layout.divider_eaeaea, contentLayout);
		inflater.inflate(R.layout.layout_gap, contentLayout);
		inflater.inflate(R.layout.divider_eaeaea, contentLayout);

		final SelectorView cacheView = SelectorView.create(context).setTitle("清空缓存").setRightText("").setRightImage(0);
		cacheView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cancel button has no listener. Only the positive button clears the cache and
				// then refreshes the size label.
				CustomDialog builder = new CustomDialog(context);
				builder.setTitle("要清除所有缓存数据吗？").
						setMessage("缓存可以方便您离线浏览内容").
						setNegativeButton("取消", null).
						setPositiveButton("清除", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								clearCache();
								updateCacheSize(cacheView);
							}
						}).show();
			}
		});

		contentLayout.addView(cacheView.getRootView());
		inflater.inflate(R.layout.divider_eaeaea, contentLayout);
		// Fills in the size label right after the row is added.
		updateCacheSize(cacheView);
	}

	private void clearCache(){
		 // Deletes each entry inside the app cache directory through FileUtils and leaves the
		 // directory itself in place. Any exception is printed and shown as a toast, with its
		 // message when there is one.
		 File file = getActivity().getCacheDir();
		try{
			if (file.exists()){
				File[] files = file.listFiles();
				for (File each: files){
					FileUtils.deleteFile(each);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			NavigationUtil.showToast(e != null && e.getMessage() != null ? "清楚缓存失败   " + e.getMessage(): "清楚缓存失败   ");
		}

	}

	private void updateCacheSize(final SelectorView cacheView){
		mHandler.post(new Runnable() {
			// The context is captured when the Runnable is built, not when it runs.
			Context context = getActivity();
			@Override
			public void run() {
				double cacheSize = 0;
				File file = context.getCacheDir();
				if(file.exists()){
					cacheSize += FileUtils.getFileSize(file);
				}

				DecimalFormat decimalFormat = new DecimalFormat("#0.00");
				// Values over 1000 are divided by 1024 and marked M; all others are marked K, both
				// with two decimals. For example, 2048 gives 2.00M and 512.5 gives 512.50K.
				String fileSize = cacheSize > 1000 ? decimalFormat.format(cacheSize / 1024) + "M" : decimalFormat.format(cacheSize ) + "K";
				LogUtil.logDebugMessage(fileSize);
				cacheView.setRightText(fileSize);
			}
		});
	}

	@Override
	protected String getTitle() {
		return "更多";
	}

	@Override
	protected boolean showBackButton() {
		return false;
	}

	@Override
	protected String getRequestUrl() {
		return null;
	}

	@Override
	protected void onError(int statusCode, String errorMessage) {

	}

	@Override
	protected void onDataLoaded(JSONObject response) {

	}

	@Override
	protected Map<String, Object> getRequestParams() {
		return null;
	}
}
