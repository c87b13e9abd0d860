/*
 * Backs a grid of meeting participants followed by two action cells, an add cell and a remove
 * cell. The list passed in is the adapter's own backing list: removing a user from the grid
 * deletes it from that list and from the shared SelectedUsersHolder, then redraws. The isEdit flag
 * is flipped only by the remove cell. It decides whether user cells show a remove icon and accept
 * clicks, and whether the add cell is enabled. The add cell forwards its clicks to the listener
 * given to setOnAddClickListener, so that listener must be set before the cell is tapped.
 */
package com.jalbenia.im.wemeeting.dialog.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.dialog.util.SelectedUsersHolder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class GridEditUsersAdapter extends BaseAdapter {
    private Context context;
    List<QBUser> list;
    LayoutInflater layoutInflater;
    /**
     * True while the grid is in removal mode.
     */
    boolean isEdit = false;
    /**
     * Called by the add cell's click handler; it stays null until setOnAddClickListener runs.
     */
    OnAddClickListener addClickListener;
    public GridEditUsersAdapter(Context context, List<QBUser> list) {
        this.context=context;
        this.list=list;
        layoutInflater = LayoutInflater.from(context);
    }

    // two extra cells: "add" and "remove"
    @Override
    public int getCount() {
        // With three users the count is 5: positions 0–2 are users, 3 is the add cell and 4 is the
        // remove cell.
        return list.size()+2;
    }

    @Override
    public QBUser getItem(int position) {
        // Only meaningful for positions below list.size(), because the two action positions have
        // no user behind them.
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever a user is removed.
        return position;
    }
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // The first user is drawn as a fixed cell, with no remove icon, no status markers and
        // clicks disabled, so edit mode cannot remove it.
        if(position == 0) {
            final QBUser user = getItem(position);
            view = layoutInflater.inflate(R.layout.grid_item_edit_user, viewGroup, false);

            ImageView img_avatar = (ImageView) view.findViewById(R.id.img_avatar);
            ImageView img_remove = (ImageView) view.findViewById(R.id.img_remove);
            ImageView image_ims_calling = (ImageView) view.findViewById(R.id.image_ims_calling);
            TextView text_name = (TextView) view.findViewById(R.id.text_name);
            TextView text_unregister = (TextView) view.findViewById(R.id.text_unregister);


            text_name.setText(user.getFullName());
            img_remove.setVisibility(View.GONE);
            RequestOptions options = new RequestOptions();
            options.error(R.drawable.icon_dialog_1v1);
            options.placeholder(R.drawable.icon_dialog_1v1);
            Glide.with(context)
                    .load(user.getAvatar())
                    .apply(options)
                    .into(img_avatar);
            image_ims_calling.setVisibility(View.GONE);
            text_unregister.setVisibility(View.GONE);
            view.setClickable(false);
            view.setEnabled(false);

        }else if (position < list.size()){
            final QBUser user = getItem(position);
            view = layoutInflater.inflate(R.layout.grid_item_edit_user, viewGroup, false);

            ImageView img_avatar = (ImageView) view.findViewById(R.id.img_avatar);
            ImageView img_remove = (ImageView) view.findViewById(R.id.img_remove);
            ImageView image_ims_calling = (ImageView) view.findViewById(R.id.image_ims_calling);
            TextView text_name = (TextView) view.findViewById(R.id.text_name);
            TextView text_unregister = (TextView) view.findViewById(R.id.text_unregister);


            text_name.setText(user.getFullName());
            // The remove icon and clickability follow isEdit, so these cells only delete a user
            // after the remove cell has switched edit mode on.
            img_remove.setVisibility(isEdit?View.VISIBLE:View.GONE);
            Glide.with(context)
                    .load(user.getAvatar())
                    .into(img_avatar);
            image_ims_calling.setVisibility(user.isIms()?View.VISIBLE:View.GONE);
            // A user whose id begins with "phone:" shows the text_unregister label.
            text_unregister.setVisibility(user.getId().startsWith("phone:")?View.VISIBLE:View.GONE);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes by the position captured when this view was built.
                            // notifyDataSetChanged then rebuilds every cell, so later users shift
                            // down and each rebuilt cell captures its new index.
                            list.remove(position);
                            SelectedUsersHolder.getInstance().removeUser(user);
                            notifyDataSetChanged();

                        }
                    });
            view.setClickable(isEdit);
            view.setEnabled(isEdit);

        }else if (position == list.size()){
            view = layoutInflater.inflate(R.layout.grid_item_add, null);
            TextView text_name = (TextView) view.findViewById(R.id.text_name);
            ImageView image_add = (ImageView) view.findViewById(R.id.image_add);
            image_add.setImageResource(isEdit?R.drawable.icon_add_meeting_member_unclickable:R.drawable.icon_add_meeting_member);
            view.setEnabled(!isEdit);
            // The count in the label is 14 minus the holder's selection count; for example, 4
            // selected users gives 10.
            text_name.setText("可邀请"+(14-SelectedUsersHolder.getInstance().getSelectedUsers().size())+"人");
            // The add cell is enabled only below 14 selected users and outside edit mode. This
            // overrides the image and enabled state set just above.
            if (14>SelectedUsersHolder.getInstance().getSelectedUsers().size()&&!isEdit) {
                view.setEnabled(true);
                image_add.setImageResource(R.drawable.icon_add_meeting_member);

            }else {
                view.setEnabled(false);
                image_add.setImageResource(R.drawable.icon_add_meeting_member_unclickable);

            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addClickListener.onAddClick();
                }
            });
        }else {
            view = layoutInflater.inflate(R.layout.grid_item_remove, null);
            TextView text_name = (TextView) view.findViewById(R.id.text_name);
            text_name.setText("移除");
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // Flips edit mode and redraws, so the user cells and the add cell pick up
                        // the new state.
                        isEdit = !isEdit;
                        notifyDataSetChanged();
                }
            });

        }
        return view;
    }

    public void setOnAddClickListener(OnAddClickListener addClickListener){
        this.addClickListener = addClickListener;
        return;
    }
    public interface OnAddClickListener{
        void onAddClick();
    }

}
