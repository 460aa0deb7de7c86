/*
 * Response shape for a keyword search: a data list of MovieDetail entries shown as results.
 */
package com.baidu.movie.moviepro.module.search.entity;

import com.baidu.movie.moviepro.common.http.HttpBean;

import java.util.List;

public class SearchBean extends HttpBean {

    private static final long serialVersionUID = 1234380151289249262L;
    public List<MovieDetail> data;
}
