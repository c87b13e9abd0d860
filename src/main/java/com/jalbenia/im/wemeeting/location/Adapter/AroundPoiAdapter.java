/*
 * Backs a list of nearby places, reading a List<PoiInfo> kept by reference, so the caller changes
 * that list and then calls setNewList to redraw. One index, selectedPosition, decides which row
 * shows the check mark. Rows are reused through a ViewHolder stored in the view's tag.
 */
package com.jalbenia.im.wemeeting.location.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.jalbenia.im.wemeeting.R;

import java.util.List;

/**
 * Places around the map centre; the chosen row shows a check mark.
 */
public class AroundPoiAdapter extends BaseAdapter {
    private final Context context;
    private final List<PoiInfo> poiList;
    /**
     * -1 matches no row, so no check mark is shown until setNewList picks one.
     */
    private int selectedPosition = -1;

    public AroundPoiAdapter(Context context, List<PoiInfo> poiList) {
        this.context = context;
        this.poiList = poiList;
    }

    /**
     * Refreshes from the shared list and marks the row at position as chosen (-1: none).
     */
    public void setNewList(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so getItem is never asked for a position.
        return poiList == null ? 0 : poiList.size();
    }

    @Override
    public PoiInfo getItem(int position) {
        return poiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated against the parent for its layout params but not attached; the ListView
            // attaches the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.location_poi_item, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tv_poi_name);
            holder.address = (TextView) convertView.findViewById(R.id.tv_poi_address);
            holder.selected = (ImageView) convertView.findViewById(R.id.img_poi_selected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PoiInfo info = getItem(position);
        holder.name.setText(info.name);
        holder.address.setText(info.address);
        // Both VISIBLE and GONE are set on every bind, because a recycled row may still show the
        // mark from its earlier position.
        holder.selected.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private static class ViewHolder {
        TextView name;
        TextView address;
        ImageView selected;
    }
}
