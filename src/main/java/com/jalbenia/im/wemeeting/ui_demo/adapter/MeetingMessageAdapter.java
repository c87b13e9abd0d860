package com.jalbenia.im.wemeeting.ui_demo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalbenia.im.wemeeting.R;

import java.util.ArrayList;

/**
 * The event log of an audio meeting ("X 加入了会议", "X 退出了会议", ...), one line a message.
 * The list is kept by reference, so the call service can hand it back when the screen reopens.
 */
public class MeetingMessageAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<String> messages;

    public MeetingMessageAdapter(Context context, ArrayList<String> messages) {
        this.inflater = LayoutInflater.from(context);
        this.messages = messages;
    }

    /**
     * Appends a message and shows it.
     */
    public void add(String message) {
        messages.add(message);
        notifyDataSetChanged();
    }

    public ArrayList<String> getMessages() {
        return messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public String getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_meeting_message, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.text_meeting_message)).setText(getItem(position));
        return convertView;
    }
}
