/*
 * Gson target for the calendar response. date lists presale date strings that DatePickFragment
 * merges into holiday data. week, month, quarter and schedule group Detail periods under a year
 * string, while year is a flat Detail array. Each Detail carries a name, begin and end strings,
 * and info.
 */
package com.baidu.movie.moviepro.module.boxoffice.calendar.entity;

import com.baidu.movie.moviepro.common.http.HttpBean;

import java.io.Serializable;

public class CalendarBean extends HttpBean {

    private static final long serialVersionUID = -268613036583930479L;

    public Data data;

    public class Data implements Serializable {

        private static final long serialVersionUID = 8254868318610798062L;

        public String[] date;
        public Dates[] week;
        public Dates[] month;
        public Dates[] quarter;
        public Detail[] year;
        public Dates[] schedule;

        public class Detail implements Serializable {

            private static final long serialVersionUID = 1760096638503056384L;

            public String name;
            public String begin;
            public String end;
            public String info;
        }

        public class Dates implements Serializable {

            private static final long serialVersionUID = 3538325340153094110L;
            public String year;
            public Detail[] detail;
        }
    }
}
