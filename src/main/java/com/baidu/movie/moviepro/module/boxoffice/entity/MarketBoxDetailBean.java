/*
 * Holds the market box-office detail response and keeps class-wide column settings derived from
 * it. sortDetailMap rebuilds a shared id-to-name map from the first movie's attributes, then
 * rebuilds the sort list and the grid list from that map. The getters create these lazily when
 * nothing has built them yet. All of this state is static; the public methods synchronize on the
 * class, and the private init helpers run under that lock.
 */
package com.baidu.movie.moviepro.module.boxoffice.entity;

import com.baidu.movie.moviepro.common.http.HttpBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarketBoxDetailBean extends HttpBean {
    private static final long serialVersionUID = -2591683198890550605L;

    public Data data;

    /**
     * The getters hand out these lists directly, and sortDetailMap clears and refills them in
     * place, so holders see later rebuilds.
     */
    static List<String> mGridTextList;
    static List<String> mSortList;
    static Map<String, String> mDetailMap;

    /**
     * The map is cleared rather than replaced, so a null or empty detail array leaves it empty,
     * and getDetailMap then returns that empty map instead of the defaults.
     */
    public static synchronized void sortDetailMap(Data.Detail[] detail) {
        if (mDetailMap == null) {
            mDetailMap = new HashMap<String, String>();
        } else {
            mDetailMap.clear();
        }

        if (detail != null && detail.length > 0) {
            // Only the first movie's attribute ids are read, and ids 1 and 2 are skipped. An entry
            // whose value map is missing throws, gets printed and is left out; a missing attrName
            // is stored as the text "null".
            Map<String, Map<String, Object>> map = detail[0].attribute;
            for (String key : map.keySet()) {
                try {
                    if (!key.equals("1") && !key.equals("2")) {
                        mDetailMap.put(key, String.valueOf(map.get(key).get("attrName")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Both lists are rebuilt after the map because their contents depend on its keys.
        initSortList();
        initGridTextList();
    }

    public static synchronized Map<String, String> getDetailMap() {
        // The defaults for ids 3–12 apply only if nothing has created the map yet.
        if (mDetailMap == null) {
            mDetailMap = new HashMap<String, String>();

            mDetailMap.put("3", "实时票房");
            mDetailMap.put("4", "票房占比");
            mDetailMap.put("5", "排片占比");
            mDetailMap.put("6", "上座率");
            mDetailMap.put("7", "排座占比");
            mDetailMap.put("8", "场次");
            mDetailMap.put("9", "人次");
            mDetailMap.put("10", "场均人次");
            mDetailMap.put("11", "场均收入");
            mDetailMap.put("12", "平均票价");
        }
        return mDetailMap;
    }


    public static synchronized List<String> getGridTextList() {
        // If this runs before the map exists, the list is built empty and stays empty until
        // sortDetailMap runs, because later calls rebuild only when the list is null.
        if (mGridTextList == null) {
            initGridTextList();
        }
        return mGridTextList;
    }

    /**
     * Grid keys are ids 1–12 that are present, in numeric order. With fewer than 10 ids, "4" is
     * moved to fourth place, or last when fewer than three others precede it. For example, ids
     * 3,4,5,6,8,9 give 3,5,6,4,8,9 and ids 3,4,5 give 3,5,4. With 10 or more ids, the order stays
     * plain numeric.
     */
    private static void initGridTextList() {
        if (mGridTextList == null) {
            mGridTextList = new ArrayList<>();
        } else {
            mGridTextList.clear();
        }

        if (mDetailMap != null) {
            for (int i = 1; i <= 12; i++) {
                String key = String.valueOf(i);
                if (mDetailMap.containsKey(key)) {
                    mGridTextList.add(key);
                }
                if (mDetailMap.size() < 10) {
                    if (i == 4 && mGridTextList.size() < 4) {
                        mGridTextList.remove(key);
                    } else if (mGridTextList.size() == 3) {
                        if (mDetailMap.containsKey("4")) {
                            mGridTextList.add("4");
                        }
                    }
                }
            }
            if (mDetailMap.containsKey("4") && !mGridTextList.contains("4")) {
                mGridTextList.add("4");
            }
        }
    }

    public static synchronized List<String> getSortList() {
        // The same caveat as getGridTextList applies: an empty list built before the map exists is
        // kept until sortDetailMap runs.
        if (mSortList == null) {
            initSortList();
        }
        return mSortList;
    }

    /**
     * Ids 1, 2, 3 and 8–12 come first, then 4–7, keeping only ids present in the map; the default
     * map gives 3,8,9,10,11,12,4,5,6,7.
     */
    private static void initSortList() {
        if (mSortList == null) {
            mSortList = new ArrayList<>();
        } else {
            mSortList.clear();
        }


        addSortKeyIfPresent("1");
        addSortKeyIfPresent("2");
        addSortKeyIfPresent("3");
        addSortKeyIfPresent("8");
        addSortKeyIfPresent("9");
        addSortKeyIfPresent("10");
        addSortKeyIfPresent("11");
        addSortKeyIfPresent("12");
        addSortKeyIfPresent("4");
        addSortKeyIfPresent("5");
        addSortKeyIfPresent("6");
        addSortKeyIfPresent("7");
    }

    private static void addSortKeyIfPresent(String k) {
        if (mDetailMap != null && mDetailMap.containsKey(k)) {
            mSortList.add(k);
        }
    }

    public class Data implements Serializable {
        private static final long serialVersionUID = 5281937880705378139L;

        public Total total;

        public Detail[] detail;

        public class Detail implements Serializable {

            public static final String KEY_ATTR_NAME = "attrName";
            public static final String KEY_ATTR_VALUE = "attrValue";

            private static final long serialVersionUID = 9080078408129292913L;

            public String movieId;
            public String movieName;
            // Map的每一项是一个独立的集合，key为id, value为Map<String, Object>，Map<String, Object>的key包括attrName和attrValue。
            public Map<String, Map<String, Object>> attribute;
        }

        public class Total implements Serializable {
            private static final long serialVersionUID = -5013170159776298599L;

            public String message;
            /**
             * 票房
             */
            public double boxNum;
            /**
             * 平均票价
             */
            public double avgPrice;
            /**
             * 场次
             */
            public int scheNum;
            /**
             * 人次
             */
            public double ticketNum;

            public double predictBox;
        }
    }
}
