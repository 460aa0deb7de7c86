/*
 * Binds movie detail rows, each showing a name, two description lines and up to four attribute
 * cells chosen by attrKeys. Every value is read as attribute[key]["attrValue"] cast to Double. Key
 * "1" drives a release-day label and key "2" a box-office total. The keys in attrKeys fill the
 * cells as formatted text or, for keys 4–7, as a colored RoundProgressBar. A failed read or cast
 * is caught per part, hiding that cell or leaving a description blank. The name area's width is
 * recomputed from the screen width and the number of cells.
 */
package com.baidu.movie.moviepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.movie.moviepro.common.view.RoundProgressBar;
import com.baidu.movie.moviepro.module.boxoffice.entity.MarketBoxDetailBean.Data.Detail;
import com.baidu.movie.moviepro.util.DensityUtil;
import com.baidu.movie.moviepro.util.LogUtil;
import com.baidu.movie.moviepro.util.NavigationUtil;
import com.baidu.movie.moviepro.util.NumberFormats;

import java.util.List;
import java.util.Map;

public class MarketBoxAdapter extends BaseAdapter {
    
    private Activity mActivity;
    
    private List<Detail> details;
    
    /**
     * Numeric key strings; only the first four get cells, but the full count sets the name width.
     */
    private List<String> attrKeys;
    
    public MarketBoxAdapter(Activity activity, List<Detail> details, List<String> attrKeys) {
        this.mActivity = activity;
        this.details = details;
        this.attrKeys = attrKeys;
    }
    
    @Override
    public int getCount() {
        return details == null ? 0 : details.size();
    }
    
    @Override
    public Object getItem(int position) {
        return getDetail(position);
    }
    
    public Detail getDetail(int position) {
        return details == null ? null : details.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MarketBoxViewHolder vh = null;
        if (convertView == null) {
            vh = new MarketBoxViewHolder();
            convertView = NavigationUtil.getLayoutInflater(mActivity).inflate(R.layout.item_custom_attributes, null);
            vh.movieName = (TextView) convertView.findViewById(R.id.movie_name);
            vh.desc1 = (TextView) convertView.findViewById(R.id.movie_desc1);
            vh.desc2 = (TextView) convertView.findViewById(R.id.movie_desc2);
            
            // Four slots per array, matching the fixed loop bound of 4 below.
            vh.attrLayouts = new View[4];
            vh.attrLayouts[0] = convertView.findViewById(R.id.attr_layout_1);
            vh.attrLayouts[1] = convertView.findViewById(R.id.attr_layout_2);
            vh.attrLayouts[2] = convertView.findViewById(R.id.attr_layout_3);
            vh.attrLayouts[3] = convertView.findViewById(R.id.attr_layout_4);
            
            vh.attrTexts = new TextView[4];
            vh.attrTexts[0] = (TextView) convertView.findViewById(R.id.attr_text_1);
            vh.attrTexts[1] = (TextView) convertView.findViewById(R.id.attr_text_2);
            vh.attrTexts[2] = (TextView) convertView.findViewById(R.id.attr_text_3);
            vh.attrTexts[3] = (TextView) convertView.findViewById(R.id.attr_text_4);
            
            vh.attrRounds = new RoundProgressBar[4];
            vh.attrRounds[0] = (RoundProgressBar) convertView.findViewById(R.id.attr_round_1);
            vh.attrRounds[1] = (RoundProgressBar) convertView.findViewById(R.id.attr_round_2);
            vh.attrRounds[2] = (RoundProgressBar) convertView.findViewById(R.id.attr_round_3);
            vh.attrRounds[3] = (RoundProgressBar) convertView.findViewById(R.id.attr_round_4);
            
            convertView.setTag(vh);
        } else {
            vh = (MarketBoxViewHolder) convertView.getTag();
        }
        Detail detail = getDetail(position);
        if (detail != null) {
            // The attribute map must be non-null, because toString is called outside any try
            // block.
            Map<String, Map<String, Object>> attributes = detail.attribute;
            LogUtil.logInfo("debug", attributes.toString());
            if (detail != null) {
                vh.movieName.setText(detail.movieName);
            }
            // Clears the descriptions first so a recycled row does not keep the previous movie's
            // text when parsing fails.
            vh.desc1.setText("");
            vh.desc2.setText("");
            try {
                // The value is truncated to an int. Below -1 shows the preview-screening label, -1
                // the midnight-showing label and 1 the first-day label. Any other value, including
                // 0, shows the day count, for example 5 as "上映5天".
                int day = (int) (((Double) attributes.get("1").get("attrValue")).doubleValue());
                if (day < -1) {
                    vh.desc1.setText("点映");
                    vh.desc1.setTextColor(mActivity.getResources().getColor(R.color.text_blue));
                } else if (day == -1) {
                    vh.desc1.setText("零点场");
                    vh.desc1.setTextColor(mActivity.getResources().getColor(R.color.text_blue));
                } else if (day == 1) {
                    vh.desc1.setText("上映首日");
                    vh.desc1.setTextColor(mActivity.getResources().getColor(R.color.text_orange));
                } else {
                    vh.desc1.setText("上映" + day + "天");
                    vh.desc1.setTextColor(mActivity.getResources().getColor(R.color.text_gray));
                }
                double boxInner = ((Double) attributes.get("2").get("attrValue")).doubleValue();
                // Values above 10000 are divided by 10000 and shown with 亿, so 25000 becomes 2.5
                // passed through twoDecimalFormat. Exactly 10000 stays in the other branch as
                // "10000万".
                if (boxInner > 10000) {
                    vh.desc2.setText(NumberFormats.twoDecimalFormat.format(boxInner / 10000) + "亿");
                } else {
                    vh.desc2.setText(NumberFormats.integerFormat.format(boxInner) + "万");
                }
            } catch (Exception e) {
                // A missing key or a non-Double value lands here, leaving desc1 or desc2 empty.
                e.printStackTrace();
            }
            
            RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.movie_info);
            // The screen width minus 50dp per attribute cell, minus 10dp on each side. With three
            // keys that is the screen width minus 170dp. This writes into the layout's existing
            // params object on every bind.
            layout.getLayoutParams().width = AppConfig.screenWidth - attrKeys.size()
                * DensityUtil.dpToPx(MovieApplication.getInstance(), 50.0F) - DensityUtil.dpToPx(MovieApplication.getInstance(), 10.0F) * 2;
            vh.movieName.setMaxWidth(layout.getLayoutParams().width);
            
            for (int i = 0; i < 4; i++) {
                if (i < attrKeys.size()) {
                    try {
                        String attrKey = attrKeys.get(i);
                        int attrKeyInt = Integer.parseInt(attrKey);
                        double attrValue = ((Double) attributes.get(attrKey).get("attrValue")).doubleValue();
                        String attrText = "";
                        boolean showProgress = false;
                        switch (attrKeyInt) {
                            case 3:
                                // Truncating and then integer-dividing is true only for values of
                                // at least 10000. 12345 is shown as 1.2345 through
                                // oneDecimalFormat plus 亿. 150.6 rounds to 151万. 80.5 keeps
                                // Double's text, giving 80.5万, and 100 gives 100.0万.
                                if (((int) attrValue) / 10000 > 0) {
                                    attrText = NumberFormats.oneDecimalFormat.format(attrValue / 10000) + "亿";
                                } else {
                                    if (attrValue > 100) {
                                        attrText = ((int) (attrValue + 0.5)) + "万";
                                    } else {
                                        attrText = attrValue + "万";
                                    }
                                }
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                showProgress = true;
                                // The ring's color comes from AttrConfig by the key string, and
                                // the raw value is its progress.
                                vh.attrRounds[i].setCircleProgressColor(AttrConfig.getAttrColor(attrKey));
                                vh.attrRounds[i].setProgress((float) attrValue);
                                break;
                            case 8:
                            case 9:
                                // At 10000 or more, 23456 becomes 2.3456 through oneDecimalFormat
                                // plus 万. Smaller values such as 987.6 are truncated to 987.
                                if (((int) attrValue) / 10000 > 0) {
                                    attrText = NumberFormats.oneDecimalFormat.format(attrValue / 10000) + "万";
                                    break;
                                }
                                // 不足一万时按整数显示
                            default:
                                attrText = String.valueOf((int) attrValue);
                                break;
                        }
                        // Exactly one of text and ring is shown, so a recycled cell never displays
                        // both.
                        if (showProgress) {
                            vh.attrTexts[i].setVisibility(View.GONE);
                            vh.attrRounds[i].setVisibility(View.VISIBLE);
                        } else {
                            vh.attrTexts[i].setText(attrText);
                            vh.attrTexts[i].setVisibility(View.VISIBLE);
                            vh.attrRounds[i].setVisibility(View.GONE);
                        }
                        vh.attrLayouts[i].setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        vh.attrLayouts[i].setVisibility(View.GONE);
                    }
                } else {
                    // Cells beyond attrKeys' size are hidden.
                    vh.attrLayouts[i].setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }
    
    class MarketBoxViewHolder {
        
        TextView movieName;
        
        TextView desc1;
        
        TextView desc2;
        
        TextView[] attrTexts;
        
        RoundProgressBar[] attrRounds;
        
        View[] attrLayouts;
    }
    
}
