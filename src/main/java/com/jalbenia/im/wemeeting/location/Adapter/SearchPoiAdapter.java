/*
 * Backs a list of place search results from a List<LocationBean> held by reference, so the caller
 * changes that list and then notifies the adapter. Each row shows a name and an address; views are
 * looked up on every bind instead of through a holder.
 */
package com.jalbenia.im.wemeeting.location.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.location.model.LocationBean;

import java.util.List;

/**
 * Results of a place search in the current city.
 */
public class SearchPoiAdapter extends BaseAdapter {
    private final Context context;
    private final List<LocationBean> locations;

    public SearchPoiAdapter(Context context, List<LocationBean> locations) {
        this.context = context;
        this.locations = locations;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return locations == null ? 0 : locations.size();
    }

    @Override
    public LocationBean getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; a new one is inflated only when none is given.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.location_search_poi_item, parent, false);
        }
        // Both texts are set on every bind, overwriting whatever a recycled row last showed.
        LocationBean bean = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_poi_name)).setText(bean.getLocName());
        ((TextView) convertView.findViewById(R.id.tv_poi_address)).setText(bean.getAddStr());
        return convertView;
    }
}
