package com.baidu.movie.moviepro.common.http;

/**
 * How long a cached response may be reused.
 */
public enum CacheExpire {
    M_1(60 * 1000L),
    H_1(60 * 60 * 1000L),
    D_1(24 * 60 * 60 * 1000L);

    private final long millis;

    CacheExpire(long millis) {
        this.millis = millis;
    }

    public long getMillis() {
        return millis;
    }
}
