/*
 * Shows an about screen with a check-update row and a label for the newest version. Tapping the
 * row starts an update check through the UpdateUtil singleton. Each resume rereads the latest
 * version name from that singleton to fill the label and show the new-version flag. The fragment
 * sets up no request of its own: the URL and params are null and both load callbacks are empty.
 */
package com.baidu.movie.moviepro.module.more;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.movie.moviepro.R;
import com.baidu.movie.moviepro.ViewUtil;
import com.baidu.movie.moviepro.base.fragment.BaseFragment;
import com.baidu.movie.moviepro.util.UpdateUtil;

import java.util.Map;

import org.json.JSONObject;

public class AboutFragment extends BaseFragment {

    private TextView newVersionName;

    private View checkUpdateLayout;

    private View updateNewFlag;

    @Override
    protected void initContentLayout(LayoutInflater inflater, ViewGroup layoutContainer, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        View view = inflater.inflate(R.layout.layout_about_fragment, layoutContainer);
        updateNewFlag = view.findViewById(R.id.update_new_flag);
        checkUpdateLayout = view.findViewById(R.id.check_update_layout);

        checkUpdateLayout.setOnClickListener(new View.OnClickListener() {
            // Blocks overlapping checks, because later taps are ignored until onFinish clears the
            // flag; if onFinish never runs, the row stays inert.
            boolean isChecking = false;

            @Override
            public void onClick(View v) {
                if (!isChecking) {
                    isChecking = true;
                    UpdateUtil.getInstance().checkUpdateWithCallback(activity, false, new UpdateUtil.UpdateCallback() {
                        @Override
                        public void onFinish() {
                            isChecking = false;
                        }
                    });
                }
            }
        });

        newVersionName = (TextView) view.findViewById(R.id.new_version_name);
    }

    private void refreshVersionText() {
        String versionName = UpdateUtil.getInstance().getLatestVersionName();
        // Acts only when the version name is non-empty and the flag view exists. For example,
        // "2.3" becomes the prefix plus "V2.3" and the flag is shown, while an empty name leaves
        // both views as they were.
        if (updateNewFlag != null && !TextUtils.isEmpty(versionName)) {
            if (TextUtils.isEmpty(versionName)) {
                newVersionName.setText("");
                ViewUtil.setGone(updateNewFlag);
            } else {
                newVersionName.setText("可更新" + "V" + versionName);
                ViewUtil.setVisible(updateNewFlag);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the label follows whatever version UpdateUtil holds at that
        // moment, not only at creation.
        refreshVersionText();
    }

    @Override
    protected String getRequestUrl() {
        return null;
    }

    @Override
    protected Map<String, Object> getRequestParams() {
        return null;
    }

    @Override
    protected void onDataLoaded(JSONObject jsonObject) {

    }

    @Override
    protected void onError(int errorCode, String errMsg) {

    }

    @Override
    protected String getTitle() {
        return "关于我们";
    }
}
