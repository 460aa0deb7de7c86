package com.baidu.movie.moviepro;

import com.baidu.movie.moviepro.module.boxoffice.entity.MarketBoxDetailBean;

/**
 * Display name and ring colour of the market attributes.
 */
public class AttrConfig {

    private static final int COLOR_OTHER = 0xFF999999;

    /**
     * The attribute name for a tag slot, or null when the slot has no attribute.
     */
    public static String getAttrName(int slot) {
        String key = AttrKeys.keyOf(slot);
        return key == null ? null : MarketBoxDetailBean.getDetailMap().get(key);
    }

    /**
     * The ring colour of a percentage attribute ("4" to "7"); grey for any other key.
     */
    public static int getAttrColor(String key) {
        if ("4".equals(key)) {
            return 0xFFE8453C;
        } else if ("5".equals(key)) {
            return 0xFF3C8CE8;
        } else if ("6".equals(key)) {
            return 0xFFF5A623;
        } else if ("7".equals(key)) {
            return 0xFF7ED321;
        }
        return COLOR_OTHER;
    }
}
