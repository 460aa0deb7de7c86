/*
 * Gson target for the holiday response, holding day entries in three levels of string-keyed maps:
 * years, then months, then days. DatePickFragment keys these by a date's first four characters,
 * its first seven, and the whole date string. It creates missing levels itself and sets isPresale
 * on days taken from the calendar response.
 */
package com.baidu.movie.moviepro.module.boxoffice.calendar.entity;

import com.baidu.movie.moviepro.common.http.HttpBean;

import java.io.Serializable;
import java.util.Map;

/**
 * 节假日信息
 */
public class HolidayBean extends HttpBean {

    private static final long serialVersionUID = -2507371381218275127L;

    public Data data;

    public static class Data implements Serializable {

        private static final long serialVersionUID = -6349344718287681266L;

        public Map<String, Year> years;

        /**
         * Year, Month and Day are static, so DatePickFragment can build them directly when a level
         * is missing.
         */
        public static class Year implements Serializable {

            private static final long serialVersionUID = -6349344718287681266L;
            public Map<String, Month> months;

            public static class Month implements Serializable {

                private static final long serialVersionUID = 1179350206306966215L;
                public Map<String, Day> days;

                public static class Day implements Serializable {

                    private static final long serialVersionUID = -6017089258680967195L;
                    public String name;
                    public String status;
                    public boolean isPresale;
                    public String info;

                    @Override
                    public String toString() {
                        return "Day [name=" + name + ", status=" + status
                                + ", isPresale=" + isPresale + ", info=" + info
                                + "]";
                    }

                }

            }
        }

    }
}
