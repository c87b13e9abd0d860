/*
 * Lists location names from a list of strings. When flag is 1, every row shows a next arrow. A row
 * whose text equals province shows the chosen marker. Count and items come from the adapter's own
 * reference to the list it was given.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.core.ui.adapter.BaseListAdapter;
import com.jalbenia.im.wemeeting.R;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends BaseListAdapter {
    private List<String> location = new ArrayList<>();
    /**
     * Any value other than 1 hides the arrow on every row.
     */
    private int flag;
    /**
     * With a null province, no row is marked, because equals(null) is false.
     */
    private String province = null;

    public LocationAdapter(Context context, List<String> location, String province, int flag) {
        super(context, location);
        this.location = location;
        this.province = province;
        this.flag = flag;
        Log.d("location", location.toString());
    }

    @Override
    public int getCount() {
        // The field holds the caller's list itself, so changes to that list show up after the
        // adapter is notified.
        return location.size();
    }

    @Override
    public Object getItem(int position) {
        return location.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.location_list_item, parent, false);
            holder = new ViewHolder();

            holder.tvLocation = (TextView) convertView.findViewById(R.id.tv_location_item);
            holder.tvChoosed = (TextView) convertView.findViewById(R.id.tv_location_choosed);
            holder.imgNext = (ImageView) convertView.findViewById(R.id.img_next);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (location.get(position) != null) {
            holder.tvLocation.setText(location.get(position));
        }
        if (flag == 1) {
            holder.imgNext.setVisibility(View.VISIBLE);
        } else {
            holder.imgNext.setVisibility(View.GONE);
        }
        // The null check comes first so that a null entry hides the marker without calling equals
        // on null.
        if (location.get(position) != null && location.get(position).equals(province))
            holder.tvChoosed.setVisibility(View.VISIBLE);
        else
            holder.tvChoosed.setVisibility(View.GONE);
        return convertView;
    }

    protected static class ViewHolder {
        TextView tvLocation;
        TextView tvChoosed;
        ImageView imgNext;
    }
}
