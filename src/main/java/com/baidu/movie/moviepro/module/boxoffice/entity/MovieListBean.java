/*
 * Holds a movie list response: data is an array of MovieInfo entries, each with score, id, name,
 * box office, photo and message as strings, so any numeric parsing is left to callers.
 */
package com.baidu.movie.moviepro.module.boxoffice.entity;

import com.baidu.movie.moviepro.common.http.HttpBean;

import java.io.Serializable;

public class MovieListBean extends HttpBean {

    private static final long serialVersionUID = 2094795875798317570L;
    public MovieInfo[] data;

    public class MovieInfo implements Serializable {

        private static final long serialVersionUID = -2673459527359006168L;

        public String movieScore;

        public String movieId;

        public String movieName;
        public String boxoffice;
        public String moviePhoto;

        public String message;
    }
}
