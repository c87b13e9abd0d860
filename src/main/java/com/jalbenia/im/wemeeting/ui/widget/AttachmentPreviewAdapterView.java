/*
 * Shows every item of an Adapter as a child view in one horizontal row that scrolls sideways. The
 * constructor places a single horizontal LinearLayout inside the scroll view and builds one
 * observer. setAdapter moves that observer onto the new adapter and asks for a rebuild. Any later
 * change or invalidation notice from the adapter asks for the same rebuild, which runs on the main
 * thread and replaces the whole row rather than updating single items.
 */
package com.jalbenia.im.wemeeting.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class AttachmentPreviewAdapterView extends HorizontalScrollView {

    /**
     * Static, so all instances share it; because rebuilds go through it, an adapter may notify
     * from any thread and the view work still runs on the main looper.
     */
    private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    Adapter adapter;
    LinearLayout container;
    private DataSetObserver dataSetObserver;

    public AttachmentPreviewAdapterView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        this.addView(container, lp);

        // Both callbacks do a full rebuild, so a change and an invalidation end up with the same
        // result.
        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                populateWithViewsFromAdapter();
            }

            @Override
            public void onInvalidated() {
                populateWithViewsFromAdapter();
            }
        };
    }

    public void setAdapter(Adapter adapter) {
        // Unregistering first stops the old adapter from triggering rebuilds of this view after it
        // has been replaced.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }

        this.adapter = adapter;
        this.adapter.registerDataSetObserver(dataSetObserver);
        populateWithViewsFromAdapter();
    }

    /**
     * The row changes only when the posted Runnable runs, and it reads the adapter field at that
     * moment, so two quick setAdapter calls both build from the latest adapter.
     */
    final void populateWithViewsFromAdapter(){
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                container.removeAllViews();
                for (int i = 0; i < adapter.getCount(); i++) {
                    // convertView is null, so the adapter must create a new view for every
                    // position on every rebuild; the scroll view itself is passed as the parent.
                    View v = adapter.getView(i, null, AttachmentPreviewAdapterView.this);
                    container.addView(v, i);
                }
            }
        });
    }
}
