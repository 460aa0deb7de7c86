/*
 * Response shape parsed by GsonUtil for the service-description list: a data list whose entries
 * each hold one question string and one answer string.
 */
package com.baidu.movie.moviepro.module.more.entity;

import com.baidu.movie.moviepro.common.http.HttpBean;

import java.io.Serializable;
import java.util.List;

public class QAQBean extends HttpBean {

    private static final long serialVersionUID = 4975865015197346801L;
    public List<Data> data;

    public class Data implements Serializable {

        private static final long serialVersionUID = 8002790387278170222L;
        public String question;
        public String answer;
    }

}
