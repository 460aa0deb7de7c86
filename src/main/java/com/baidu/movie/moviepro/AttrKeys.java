package com.baidu.movie.moviepro;

import com.baidu.movie.moviepro.module.boxoffice.entity.MarketBoxDetailBean;

import java.util.List;

/**
 * Maps an attribute tag slot to its attribute key, in MarketBoxDetailBean's grid order.
 */
public class AttrKeys {

    /**
     * The key shown in the given slot, or null when the slot is out of range.
     */
    public static String keyOf(Integer slot) {
        List<String> keys = MarketBoxDetailBean.getGridTextList();
        if (slot == null || slot < 0 || slot >= keys.size()) {
            return null;
        }
        return keys.get(slot);
    }
}
