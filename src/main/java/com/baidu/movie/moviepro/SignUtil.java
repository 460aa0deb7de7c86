package com.baidu.movie.moviepro;

import com.baidu.movie.moviepro.util.Md5Utils;

public class SignUtil {
    
    /**
     * idx must be a valid index into SignKeys.keys; the key is appended after reqeustKey before
     * hashing.
     */
    public static String md5Sign(String reqeustKey, int idx) {
        StringBuilder sb = new StringBuilder(reqeustKey);
        sb.append(SignKeys.keys[idx]);
        return Md5Utils.md5(sb.toString());
    }
    
}
