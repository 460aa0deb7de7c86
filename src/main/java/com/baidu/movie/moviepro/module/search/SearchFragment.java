/*
 * Search screen that shows hot search words until the user types, then shows keyword results from
 * the server. The base class loads hot words through getRequestUrl and onDataLoaded. Typing in the
 * top bar's edit field runs afterTextChanged, which cancels the pending search and then either
 * reloads hot words for a blank keyword or sends a search whose callbacks fill the result list.
 * The hot-word grid, result list, no-data view and progress bar share one screen: showLoading
 * hides the first three, and each success path shows one of them again. Tapping a hot word writes
 * it into the edit field, so it follows the same path as typing.
 */
package com.baidu.movie.moviepro.module.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.movie.moviepro.MovieSearchAdapter;
import com.baidu.movie.moviepro.R;
import com.baidu.movie.moviepro.ViewUtil;
import com.baidu.movie.moviepro.base.fragment.BaseFragment;
import com.baidu.movie.moviepro.common.http.CacheExpire;
import com.baidu.movie.moviepro.common.http.HttpCallback;
import com.baidu.movie.moviepro.common.http.HttpRequester;
import com.baidu.movie.moviepro.module.search.entity.HotSearchBean;
import com.baidu.movie.moviepro.module.search.entity.MovieDetail;
import com.baidu.movie.moviepro.module.search.entity.SearchBean;
import com.baidu.movie.moviepro.util.GsonUtil;
import com.baidu.movie.moviepro.util.NavigationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SearchFragment extends BaseFragment implements TextWatcher{

    /**
     * Hot-word endpoint, which the base class loads with the H_1 expiry returned below.
     */
    @Override
    protected String getRequestUrl() {
        return "/box/warehouse/hitsearch";
    }

    @Override
    protected CacheExpire getCacheExpire() {
        return CacheExpire.H_1;
    }

    @Override
    protected Map<String, Object> getRequestParams() {
        // Supplies no parameters for the hot-word request.
        return null;
    }

    @Override
    protected void onDataLoaded(JSONObject data) {
        try {
            // Parses the hot-word payload and rebuilds the grid in place: the list and the adapter
            // are created on the first load only, and later loads reuse them. If bean.data is null
            // the loop throws, so the catch reports it through onError, which just hides the
            // progress bar.
            HotSearchBean bean = GsonUtil.fromJson(data.toString(), HotSearchBean.class);
            final List<HotSearchBean.Data> hotWords = bean.data ;
            if(hotSearchData == null){
                hotSearchData = new ArrayList<Map<String,Object>>();
            }
            if(hotSearchAdapter == null){
                hotSearchAdapter = new HotSearchAdapter(getActivity(), hotSearchData, R.layout.item_hot_search, new String[]{"word"},
                        new int[] {R.id.hot_search_text});
                hotSearchView.setAdapter(hotSearchAdapter);
            }
            // Clearing first makes a reload replace the old words instead of appending to them;
            // the adapter keeps this same list, so notifyDataSetChanged is enough to redraw.
            hotSearchData.clear();
            for (HotSearchBean.Data hotWord : hotWords) {
                Map<String, Object> item = new HashMap<String, Object>();
                // The key must match the adapter's from array, which binds word into
                // hot_search_text.
                item.put("word", hotWord.word);
                hotSearchData.add(item);
            }
            hotSearchAdapter.notifyDataSetChanged();
            hideProgress();
            ViewUtil.show(hotSearchLayout);
        } catch (Exception e) {
            // 数据解析失败
            onError(-1, "数据解析出错了");
        }
    }

    @Override
    protected boolean isAutoLoad() {
        return true;
    }

    /**
     * Only hides the progress bar; the search callback calls showErrorState right after this.
     */
    @Override
    protected void onError(int code, String msg) {
        hideProgress();
    }

    @Override
    protected String getTitle() {
        return null;
    }
    
    @Override
    protected void initContentLayout(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // inflate with a parent attaches the layout and returns the parent, so the lookups below
        // search the whole content container.
        View view = inflater.inflate(R.layout.layout_search_fragment, parent);
        hotSearchView = (GridView) view.findViewById(R.id.hot_search_view);
        progressBar = (ProgressBar) view.findViewById(R.id.search_progress_bar);
        hotSearchLayout = view.findViewById(R.id.hot_search_layout);
        searchResultList = (ListView) view.findViewById(R.id.search_result);
        searchResultList.setOnTouchListener(new View.OnTouchListener() {
            
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dragging the result list dismisses the keyboard; returning false keeps scrolling
                // and item clicks working.
                NavigationUtil.hideKeyboard(v);
                return false;
            }
        });
        searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only positive row ids open a detail page, and the row id is passed on as the
                // movie id.
                if(id > 0){
                    NavigationUtil.openMovieDetail(SearchFragment.this, id);
                }
            }
        });
        noDataView = view.findViewById(R.id.search_no_data);
    }
    
    @Override
    protected void showLoading(){
        // Called when a search starts: only the progress bar stays visible until the response
        // decides which content view to show.
        showProgress();
        ViewUtil.hide(hotSearchLayout);
        ViewUtil.hide(searchResultList);
        ViewUtil.hide(noDataView);
    }
    
    private void showProgress(){
        ViewUtil.show(progressBar);
    }
    
    private void hideProgress(){
        ViewUtil.hide(progressBar);
    }
    
    @Override
    protected View createTopBar(LayoutInflater inflater, ViewGroup parent) {
        View topBarView = inflater.inflate(R.layout.layout_sarch_top_bar, parent);
        topBarView.findViewById(R.id.search_cancel_text).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        searchEdit = (EditText)topBarView.findViewById(R.id.search_edit);
        // The fragment itself is the watcher, so every change to the field, including setText from
        // the clear button or a hot-word tap, starts a new search or a reload.
        searchEdit.addTextChangedListener(this);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
                @Override  
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
                    // The search key only hides the keyboard, because searching already happens on
                    // each text change; returning false lets the default editor handling continue.
                    if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED  
                            || actionId == EditorInfo.IME_ACTION_SEARCH) {  
                        NavigationUtil.hideKeyboard(v);
                    }
                    return false; 
                }
        });
        clearButton = topBarView.findViewById(R.id.img_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The empty text runs afterTextChanged, which hides this button and reloads the
                // hot words.
                searchEdit.setText("");
            }
        });
        return topBarView;
    }

    private EditText searchEdit;
    private GridView hotSearchView;

    private View hotSearchLayout;
    private ListView searchResultList;
    /**
     * One list instance serves the whole fragment life; the result adapter receives it once, so
     * later searches clear and refill it in place.
     */
    private List<MovieDetail> searchResults;
    private MovieSearchAdapter searchResultAdapter;
    private HotSearchAdapter hotSearchAdapter;
    private List<Map<String, Object>> hotSearchData;
    private ProgressBar progressBar;
    private View noDataView;
    private View clearButton;
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Visibility follows the raw length while the search uses the trimmed keyword, so a text
        // of two spaces shows the clear button yet reloads the hot words.
        if(s.length() > 0){
            ViewUtil.show(clearButton);
        }else{
            ViewUtil.hide(clearButton);
        }
        // Dropping the pending request keeps a slow answer for an older keyword from overwriting
        // the results for a newer one; Volley delivers no response to a cancelled request.
        if(searchCall != null && !searchCall.isCanceled()){
            searchCall.cancel();
        }
        String keyword = s.toString().trim();
        // An empty or blank keyword returns to the hot-word view by reloading it.
        if(TextUtils.isEmpty(keyword)){
            // show hot search view
            loadData(true);
        }else{
            // show search result view
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("word", keyword);
            // The returned request is kept so the next keystroke can cancel it; its onStart
            // switches the screen to the loading state.
            searchCall = HttpRequester.getInstance().requestMap("/box/warehouse/search", params, new HttpCallback() {
                
                @Override
                public void onSuccess(JSONObject data) {
                    // A response can arrive after the view is gone, and it is then dropped.
                    if (isViewActive()) {
                        hideProgress();
                        try {
                            SearchBean bean = GsonUtil.fromJson(data.toString(), SearchBean.class);
                            final List<MovieDetail> movieList = bean.data ;
                            if( searchResults == null){
                                searchResults = new ArrayList<MovieDetail>();
                            }
                            searchResults.clear();
                            // No match shows the no-data view while the result list stays hidden
                            // from showLoading. Otherwise the adapter is created on the first
                            // non-empty answer and only notified after that, since it holds
                            // searchResults.
                            if(movieList == null || movieList.isEmpty()){
                                ViewUtil.show(noDataView);
                            }else{
                                for (MovieDetail movieDetail : movieList) {
                                    searchResults.add(movieDetail);
                                }
                                if(searchResultAdapter == null){
                                    searchResultAdapter = new MovieSearchAdapter(getActivity());
                                    searchResultAdapter.setData(searchResults);
                                    searchResultList.setAdapter(searchResultAdapter);
                                }else{
                                    searchResultAdapter.notifyDataSetChanged();
                                }
                                ViewUtil.show(searchResultList);
                            }
                        } catch (Exception e) {
                            // 数据解析失败
                            onError(-1, "数据解析出错了");
                        }
                    }
                }
                
                @Override
                public void onStart() {
                    showLoading();
                }
                
                @Override
                public void onError(int errorCode, String error) {
                    if (isViewActive()) {
                        // Hides the progress bar first, then lets the base class show its error
                        // state.
                        SearchFragment.this.onError(errorCode, error);
                        showErrorState();
                    }
                }
            });
        }
    }
    
    /**
     * Last search request sent; null until the first non-empty keyword.
     */
    private JsonObjectRequest searchCall;
    
    /**
     * Non-static so each row click can read hotSearchData and write into searchEdit.
     */
    class HotSearchAdapter extends SimpleAdapter{
        
        public HotSearchAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource, String[] from,
                int[] to) {
            super(context, data, resource, from, to);
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View itemView = super.getView(position, convertView, parent);
            // A listener is set on each bind, so a recycled row picks up the position it now
            // shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    try {
                        // The word lands in the edit field, which starts a search through
                        // afterTextChanged; the catch covers a position that no longer exists
                        // after the list was refilled.
                        String hotSearchText = hotSearchData.get(position).get("word").toString();
                        searchEdit.setText(hotSearchText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return itemView;
        }
    }
    
}
