/*
 * Feedback form with a text box limited to 200 characters and a contact box that must hold a phone
 * number or email address. Two text watchers keep the counter, clear button and submit button in
 * step with the inputs. The submit click validates the input, copies it into the fields that
 * getRequestParams reads, then calls loadData. onDataLoaded and onError both re-enable submit, and
 * success also leaves the screen. Back asks for confirmation whenever either box holds text.
 */
package com.baidu.movie.moviepro.module.more;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.movie.moviepro.R;
import com.baidu.movie.moviepro.ViewUtil;
import com.baidu.movie.moviepro.base.fragment.BaseFragment;
import com.baidu.movie.moviepro.common.view.CustomDialog;
import com.baidu.movie.moviepro.util.NavigationUtil;
import com.baidu.movie.moviepro.util.ValidateUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackFragment extends BaseFragment {

    private TextView feedCountText;

    private TextView submitButton;

    private EditText feedEditText;

    private EditText contactEditText;

    private View clearButton;

    /**
     * These are snapshots taken at submit time; getRequestParams reads them, not the live text
     * boxes.
     */
    private String feedbackText = "";

    private String contactInfo = "";

    @Override
    protected String getRequestUrl() {
        return "/box/morefun/feedback";
    }

    @Override
    protected Map<String, Object> getRequestParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("feedback", feedbackText);
        params.put("contact", contactInfo);
        return params;
    }

    @Override
    protected void onDataLoaded(JSONObject jsonObject) {
        NavigationUtil.showToast("提交成功，感谢您的反馈");
        submitButton.setEnabled(true);
        // Calls the base back handling directly, skipping this class's confirmation dialog even
        // though the boxes still hold text.
        super.onBackPressed();
    }

    @Override
    protected void onError(int errorCode, String errMsg) {
        NavigationUtil.showToast("网络不给力，请稍后重试");
        // Re-enabled so the user can retry, since submit was disabled when the request started.
        submitButton.setEnabled(true);
    }

    @Override
    protected String getTitle() {
        return "意见反馈";
    }

    @Override
    protected void initContentLayout(LayoutInflater inflater, ViewGroup layoutContainer, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_feedback_fragment, layoutContainer);

        feedEditText = (EditText) view.findViewById(R.id.feed_text);
        feedCountText = (TextView) view.findViewById(R.id.feed_count_text);
        feedCountText.setText("0/200");
        contactEditText = (EditText) view.findViewById(R.id.contact_text);

        submitButton = (TextView) view.findViewById(R.id.feedback_submit);
        submitButton.setSelected(true);
        clearButton = view.findViewById(R.id.img_clear);

        feedEditText.addTextChangedListener(new TextWatcher() {
            String countSuffix = "/200";
            // The colors are read once, when the watcher is built.
            int normalColor = mResources.getColor(R.color.text_gray);
            int overLimitColor = mResources.getColor(R.color.text_red);

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int cnt = s.length();
                // Shows the raw length over the limit; for example, 205 characters gives "205/200"
                // in red. Typing past 200 is not blocked here.
                feedCountText.setText(cnt + countSuffix);
                if (cnt > 200) {
                    feedCountText.setTextColor(overLimitColor);
                } else {
                    feedCountText.setTextColor(normalColor);
                }

                // Submit needs both boxes non-empty. The contact check here uses the untrimmed
                // length, so spaces alone enable the button and the real validation is left to the
                // click handler.
                if (cnt > 0 && contactEditText.length() > 0) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
        });

        contactEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int cnt = s.length();
                if (cnt > 0) {
                    ViewUtil.setVisible(clearButton);
                } else {
                    // Invisible rather than gone, so the button keeps its space in the layout.
                    ViewUtil.setInvisible(clearButton);
                }

                // Mirrors the feedback watcher's rule, so whichever box changes last sets the
                // submit state.
                if (cnt > 0 && feedEditText.length() > 0) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed before validation, and the trimmed value is the one that gets stored and
                // sent.
                final String contact = contactEditText.getText().toString().trim();
                if (ValidateUtil.isPhoneOrEmail(contact)) {
                    final CharSequence feedback = feedEditText.getText();

                    if (feedback.length() > 200) {
                        NavigationUtil.showToast("意见不能超过200个字哦");
                    } else {
                        // The fields are set before loadData because getRequestParams reads them;
                        // submit then stays disabled until onDataLoaded or onError.
                        contactInfo = contact;
                        feedbackText = feedback.toString();
                        loadData(false);
                        submitButton.setEnabled(false);
                    }
                } else {
                    NavigationUtil.showToast("手机号或邮箱格式不正确");
                }

            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the contact box fires its watcher, which hides this button and disables
                // submit.
                contactEditText.setText("");
            }
        });
    }

    @Override
    public void onBackPressed() {
        // With both boxes empty there is nothing to lose, so back proceeds at once; otherwise a
        // dialog asks first.
        if (TextUtils.isEmpty(feedEditText.getText()) && TextUtils.isEmpty(contactEditText.getText())) {
            super.onBackPressed();
        } else {
            CustomDialog dialogBuilder = new CustomDialog(getActivity());
            dialogBuilder.setTitle("提醒").setMessage("确定放弃编辑吗？").setNegativeButton("否", null).setPositiveButton("是", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The qualified super call from the listener reaches the base back handling;
                    // calling onBackPressed here would reopen this dialog.
                    FeedbackFragment.super.onBackPressed();
                }
            }).show();
        }
    }
}
