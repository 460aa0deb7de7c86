package com.baidu.movie.moviepro;

import com.baidu.movie.moviepro.util.Md5Utils;

public class SignUtil {
    
    /**
     * idx must be a valid index into SignKeys.keys; the key is appended after requestKey before
     * hashing.
     */
    public static String md5Sign(String requestKey, int idx) {
        StringBuilder sb = new StringBuilder(requestKey);
        sb.append(SignKeys.keys[idx]);
        return Md5Utils.md5(sb.toString());
    }
    
}
