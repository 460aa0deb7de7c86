/*
 * Pull-to-refresh list of questions and answers, loaded automatically from a fixed path, with a
 * cached response allowed for CacheExpire.D_1. Each response is parsed with GsonUtil into a
 * QAQBean, and its entries are copied into one reused list. The first load builds the QaqAdapter
 * around that list and attaches it; later loads only notify it.
 */
package com.baidu.movie.moviepro.module.more;

import android.widget.LinearLayout;
import android.widget.ListView;

import com.baidu.movie.moviepro.QaqAdapter;
import com.baidu.movie.moviepro.base.fragment.PullToRefreshListFragment;
import com.baidu.movie.moviepro.common.http.CacheExpire;
import com.baidu.movie.moviepro.module.more.entity.QAQBean;
import com.baidu.movie.moviepro.util.GsonUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class QAQFragment extends PullToRefreshListFragment {

    private ListView mListView;
    private List<QAQBean.Data> questionList;
    private QaqAdapter qaqAdapter;

    @Override
    protected void initContent(PullToRefreshBase<ListView> pullListView, LinearLayout layoutContainer) {
        // Kept for onDataLoaded, which attaches the adapter to this view, so initContent must run
        // before the first data arrives.
        mListView = pullListView.getRefreshableView();
    }

    @Override
    protected String getRequestUrl() {
        return "/box/morefun/servicedesc";
    }

    @Override
    protected Map<String, Object> getRequestParams() {
        return null;
    }

    @Override
    protected boolean isAutoLoad() {
        return true;
    }

    @Override
    protected CacheExpire getCacheExpire() {
        return CacheExpire.D_1;
    }

    @Override
    protected void onDataLoaded(JSONObject jsonObject) {
        try {
            QAQBean qaqBean = GsonUtil.fromJson(jsonObject.toString(), QAQBean.class);
            List<QAQBean.Data> questions = qaqBean.data;

            if (questionList == null) {
                questionList = new ArrayList<QAQBean.Data>();
            }
            // Cleared and refilled in place so the list object given to setData stays the same
            // one; a null data array leaves it empty.
            questionList.clear();
            if (questions != null) {
                for (QAQBean.Data question : questions) {
                    questionList.add(question);
                }
            }

            if (qaqAdapter == null) {
                qaqAdapter = new QaqAdapter(getActivity());
                qaqAdapter.setData(questionList);
                mListView.setAdapter(qaqAdapter);
            } else {
                qaqAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // Any parsing failure becomes error code -1, and onError here does nothing.
            onError(-1, e == null ? null : e.getMessage());
        }
    }

    @Override
    protected void onError(int errorCode, String errMsg) {

    }

    @Override
    protected String getTitle() {
        return "服务说明";
    }
}
