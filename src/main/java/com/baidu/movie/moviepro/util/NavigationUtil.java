/*
 * Static helpers for hiding the keyboard, reaching application resources, showing toasts and
 * opening screens. Navigation calls chain downward: openMovieDetail builds a detail address,
 * openWebPage stores an address under the url key of a Bundle, and startPage or startPageForResult
 * launch the target. They start an Activity target directly, and start any other class through
 * LoaderActivity with the class name in the LoaderActivity.Target extra.
 */
package com.baidu.movie.moviepro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.baidu.movie.moviepro.MovieApplication;
import com.baidu.movie.moviepro.base.activity.LoaderActivity;
import com.baidu.movie.moviepro.base.fragment.BaseWebViewFragment;
import com.baidu.movie.moviepro.common.http.ApiUrls;

public class NavigationUtil {

    public static void hideKeyboard(View v){
        // A null view, or a view without a context, is ignored; the window token tells the input
        // method which window's keyboard to close.
        if(v != null && v.getContext() != null){
            InputMethodManager inputManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
    
    public static LayoutInflater getLayoutInflater(Context context){
        return LayoutInflater.from(context);
    }
    
    public static Context getApplicationContext(){
        return MovieApplication.getInstance();
    }

    public static Resources getResources(){
        return getResources(null);
    }

    public static Resources getResources(Context context){
        // A null context falls back to the application instance, which is what the no-argument
        // overload relies on.
        if(context == null){
            context = getApplicationContext();
        }

        return context.getResources();
    }
    
    /**
	 * 显示消息
	 * @param text 消息文本
	 */
	public static void showToast(String text){
        ToastUtils.show(text);
	}
    
	/**
	 * 打开电影详情
	 * @param fragment 当前Fragment
	 * @param movieId 电影id
	 */
	public static void openMovieDetail(Fragment fragment, long movieId){
		// For movieId 42 the address is the base URL followed by /detail/movie?movieId=42, opened
		// in BaseWebViewFragment.
		openWebPage(fragment, new StringBuilder(ApiUrls.getBaseUrl()).append("/detail/movie?movieId=").append(movieId).toString());
	}
    
	
	/**
	 * 打开电影详情
	 * @param activity 当前Activity
	 * @param movieId 电影id
	 */
	public static void openMovieDetail(Activity activity, long movieId){
		openWebPage(activity, new StringBuilder(ApiUrls.getBaseUrl()).append("/detail/movie?movieId=").append(movieId).toString());
	}
	
    /**
	 * 打开网页
	 * @param fragment 当前Fragment
	 * @param url 网页地址
	 */
	public static void openWebPage(Fragment fragment, String url){
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		// BaseWebViewFragment is not an Activity, so startPage routes it through LoaderActivity,
		// with the url carried in the bundle.
		startPage(fragment, BaseWebViewFragment.class, bundle);
	}
	
    /**
	 * 打开网页
	 * @param activity 当前Activity
	 * @param url 网页地址
	 */
	public static void openWebPage(Activity activity, String url){
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		startPage(activity, BaseWebViewFragment.class, bundle);
	}
    
	/**
	 * 跳转到指定页面
	 * @param fragment 当前Fragment
	 * @param targetFragment 目标Fragment或Activity
	 * @param bundle 参数数据，可无
	 */
	public static void startPage(Fragment fragment, Class<?> targetFragment, Bundle bundle){
		// Returns silently when the fragment is detached, since there is no activity to start
		// from.
		if(fragment == null || fragment.getActivity() == null || targetFragment == null){
			return;
		}
		Intent intent = new Intent();
		if(bundle != null){
			intent.putExtras(bundle);
		}
		// An Activity subclass is started directly; any other class is treated as a fragment for
		// LoaderActivity to host by name.
		if(Activity.class.isAssignableFrom(targetFragment)){
		    intent.setClass(fragment.getActivity(), targetFragment);
		}else{
		    intent.putExtra("LoaderActivity.Target", targetFragment.getName());
            intent.setClass(fragment.getActivity(), LoaderActivity.class);
		}
		fragment.getActivity().startActivity(intent);
	}

	/**
	 * 跳转到指定页面
	 * @param activity 当前Activity
	 * @param targetFragment 目标Fragment或Activity
	 * @param bundle 参数数据，可无
	 */
	public static void startPage(Activity activity, Class<?> targetFragment, Bundle bundle){
		// Works like the fragment variant, but starts from the given activity.
		if(activity == null || targetFragment == null){
			return;
		}
		Intent intent = new Intent();
		if(bundle != null){
			intent.putExtras(bundle);
		}
		if(Activity.class.isAssignableFrom(targetFragment)){
		    intent.setClass(activity, targetFragment);
		}else{
		    intent.putExtra("LoaderActivity.Target", targetFragment.getName());
            intent.setClass(activity, LoaderActivity.class);
		}
		activity.startActivity(intent);
	}

	/**
	 * 跳转到指定页面
	 * @param fragment 当前Fragment
	 * @param targetFragment 目标Fragment或Activity
	 * @param bundle 参数数据，可无
	 * @param requestCode onActivityResult的请求码
	 */
	public static void startPageForResult(Fragment fragment, Class<?> targetFragment, Bundle bundle, int requestCode){
		if(fragment == null || fragment.getActivity() == null || targetFragment == null){
			return;
		}
		Intent intent = new Intent();
		if(bundle != null){
			intent.putExtras(bundle);
		}
		if(Activity.class.isAssignableFrom(targetFragment)){
		    intent.setClass(fragment.getActivity(), targetFragment);
		}else{
		    intent.putExtra("LoaderActivity.Target", targetFragment.getName());
            intent.setClass(fragment.getActivity(), LoaderActivity.class);
		}
		// Started through the host activity, so the result arrives in that activity's
		// onActivityResult with this requestCode.
		fragment.getActivity().startActivityForResult(intent, requestCode);
	}

}
