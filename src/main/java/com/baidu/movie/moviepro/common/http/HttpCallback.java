package com.baidu.movie.moviepro.common.http;

import org.json.JSONObject;

/**
 * Result of an API request, delivered on the main thread: onStart first, then either onSuccess
 * (status 0) or onError.
 */
public interface HttpCallback {

    void onStart();

    void onSuccess(JSONObject json);

    /**
     * @param code the response status, the HTTP status code, or -1 when there was no response
     * @param msg the response msg or the network error message
     */
    void onError(int code, String msg);
}
