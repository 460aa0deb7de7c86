/*
 * Hosts a single page fragment. On first creation it builds the class named by the target extra by
 * reflection, passes the intent extras as its arguments and adds it to the container; after
 * recreation it takes the fragment the manager restored. Back presses go to the page when it is a
 * BaseFragment. Activity and permission results go to the page only when their request code
 * carries no fragment index, and the update permission code also goes to UpdateUtil.
 */
package com.baidu.movie.moviepro.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.movie.moviepro.R;
import com.baidu.movie.moviepro.base.fragment.BaseFragment;
import com.baidu.movie.moviepro.homepage.HomeFragment;
import com.baidu.movie.moviepro.util.UpdateUtil;

/**
 * 通用页面容器：显示 intent 中 "LoaderActivity.Target" 指定的Fragment（缺省为首页），
 * intent 的 extras 作为它的参数；返回键、Activity结果和权限结果都交给它处理。
 */
public class LoaderActivity extends AppCompatActivity {

    private static final String EXTRA_TARGET = "LoaderActivity.Target";

    /** UpdateUtil 申请存储权限用的请求码 */
    public static final int REQUEST_CODE_UPDATE_PERMISSION = 120;

    private static final String TAG = "LoaderActivity";

    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_loader_activity);

        // Adding a new fragment here would place a second page over the one the manager restored.
        if (savedInstanceState != null) {
            // The fragment manager brings the page back by itself.
            fragment = getSupportFragmentManager().findFragmentById(R.id.loader_activity_container);
            return;
        }

        String target = getIntent().getStringExtra(EXTRA_TARGET);
        // A missing or empty target opens HomeFragment.
        if (TextUtils.isEmpty(target)) {
            target = HomeFragment.class.getName();
        }
        // The class needs a public no-argument constructor; a wrong name, a failing constructor or
        // a class that is not a Fragment all land in the catch and close the activity.
        try {
            fragment = (Fragment) Class.forName(target).newInstance();
        } catch (Exception e) {
            Log.e(TAG, "cannot create page " + target, e);
            finish();
            return;
        }
        // Extras may be null; BaseFragment then falls back to an empty bundle.
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.loader_activity_container, fragment).commit();
    }

    /**
     * Re-reads the container lazily when the field is still unset, so the handlers below do not
     * depend on onCreate having found the page.
     */
    private Fragment getPage() {
        if (fragment == null) {
            fragment = getSupportFragmentManager().findFragmentById(R.id.loader_activity_container);
        }
        return fragment;
    }

    @Override
    public void onBackPressed() {
        Fragment page = getPage();
        // A BaseFragment handles back itself (by default it finishes the activity), so super is
        // not called as well.
        if (page instanceof BaseFragment) {
            ((BaseFragment) page).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Results of activity.startActivityForResult are not routed to fragments by the support
     * library, so they are handed to the page here. Codes started from a fragment carry an index
     * in the upper 16 bits and have already been delivered.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment page = getPage();
        // For example code 120 has zero upper bits and is forwarded, while a fragment-started code
        // such as 0x00010078 is not, since the super call already delivered it.
        if (page != null && (requestCode & 0xffff0000) == 0) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment page = getPage();
        if (page != null && (requestCode & 0xffff0000) == 0) {
            page.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Checked separately from the page, so UpdateUtil receives its permission result whatever
        // page is shown.
        if (requestCode == REQUEST_CODE_UPDATE_PERMISSION) {
            UpdateUtil.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }
}
