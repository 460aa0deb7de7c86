/*
 * Builds GET URLs under ApiUrls.getBaseUrl(), queues them on a lazily created Volley queue and
 * turns each JSON reply into an HttpCallback call: status 0 goes to onSuccess, and any other or
 * missing status, as well as a network error, goes to onError. When requestMapExpire gets a
 * CacheExpire, a successful reply is stored in a file named by the MD5 of the full URL under the
 * app cache's http folder, and later requests for that URL read the file instead of the network
 * while its age is below the limit. The singleton, its request queue and the main-thread handler
 * are shared by all requests.
 */
package com.baidu.movie.moviepro.common.http;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.baidu.movie.moviepro.MovieApplication;
import com.baidu.movie.moviepro.util.LogUtil;
import com.baidu.movie.moviepro.util.Md5Utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the app's GET requests through its one Volley queue. A response with status 0 counts as
 * success; with a CacheExpire it is also kept in the cache folder and reused while younger than
 * that.
 */
public class HttpRequester {

    private static final String TAG = "HttpRequester";

    private static HttpRequester instance;

    private RequestQueue requestQueue;

    /**
     * Cached results are posted here instead of being delivered inline, so onSuccess runs on the
     * main thread after requestMapExpire has returned.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private HttpRequester() {
    }

    public static synchronized HttpRequester getInstance() {
        if (instance == null) {
            instance = new HttpRequester();
        }
        return instance;
    }

    /**
     * Appends the params to the url as a UTF-8 encoded query; a null value is sent empty.
     */
    public static String buildGetUrl(String url, Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        // Entries are joined in the map's iteration order. Example: url "/list" with {page=2,
        // q=null} gives "/list?page=2&q=".
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Entries with a null key are dropped; if every key is null the url comes back
            // unchanged.
            if (entry.getKey() == null) {
                continue;
            }
            if (query.length() > 0) {
                query.append('&');
            }
            Object value = entry.getValue();
            query.append(encode(entry.getKey())).append('=')
                    .append(encode(value == null ? "" : String.valueOf(value)));
        }
        if (query.length() == 0) {
            return url;
        }
        // Adds ? when the url has no query yet, nothing when it already ends in ? or &, and &
        // otherwise: "a" becomes "a?k=v", "a?" becomes "a?k=v" and "a?x=1" becomes "a?x=1&k=v".
        String separator = url.indexOf('?') < 0 ? "?" : (url.endsWith("?") || url.endsWith("&") ? "" : "&");
        return url + separator + query;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java platforms are required to support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public void addRequest(Request<?> request) {
        getRequestQueue().add(request);
    }

    private synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Created on first use with the application context, under this object's lock so
            // concurrent callers share one queue.
            requestQueue = Volley.newRequestQueue(MovieApplication.getInstance());
        }
        return requestQueue;
    }

    public JsonObjectRequest requestMap(String path, Map<String, Object> params, HttpCallback callback) {
        return requestMapExpire(path, params, callback, null);
    }

    /**
     * GETs path under ApiUrls.getBaseUrl(). Returns the request, or null when a fresh cached
     * response is delivered instead.
     */
    public JsonObjectRequest requestMapExpire(String path, Map<String, Object> params,
            final HttpCallback callback, final CacheExpire expire) {
        String url = buildGetUrl(ApiUrls.getBaseUrl() + path, params);
        LogUtil.logInfo(TAG, url);
        // onStart runs synchronously on the caller's thread before the cache check, so it comes
        // before any onSuccess or onError.
        if (callback != null) {
            callback.onStart();
        }

        // The file name is derived from the full URL including the query, so each parameter set
        // gets its own entry; the cache file is read on the calling thread.
        final File cacheFile = expire == null ? null : getCacheFile(url);
        if (cacheFile != null) {
            final JSONObject cached = readCache(cacheFile, expire);
            if (cached != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess(cached);
                        }
                    }
                });
                // Null tells the caller that no network request exists to cancel.
                return null;
            }
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply without a status field counts as -1 and goes to onError.
                        int status = response.optInt("status", -1);
                        if (status == 0) {
                            if (cacheFile != null) {
                                // Only successful replies are written, so an error reply never
                                // replaces a cached success; rewriting the file also resets its
                                // age.
                                writeCache(cacheFile, response);
                            }
                            if (callback != null) {
                                callback.onSuccess(response);
                            }
                        } else if (callback != null) {
                            callback.onError(status, response.optString("msg", null));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logInfo(TAG, "error " + error);
                        if (callback != null) {
                            // Uses -1 when Volley has no HTTP response to report.
                            int code = error.networkResponse != null ? error.networkResponse.statusCode : -1;
                            String msg = error.getMessage() != null ? error.getMessage() : error.toString();
                            callback.onError(code, msg);
                        }
                    }
                });
        // Turns off Volley's own response cache, leaving the CacheExpire file as the only cache.
        request.setShouldCache(false);
        addRequest(request);
        return request;
    }

    private File getCacheFile(String url) {
        File dir = new File(MovieApplication.getInstance().getCacheDir(), "http");
        return new File(dir, Md5Utils.md5(url));
    }

    /**
     * The cached JSON when the file exists and is younger than expire, else null.
     */
    private JSONObject readCache(File file, CacheExpire expire) {
        // Age is measured from the file's last write. Example: with H_1 (3,600,000 ms) a file
        // written 59 minutes ago is reused, while one written exactly 60 minutes ago is stale
        // because the check uses >=.
        if (!file.isFile() || System.currentTimeMillis() - file.lastModified() >= expire.getMillis()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            LogUtil.logInfo(TAG, "cache unreadable " + e);
            return null;
        } finally {
            close(in);
        }
    }

    private void writeCache(File file, JSONObject json) {
        OutputStream out = null;
        try {
            File dir = file.getParentFile();
            // If the http folder cannot be created, the reply is simply not cached.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            out = new FileOutputStream(file);
            // Replaces the whole file with the new reply.
            out.write(json.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            LogUtil.logInfo(TAG, "cache not written " + e);
        } finally {
            close(out);
        }
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
                // nothing left to do
            }
        }
    }
}
