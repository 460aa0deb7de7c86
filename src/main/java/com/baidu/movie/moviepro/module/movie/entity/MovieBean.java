/*
 * Holds a response whose payload stays an untyped JSONObject in data, so callers read fields from
 * it directly rather than through a typed model.
 */
package com.baidu.movie.moviepro.module.movie.entity;

import com.baidu.movie.moviepro.common.http.HttpBean;
import com.baidu.movie.moviepro.module.search.entity.MovieDetail;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class MovieBean extends HttpBean {

    private static final long serialVersionUID = -8548910618713629456L;
    public JSONObject  data;

    /**
     * Pairs a date string with a list of movie details and an integer total.
     */
    public class MovieData implements Serializable{
        
        private static final long serialVersionUID = -4953079050096345250L;
        public String date;
        public List<MovieDetail> detail;
        public int total;
    }
}
