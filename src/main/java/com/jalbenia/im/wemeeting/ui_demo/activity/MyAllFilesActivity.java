/*
 * Shows the current user's uploaded files as a paged list, with a type filter, a detail screen for
 * each file and multi-select deletion. onCreate resolves the user id and calls getFile, which
 * empties the list and installs a load callback on the adapter. Each run of that callback asks
 * IMManager for the next page of 15 files and, on the UI thread, caches the page in the files
 * database and appends it to both the adapter and myFilesData. Edit mode is held in the instance
 * flag isEdit and in the public static EDIT_MODE. The selection lives in the shared
 * DelectFilesHodler, whose size listener keeps the footer labels current. Because these are static
 * or shared, leaving the screen resets EDIT_MODE and clears the selection.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.ChatMessageExtra;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.FilesDbManager;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.users.model.QBUserFile;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui.activity.FileDetailActivity;
import com.jalbenia.im.wemeeting.ui.adapter.MyAllFilesListAdapter;
import com.jalbenia.im.wemeeting.ui.util.DelectFilesHodler;
import com.jalbenia.im.wemeeting.utils.FileUtils;
import com.jalbenia.im.wemeeting.utils.GetPhoneFileUtils;
import com.jalbenia.im.wemeeting.utils.SpacesItemDecoration;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;
import java.util.List;

public class MyAllFilesActivity extends SwipeBackBaseActivity {
    private static final String TAG = MyAllFilesActivity.class.getSimpleName();
    /**
     * Intent extra key read into dialogId in onCreate; start() puts no extras, so dialogId stays
     * null on that path.
     */
    private final static String DIALOG_ID = "dialog_id";

    FilesDbManager myFilesDbManager;
    /**
     * Handed to the adapter at construction and indexed by adapter position on item click. It must
     * stay in step with the adapter's own data: both are cleared in getFile, appended together on
     * load and pruned together on delete.
     */
    List<QBUserFile> myFilesData = new ArrayList<>();
    private List<QBUserFile> myFilesData1 = new ArrayList<>();
    private RecyclerView fileList;
    private String dialogId;

    private MessageDbManager messageDbManager;

    private ArrayList<String> tokens = new ArrayList<>();
    private ArrayList<String> filesDownLoad = new ArrayList<>();
    private String currentUserId;
    private View layoutSearch;

    private View vFileType;
    ImageView imgFileType;
    TextView tvTitle;
    View vChoose;
    TextView tvEdit;
    TextView tvDelete;
    private View vBack;
    TextView tvFileSize;
    /**
     * True while the type popup should be shown; it drives the up or down arrow icon and is reset
     * by the popup's dismiss listener.
     */
    boolean showTypePop = false;
    boolean isEdit = false;
    private boolean deleteSuccess = false;
    PopupWindow mPopupWindow;
    PopupWindow mPopupWindow1;
    /**
     * One-based number of the next page to request. It rises only after a non-empty page arrives,
     * and each type-menu entry sets it back to 1 before reloading.
     */
    int page = 1;
    /**
     * Static, so it outlives this activity; each exit path sets it back to false so a later
     * instance starts outside edit mode.
     */
    public static boolean EDIT_MODE = false;
    /**
     * Set true when a page request starts, and false when the first page comes back empty or
     * fails.
     */
    public static boolean LOADING = true;

    DelectFilesHodler selectFilesHodler;

    public static void start(Context context) {
        Intent intent = new Intent(context, MyAllFilesActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
        // Swiped fully away: leave edit mode and drop the selection
        if (fractionAnchor == 1) {
            EDIT_MODE = false;
            LOADING = true;
            if (selectFilesHodler != null) {
                selectFilesHodler.clear();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_all_file_list);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        myFilesDbManager = FilesDbManager.getInstance(getApplicationContext());
        messageDbManager = MessageDbManager.getInstance(getApplicationContext());

        dialogId = getIntent().getStringExtra(DIALOG_ID);
        // Prefers the id of the user held by IMManager, and falls back to the user stored in
        // SharedPreferences when that id is empty.
        if(!TextUtils.isEmpty(IMManager.getCurrentUser().getId())){
            currentUserId = IMManager.getCurrentUser().getId();
        }else{
            currentUserId = SharedPreferencesUtil.getQbUser().getId();
        }
        initView();
        // -1 is the all-files type code; page is already 1 from its initializer.
        getFile(-1);

    }

    @Override
    public void onBackPressed() {
        // Static edit state and the shared selection are reset here, because otherwise they would
        // carry over into the next time this screen opens.
        super.onBackPressed();
        EDIT_MODE = false;
        LOADING = true;
        if (selectFilesHodler != null) {
            selectFilesHodler.clear();
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Detaches the listener so the shared holder stops writing into this destroyed activity's
        // labels.
        if (selectFilesHodler != null) {
            selectFilesHodler.setOnSizeChangeListener(null);
        }
        super.onDestroy();
    }

    private void initView() {
        vBack = _findViewById(R.id.left_back);
        tvTitle = (TextView) _findViewById(R.id.tv_title);
        vFileType = _findViewById(R.id.v_file_type);
        imgFileType = (ImageView) _findViewById(R.id.file_type);
        tvEdit = (TextView) _findViewById(R.id.tv_edit);
        vChoose = _findViewById(R.id.v_choose);
        tvFileSize = (TextView) _findViewById(R.id.selected_file_size);
        tvDelete = (TextView) _findViewById(R.id.tv_send_file);
        // Footer starts at zero bytes and zero items; the size listener rewrites both labels once
        // files are selected.
        tvFileSize.setText("已选:0B");
        tvDelete.setText("删除(0)");
        vChoose.setVisibility(View.GONE);
        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isEdit starts false, so the first tap always takes the enter branch, which
                // assigns selectFilesHodler before the leave branch dereferences it.
                isEdit = !isEdit;
                if (isEdit) {
                    vChoose.setVisibility(View.VISIBLE);
                    tvEdit.setText("取消");
                    EDIT_MODE = true;
                    // Redraws every row so the adapter can pick up the new EDIT_MODE value.
                    fileListAdapter.notifyDataSetChanged();
                    selectFilesHodler = DelectFilesHodler.getInstance();
                    selectFilesHodler.setOnSizeChangeListener(new DelectFilesHodler.OnSizeChangeListener() {
                        @Override
                        public void onSizeChange(int size) {
                            // The listener's argument is the item count; the byte total is read
                            // from the holder and formatted by FileUtils.
                            tvFileSize.setText("已选:" + FileUtils.FormetFileSize(selectFilesHodler.getSelectedFileSize()));
                            tvDelete.setText("删除(" + size + ")");
                        }
                    });
                } else {
                    // Leaving edit mode resets the labels directly and redraws every row for
                    // normal mode.
                    selectFilesHodler.clear();
                    tvFileSize.setText("已选:" + "0B");
                    tvDelete.setText("删除(0)");
                    vChoose.setVisibility(View.GONE);
                    tvEdit.setText("编辑");
                    EDIT_MODE = false;
                    selectFilesHodler.clear();
                    fileListAdapter.notifyDataSetChanged();
                }
            }
        });

        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation popup opens only when at least one file is selected; otherwise
                // a toast is shown.
                if (selectFilesHodler != null && selectFilesHodler.size() > 0) {
                    showDeletePopupWindow();
                } else {
                    Toaster.shortToast("请选择要删除的文件！");
                    return;
                }
            }
        });

        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EDIT_MODE = false;
                if (selectFilesHodler != null) {
                    selectFilesHodler.clear();
                }
                finish();
            }
        });

        tvTitle.setText("全部文件");
        vFileType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypePop = !showTypePop;
                if (showTypePop) {
                    imgFileType.setBackgroundResource(R.drawable.file_type_up);
                    showPopupWindow();
                } else {
                    imgFileType.setBackgroundResource(R.drawable.file_type_down);

                }

            }
        });

        layoutSearch = _findViewById(R.id.layout_view_search);
        fileList = (RecyclerView) _findViewById(R.id.list_files);
        fileList.setLayoutManager(new LinearLayoutManager(this));
        fileList.setHasFixedSize(true);

        // The adapter gets the myFilesData reference, yet pages are also passed to addData, so
        // both lists are updated on each load.
        fileListAdapter = new MyAllFilesListAdapter(this, myFilesData);

        // Adds 20 units of spacing between rows.
        SpacesItemDecoration decoration = new SpacesItemDecoration(20);
        fileList.addItemDecoration(decoration);
        fileList.setAdapter(fileListAdapter);

        fileListAdapter.setOnItemClickListener(new MyAllFilesListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Log.w("fileListAdapter","setOnItemClickListener");
                // position indexes myFilesData, which mirrors the adapter list, so both lists must
                // hold the same items in the same order.
                QBUserFile file = myFilesData.get(position);
                Log.w("fileMessage",file.getSenderId());
                // Builds a chat message from the file so FileDetailActivity can show it like an
                // attachment: the body is the file URL, and the extra holds the type (taken from
                // the file name), size and name.
                QBChatMessage chatMessage = new QBChatMessage();
                ChatMessageExtra chatMessageExtra = new ChatMessageExtra();
                chatMessage.setBody(file.getFileUrl());
                chatMessageExtra.setFileType(GetPhoneFileUtils.getFileType(file.getFileName()));
                chatMessageExtra.setSize(file.getFileSize());
                chatMessageExtra.setName(file.getFileName());
                // params is optional; a thumb is copied only when non-empty and a duration only
                // when non-zero.
                if (file.getParams() != null) {
                    if (!TextUtils.isEmpty(file.getParams().getThumb())) {
                        chatMessageExtra.setThumb(file.getParams().getThumb());
                    }
                    if(file.getParams().getDuration()!=0){
                        chatMessageExtra.setSeconds(file.getParams().getDuration());
                    }
                }
                chatMessage.setExtra(chatMessageExtra);
                chatMessage.setSenderId(file.getSenderId());
                // The file's id identifies the message in download progress reports.
                chatMessage.setId(file.getFileId());
                chatMessage.setSendState(QBMessageState.SUCCESS);
                chatMessage.setDownLoad(1);
                Log.w("fileMessage",chatMessage.toString());
                FileDetailActivity.start(
                        MyAllFilesActivity.this,  chatMessage);
            }
        });

        layoutSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyFileSearchActivity.start(
                        MyAllFilesActivity.this
                );
            }
        });
    }

    /**
     * Each call inflates a fresh content view with new listeners, while the window object itself
     * is reused.
     */
    final void showDeletePopupWindow() {
        View popupView = View.inflate(this, R.layout.popup_delete_file, null);
        TextView tvDeleteFile = (TextView) popupView.findViewById(R.id.tv_delete_file);
        TextView tvCancel = (TextView) popupView.findViewById(R.id.cancel);
        LinearLayout popupLayout = (LinearLayout) popupView.findViewById(R.id.popup);
        tvDeleteFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes before the request is sent, so a failure shows only as a toast.
                mPopupWindow1.dismiss();
                List<String> fileIds = new ArrayList<>();
                if (selectFilesHodler.size() > 0) {
                    // Gathers the ids of every selected file, cast to QBUserFile, so all of them
                    // go out in one deleteFile request.
                    for (int i = 0; i < selectFilesHodler.size(); i++) {
                        QBUserFile file = (QBUserFile) selectFilesHodler.getSelectedFiles().get(i);
                        fileIds.add(file.getFileId());
                    }
                    IMManager.getInstance().deleteFile(fileIds,
                            new QBEntityCallback() {
                                @Override
                                public void onSuccess(Object o, Bundle bundle) {
                                    Log.d("deleteFile", "删除文件成功！");
                                    // UI changes are posted with runOnUiThread so they run on the
                                    // main thread wherever the callback is delivered.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // These three removals read the current selection, so
                                            // they must run before the selection is cleared below.
                                            fileListAdapter.removeData(selectFilesHodler.getSelectedFiles());
                                            myFilesData.removeAll(selectFilesHodler.getSelectedFiles());
                                            selectFilesHodler.removeFiles(selectFilesHodler.getSelectedFiles());
                                            fileListAdapter.setNoData(true);
                                            selectFilesHodler.clear();
                                            tvFileSize.setText("已选:" + "0B");
                                            tvDelete.setText("删除(0)");
                                            vChoose.setVisibility(View.GONE);
                                            tvEdit.setText("编辑");
                                            EDIT_MODE = false;
                                            isEdit = false;
                                            selectFilesHodler.clear();
                                            fileListAdapter.notifyDataSetChanged();
                                        }
                                    });


                                }

                                @Override
                                public void onError(QBResponseException e, Bundle bundle) {
                                    // On failure the selection and edit mode are kept, so the user
                                    // can try again.
                                    Toaster.shortToast(e.getMessage());
                                }
                            }
                    );
                }
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow1.dismiss();
            }
        });
        // Taps on the full-screen root, outside the inner panel, also dismiss the popup.
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow1.dismiss();
            }
        });

        // Runs one animation on the full-screen root and another on the inner panel each time the
        // popup opens.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.gradual_change);
        popupView.startAnimation(animation);
        Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.popup_from_bottom);
        popupLayout.startAnimation(animation2);
        // The window is created once and reused; only its content view is replaced on each call.
        if (mPopupWindow1 == null) {
            mPopupWindow1 = new PopupWindow(this);
            mPopupWindow1.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow1.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // A non-null background, together with focusable and outside-touchable, lets the back
            // key and outside taps dismiss the PopupWindow.
            mPopupWindow1.setBackgroundDrawable(new BitmapDrawable());
            mPopupWindow1.setFocusable(true);
            mPopupWindow1.setOutsideTouchable(true);
        }

        mPopupWindow1.setContentView(popupView);

        // The popup fills the screen (MATCH_PARENT) and is anchored to the bottom of the window
        // that holds tvDelete.
        mPopupWindow1.showAtLocation(tvDelete, Gravity.BOTTOM, 0, 0);
    }



    /**
     * Assigned in initView, which onCreate runs before getFile because getFile dereferences it.
     */
    MyAllFilesListAdapter fileListAdapter;

    /**
     * Type codes used by the callers: -1 all, 1 image, 3 video, 2 text, 0 others. This method
     * sends no request itself; it empties both lists and installs a callback that captures
     * fileType, and each page is fetched when the adapter calls onLoad.
     */
    final void getFile(int fileType) {
        myFilesData.clear();
        fileListAdapter.clearData();
        fileListAdapter.setLoadCallback(new MyAllFilesListAdapter.ILoadCallback() {
            @Override
            public void onLoad() {
                LOADING = true;
                Log.d("time----1", String.valueOf(System.currentTimeMillis()));
                // Requests the current page, 15 files per page; page is read when onLoad runs, not
                // when getFile is called.
                IMManager.getInstance().getFileByPage(-1, currentUserId, fileType, page, 15,
                        new QBEntityCallback<List<QBUserFile>>() {
                            @Override
                            public void onSuccess(List<QBUserFile> o, Bundle bundle) {
                                // A null or empty result means there are no more files for this
                                // type.
                                if (o != null && o.size() > 0) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            Log.d("time----2", String.valueOf(System.currentTimeMillis()));
                                            // Example: page 1 returns 15 files, page becomes 2,
                                            // and the next onLoad requests page 2. An empty reply
                                            // leaves page unchanged.
                                            page++;
                                            hideLoadingView();
                                            // The page is saved to the local files database before
                                            // it is shown.
                                            myFilesDbManager.saveAllFiles(o, false);
                                            fileListAdapter.addData(o);
                                            myFilesData.addAll(o);
                                            fileListAdapter.notifyDataSetChanged();
                                        }
                                    });
                                } else {
                                    // An empty first page shows the empty view and stops loading;
                                    // an empty later page only marks the adapter as out of data.
                                    if (page == 1) {
                                        showNoDataView();
                                        LOADING = false;
                                    } else {
                                        fileListAdapter.setNoData(true);
                                        fileListAdapter.notifyDataSetChanged();
                                    }
                                }
                            }

                            @Override
                            public void onError(QBResponseException e, Bundle bundle) {
                                Toaster.shortToast(e.getMessage());
                                // A failure on a later page only shows a toast; page is not
                                // advanced, so the next onLoad asks for the same page again.
                                if (page == 1) {
                                    showNoDataView();
                                    LOADING = false;
                                }
                            }
                        });
            }
        });

    }

    /**
     * The type menu drops down under vFileType. Like the delete popup, the window is built once
     * and its content view replaced on each call.
     */
    final void showPopupWindow() {
        View popupView = View.inflate(this, R.layout.activity_my_all_files_type, null);
        TextView tvAllFiles = (TextView) popupView.findViewById(R.id.tv_all_files);
        TextView tvImg = (TextView) popupView.findViewById(R.id.tv_img);
        TextView tvVideo = (TextView) popupView.findViewById(R.id.tv_video);
        TextView tvText = (TextView) popupView.findViewById(R.id.tv_text);
        TextView tvOthers = (TextView) popupView.findViewById(R.id.tv_others);
        // Each entry copies its label into the title, closes the menu, resets the arrow and page,
        // then reloads with its own type code.
        tvAllFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvTitle.setText(tvAllFiles.getText().toString());
                mPopupWindow.dismiss();
                showTypePop = false;
                imgFileType.setBackgroundResource(R.drawable.file_type_down);
                page = 1;
                getFile(-1);
            }
        });
        tvImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvTitle.setText(tvImg.getText().toString());
                mPopupWindow.dismiss();
                showTypePop = false;
                imgFileType.setBackgroundResource(R.drawable.file_type_down);
                page = 1;
                getFile(1);
            }
        });

        tvVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvTitle.setText(tvVideo.getText().toString());
                mPopupWindow.dismiss();
                showTypePop = false;
                imgFileType.setBackgroundResource(R.drawable.file_type_down);
                page = 1;
                getFile(3);
            }
        });

        tvText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvTitle.setText(tvText.getText().toString());
                mPopupWindow.dismiss();
                showTypePop = false;
                imgFileType.setBackgroundResource(R.drawable.file_type_down);
                page = 1;
                getFile(2);
            }
        });

        tvOthers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvTitle.setText(tvOthers.getText().toString());
                mPopupWindow.dismiss();
                showTypePop = false;
                imgFileType.setBackgroundResource(R.drawable.file_type_down);
                page = 1;
                getFile(0);
            }
        });
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(this);
            mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);
            // Covers dismissal by an outside tap or the back key, so showTypePop and the arrow
            // icon stay in step with the popup.
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    showTypePop = false;
                    imgFileType.setBackgroundResource(R.drawable.file_type_down);
                }
            });
        }
        mPopupWindow.setContentView(popupView);

        mPopupWindow.showAsDropDown(vFileType);
    }


    @Override
    protected View getSnackbarAnchorView() {
        // This screen gives no anchor view for snackbars.
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {

    }

}
