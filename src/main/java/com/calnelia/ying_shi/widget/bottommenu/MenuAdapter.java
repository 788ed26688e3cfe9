/*
 * Binds a list of menu strings to rows inflated from item_menu, each a TextView with a divider
 * below it. Styling comes from fields that the chained setters fill in. getView picks each row's
 * background from its position and whether a title is shown. It highlights the row equal to
 * selectContent, hides the divider after the last row, and passes taps to the listener with the
 * row position. The colour setters must run before rows are bound, because each bind parses those
 * strings with Color.parseColor.
 */
package com.calnelia.ying_shi.widget.bottommenu;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnelia.ying_shi.R;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
    private Context context;
    private List<String> list;
    private int contentSize;
    private String contentColor;
    private String selectContentColor;
    private String selectContent;
    private double lineHeight;
    private String lineColor;
    private int sizeShape;
    private int topShape;
    private int middleShape;
    private int bottomShape;
    private boolean isShowTitle;

    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int posi);
    }

    public MenuAdapter(Context context, List<String> datas, boolean isShowTitle){
        this.context = context;
        this.list = datas;
        this.isShowTitle = isShowTitle;
    }


    @Override
    public int getCount() {
        return list.size();
    }
    
    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }
    
    @Override
    public String getItem(int position) {
        // An out-of-range position yields an empty string instead of throwing.
        if (position < 0 || getCount() <= position){
            return "";
        }
        return list.get(position);
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated once and its looked-up views are cached in the tag. Recycled rows
        // reuse the holder and skip findViewById.
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_menu, null);
            holder.menuItemTv = convertView.findViewById(R.id.menu_item);
            holder.lineView = convertView.findViewById(R.id.view_line);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String content = getItem(position);
        holder.menuItemTv.setText(content);
        // The match uses exact equals. If selectContent was never set, every row uses
        // contentColor.
        if (content.equals(selectContent)) {
            holder.menuItemTv.setTextColor(Color.parseColor(selectContentColor));
        } else {
            holder.menuItemTv.setTextColor(Color.parseColor(contentColor));
        }
        // A lone row takes the single-item shape, or the bottom shape under a title. Otherwise the
        // first row uses the middle shape when a title sits above it, and the top shape otherwise.
        if (getCount() == 1) {
            holder.menuItemTv.setBackgroundResource(isShowTitle ? bottomShape : sizeShape);
            holder.menuItemTv.setTextSize(contentSize);
        } else if (position == 0) {
            holder.menuItemTv.setBackgroundResource(isShowTitle ? middleShape : topShape);
            holder.menuItemTv.setTextSize(contentSize);
        } else if (position < getCount() - 1) {
            holder.menuItemTv.setBackgroundResource(middleShape);
            holder.menuItemTv.setTextSize(contentSize);
        } else {
            holder.menuItemTv.setBackgroundResource(bottomShape);
            holder.menuItemTv.setTextSize(contentSize);
        }

        // The divider is hidden on the final row, and so also on a lone row.
        if (position == getCount() - 1) {
            holder.lineView.setVisibility(View.GONE);
        } else {
            holder.lineView.setVisibility(View.VISIBLE);
        }
        // The cast truncates lineHeight, so 1.5 becomes a 1-pixel line height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) lineHeight);
        holder.lineView.setLayoutParams(layoutParams);
        holder.lineView.setBackgroundColor(Color.parseColor(lineColor));

        // A fresh listener is set on each bind, so a recycled row reports its current position.
        // The listener field is read at tap time, so setting it after binding still takes effect.
        holder.menuItemTv.setOnClickListener((v) -> {
            if (listener != null) listener.onItemClick(position);
        });

        return convertView;
    }

    /**
     * Holds a row's text view and divider so rebinding avoids repeated lookups.
     */
    public static class ViewHolder {
        public TextView menuItemTv;
        public View lineView;
    }

    /**
     * Passing null leaves taps ignored.
     */
    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    /**
     * The value goes to TextView.setTextSize(float), which reads it in scaled sp units.
     */
    public MenuAdapter setContentSize(int size){
        this.contentSize = size;
        return this;
    }

    public MenuAdapter setContentColor(String color){
        this.contentColor = color;
        return this;
    }

    public MenuAdapter setSelectContentColor(String color){
        this.selectContentColor = color;
        return this;
    }

    /**
     * Only a row whose text equals this string exactly gets selectContentColor.
     */
    public MenuAdapter setSelectContent(String content){
        this.selectContent = content;
        return this;
    }

    public MenuAdapter setLineHeight(double height){
        this.lineHeight = height;
        return this;
    }

    public MenuAdapter setLineColor(String color){
        this.lineColor = color;
        return this;
    }

    /**
     * This shape is used only when the list has exactly one row and no title.
     */
    public MenuAdapter setSizeOneShape(int shapeId){
        this.sizeShape = shapeId;
        return this;
    }

    public MenuAdapter setTopShape(int shapeId){
        this.topShape = shapeId;
        return this;
    }

    public MenuAdapter setMiddleShape(int shapeId){
        this.middleShape = shapeId;
        return this;
    }

    public MenuAdapter setBottomShape(int shapeId){
        this.bottomShape = shapeId;
        return this;
    }
}
