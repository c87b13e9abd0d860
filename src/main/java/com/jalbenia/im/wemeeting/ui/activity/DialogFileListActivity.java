/*
 * Shows every file message stored for one chat dialog as a list, with a drop-down filter that
 * swaps the list's contents for all files or one file type code (1 to 4). The dialog id arrives as
 * an intent extra and keys every MessageDbManager query. A single `filesData` list is cleared and
 * refilled in place by `getFile` and each filter handler, and each refill is followed by
 * `notifyDataSetChanged` on the adapter built from that list. The `showTypePop` flag, the filter
 * arrow icon and the popup's dismiss listener together track whether the filter popup is open.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui.adapter.FileListAdapter;
import com.jalbenia.im.wemeeting.ui_demo.activity.MyFileSearchActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverListener;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverManager;
import com.jalbenia.im.wemeeting.utils.SpacesItemDecoration;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话聊天的全部文件页面
 *
 */

public class DialogFileListActivity extends SwipeBackBaseActivity implements ObserverListener {
    private static final String TAG = DialogFileListActivity.class.getSimpleName();
    /**
     * Intent extra key that `start` writes and `onCreate` reads back to learn which dialog to
     * list.
     */
    private static final String DIALOG_ID = "dialog_id";

    private RecyclerView fileList;
    private View layoutFilter;
    private View layoutSearch;

    /**
     * List handed to `FileListAdapter`; it is always cleared and refilled in place, never
     * reassigned, and each refill is followed by `notifyDataSetChanged`.
     */
    List<QBChatMessage> filesData = new ArrayList<>();
    MessageDbManager messageDbManager;
    FileListAdapter fileListAdapter;
    String dialogId;
    TextView textFilter;
    ImageView imagetFilterArrow;
    PopupWindow mPopupWindow;

    /**
     * True while the filter popup should be open; it is flipped on each filter-row tap and reset
     * to false when the popup is dismissed.
     */
    boolean showTypePop = false;

    public static void start(Activity context, String dialogId) {
        Intent starter = new Intent(context, DialogFileListActivity.class);
        starter.putExtra(DIALOG_ID, dialogId);
        context.startActivity(starter);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_file_list);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        messageDbManager = MessageDbManager.getInstance(this);
        dialogId = getIntent().getStringExtra(DIALOG_ID);

        // Registration with ObserverManager is paired with removal in `onDestroy`.
        ObserverManager.getInstance().add(this);
        // `initView` must run before `getFile`, because `getFile` calls `notifyDataSetChanged` on
        // the adapter that `initView` creates.
        initView();
        getFile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only redraws the rows from the current list; it does not query the database again, so
        // the active filter is kept.
        if (fileListAdapter != null)
            fileListAdapter.notifyDataSetChanged();
    }

    private void initView() {
        initTitle("聊天文件", true);
        layoutFilter = _findViewById(R.id.layout_file_filter);
        textFilter = (TextView) _findViewById(R.id.text_filter_type);
        imagetFilterArrow = (ImageView) _findViewById(R.id.image_file_filter_arrow);
        layoutSearch = _findViewById(R.id.layout_view_search);
        fileList = (RecyclerView) _findViewById(R.id.list_files);
        fileList.setLayoutManager(new LinearLayoutManager(this));
        fileListAdapter = new FileListAdapter(this, filesData);
        fileList.addItemDecoration(new SpacesItemDecoration(20));
        fileListAdapter.setOnItemClickListener(new FileListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        fileList.setAdapter(fileListAdapter);
        layoutFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: on the first tap the flag becomes true, the arrow points up and the
                // popup opens; a later tap that makes it false only turns the arrow back down.
                showTypePop = !showTypePop;
                if (showTypePop) {
                    imagetFilterArrow.setBackgroundResource(R.drawable.arrow_file_filter_up);
                    showPopupWindow();
                } else {
                    imagetFilterArrow.setBackgroundResource(R.drawable.arrow_file_filter_down);
                }
            }
        });
        layoutSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search screen receives the same dialog id so it can search within this
                // dialog.
                MyFileSearchActivity.start(DialogFileListActivity.this, dialogId);
            }
        });
    }

    /**
     * Loads the unfiltered set, the same query that the "全部" filter entry runs.
     */
    private void getFile() {
        filesData.clear();
        filesData.addAll(messageDbManager.getAllFilesByDialog(dialogId));
        fileListAdapter.notifyDataSetChanged();
    }

    /**
     * 显示下拉筛选列表
     */

    final void showPopupWindow() {

        // The content view and its five click listeners are rebuilt on every call, while the
        // PopupWindow itself is reused.
        View contentView = View.inflate(this, R.layout.popup_file_filter, null);
        View layoutDownAll = contentView.findViewById(R.id.layout_filter_all);
        View layoutDownDoc = contentView.findViewById(R.id.layout_filter_doc);
        View layoutDownPicture = contentView.findViewById(R.id.layout_filter_picture);
        View layoutDownVideo = contentView.findViewById(R.id.layout_filter_video);
        View layoutDownOther = contentView.findViewById(R.id.layout_filter_other);
        layoutDownAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each filter handler clears the list, dismisses the popup, adds the query result
                // only if it is non-null and non-empty, then refreshes the list and the filter
                // label, so an empty result leaves an empty list.
                filesData.clear();
                mPopupWindow.dismiss();
                if (messageDbManager.getAllFilesByDialog(dialogId) != null && messageDbManager.getAllFilesByDialog(dialogId).size() > 0) {
                    filesData.addAll(messageDbManager.getAllFilesByDialog(dialogId));
                }
                fileListAdapter.notifyDataSetChanged();
                textFilter.setText("全部");
            }
        });
        layoutDownDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filesData.clear();
                mPopupWindow.dismiss();
                // The type code sent to `getTFileMessagesByType` pairs with the label set below: 1
                // with 文档, 2 with 图片, 3 with 视频, and 4 with 其他.
                if (messageDbManager.getTFileMessagesByType(1, dialogId) != null && messageDbManager.getTFileMessagesByType(1, dialogId).size() > 0) {
                    filesData.addAll(messageDbManager.getTFileMessagesByType(1, dialogId));
                }
                fileListAdapter.notifyDataSetChanged();
                textFilter.setText("文档");
            }
        });
        layoutDownPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filesData.clear();
                mPopupWindow.dismiss();
                if (messageDbManager.getTFileMessagesByType(2, dialogId) != null && messageDbManager.getTFileMessagesByType(2, dialogId).size() > 0) {
                    filesData.addAll(messageDbManager.getTFileMessagesByType(2, dialogId));
                }
                fileListAdapter.notifyDataSetChanged();
                textFilter.setText("图片");
            }
        });
        layoutDownVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filesData.clear();
                mPopupWindow.dismiss();
                if (messageDbManager.getTFileMessagesByType(3, dialogId) != null && messageDbManager.getTFileMessagesByType(3, dialogId).size() > 0) {
                    filesData.addAll(messageDbManager.getTFileMessagesByType(3, dialogId));
                }
                fileListAdapter.notifyDataSetChanged();
                textFilter.setText("视频");
            }
        });
        layoutDownOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filesData.clear();
                mPopupWindow.dismiss();
                if (messageDbManager.getTFileMessagesByType(4, dialogId) != null && messageDbManager.getTFileMessagesByType(4, dialogId).size() > 0) {
                    filesData.addAll(messageDbManager.getTFileMessagesByType(4, dialogId));
                }
                fileListAdapter.notifyDataSetChanged();
                textFilter.setText("其他");
            }
        });
        // Size, background, focus and dismiss behaviour are set only the first time the popup is
        // created.
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(this);
            mPopupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            mPopupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mPopupWindow.setFocusable(true);
            // Focusable, outside-touchable and given a non-null background, so a touch outside the
            // popup dismisses it.
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Resetting the flag here means the next tap on the filter row opens the popup
                    // again, even when it was closed by a filter choice or an outside touch.
                    showTypePop = false;
                    imagetFilterArrow.setBackgroundResource(R.drawable.arrow_file_filter_down);
                }
            });
        }
        mPopupWindow.setContentView(contentView);
        mPopupWindow.showAsDropDown(layoutFilter);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in `onCreate`.
        ObserverManager.getInstance().remove(this);
        super.onDestroy();
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    /**
     * Upload and download callbacks from ObserverManager arrive here but do nothing, so the list
     * changes only through filter taps, `onResume` and `onCreate`.
     */
    @Override
    public void observerUpData(String msgId, int byteSent, boolean isComplete) {

    }

    @Override
    public void notifyStopUpload(String msgId) {

    }

    @Override
    public void notifyStopDownload(String attachId) {

    }

    @Override
    public void onSessionCreated(boolean success) {

    }
}
