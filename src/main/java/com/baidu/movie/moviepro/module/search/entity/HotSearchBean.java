/*
 * Response shape for hot search words: a data list whose entries carry rank, word and tend;
 * SearchFragment reads just word.
 */
package com.baidu.movie.moviepro.module.search.entity;

import com.baidu.movie.moviepro.common.http.HttpBean;

import java.io.Serializable;
import java.util.List;

public class HotSearchBean  extends HttpBean {

    private static final long serialVersionUID = 3129854812855667909L;
    public List<Data> data;

    public class Data implements Serializable{
        
        private static final long serialVersionUID = 5466022452086831131L;
        public int rank;
        public String word;
        public int tend;
    }
}
