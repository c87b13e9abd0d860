/*
 * Lets the user pick files to send into a chat dialog and hands the picked messages back to the
 * caller. Three tabs are backed by two FileSendFragment pages and a LocalFileSendFragment that
 * receives the dialogId extra. The selection lives in a SelectFilesHodler reached through
 * getInstance, not in this activity. A size-change listener on that holder keeps the count and
 * size label current and enables Send only within the limits. Sending, or an OK result from the
 * phone-files flow, writes the selection into the result intent and finishes; the back, cancel and
 * send paths empty the holder.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.dialog.util.SelectedUsersHolder;
import com.jalbenia.im.wemeeting.ui.adapter.FileListPagerAdapter;
import com.jalbenia.im.wemeeting.ui.fragments.FileSendFragment;
import com.jalbenia.im.wemeeting.ui.fragments.LocalFileSendFragment;
import com.jalbenia.im.wemeeting.ui.util.SelectFilesHodler;
import com.jalbenia.im.wemeeting.utils.FileUtils;
import com.jalbenia.im.wemeeting.utils.qb.LoadingDialog;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 发送文件界面
 */

public class SendFilesActivity extends SwipeBackBaseActivity implements View.OnClickListener {
    /**
     * Order matters: the first two titles label the FileSendFragment pages built with indexes 0
     * and 1, and the last one labels LocalFileSendFragment.
     */
    public static final String[] tabTitle = {"最近", "云端", "手机文件"};

    private FileListPagerAdapter fileListPagerAdapter;
    private List<Fragment> fragmentList = new ArrayList<>();

    private TabLayout tabLayout;
    private int currentIndex = 0;
    private ViewPager mFileViewPager;
    private static final int REQUEST_CODE_FILE = 1002;
    private TextView tvCancel;
    /**
     * Key under which the selected QBChatMessage list is returned to the caller.
     */
    public static final String EXTRA_SELECTED_FILES = "selected_files";
    TextView tvFileSize;
    TextView tvSend;

    SelectFilesHodler mSelectFileHodler;

    public LoadingDialog dialog;
    /**
     * Filled from the "dialogId" extra in onCreate; it is null when the extra is absent or the
     * starter was given null.
     */
    String dialogId = "";

    @Override
    public void onSessionCreated(boolean success) {

    }

    public static void start(Context context, String dialogCode) {
        Intent intent = new Intent(context, SendFilesActivity.class);
        intent.putExtra("dialogId", dialogCode);
        context.startActivity(intent);
    }

    public static void startForResult(Activity context, int requestCode,
                                      String dialogCode) {
        Intent intent = new Intent(context, SendFilesActivity.class);
        intent.putExtra("dialogId", dialogCode);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The holder comes from a static getInstance rather than from this activity, so clearing
        // here keeps this screen's selection from carrying over into the next opening.
        mSelectFileHodler.clear();
    }

    @Override
    public void onViewPositionChanged(float xvel, float yvel) {
        super.onViewPositionChanged(xvel, yvel);
        // Only an xvel of exactly 1 clears the selection; any other value leaves it untouched.
        if (xvel == 1) {
            mSelectFileHodler.clear();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results return before the switch, so nothing is passed on and the selection
        // stays for further editing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // REQUEST_CODE_FILE comes back from LocalFileActivity (the phone-files tab). On
            // success, the shared selection goes back to this activity's caller.
            case REQUEST_CODE_FILE:
                if (resultCode == RESULT_OK) {
                    passResultToCallerActivity();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on every resume because the shared selection can change while another
        // activity is on top. Example: 3 files totalling 2048 show 已选3项 with the formatted size,
        // and Send is enabled because 0 < 2048 <= 1,073,741,824 and 3 <= 10.
        if (mSelectFileHodler.size() > 0) {
            tvFileSize.setText("已选" + mSelectFileHodler.size() + "项，共" + FileUtils.FormetFileSize(mSelectFileHodler.getSelectedFileSize()));
            tvSend.setEnabled(mSelectFileHodler.getSelectedFileSize() != 0 && mSelectFileHodler.getSelectedFileSize() <= 1024 * 1024 * 1024 && mSelectFileHodler.size() <= 10);
        } else {
            tvFileSize.setText("已选0项，共0B");
            tvSend.setEnabled(false);
        }
        tvSend.setText("发送");
        // Installs the same checks as initView each time the screen comes back to the front.
        mSelectFileHodler.setOnSizeChangeListener(new SelectFilesHodler.OnSizeChangeListener() {
            @Override
            public void onSizeChange(int size) {
                if (size == 0) {
                    tvSend.setEnabled(false);
                } else {
                    if (mSelectFileHodler.getSelectedFileSize() == 0) {
                        Toaster.shortToast("文件大小不能为0");
                        tvSend.setEnabled(false);
                    } else if (mSelectFileHodler.getSelectedFileSize() > 1024 * 1024 * 1024) {
                        Toaster.shortToast("最大不能超过5G");
                        tvSend.setEnabled(false);
                    } else if (size > 10) {
                        Toaster.shortToast("最多不能超过10个文件");
                        tvSend.setEnabled(false);
                    } else {
                        tvSend.setEnabled(true);
                    }

                }
                tvFileSize.setText("已选" + size + "项，共" + FileUtils.FormetFileSize(mSelectFileHodler.getSelectedFileSize()));
                tvSend.setText("发送");


            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_files);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);

        dialogId = getIntent().getStringExtra("dialogId");

        // Taken before initView, which registers a listener on it, and before onResume, which
        // reads it.
        mSelectFileHodler = SelectFilesHodler.getInstance();

        dialog = new LoadingDialog(this);
        // FLAG_NOT_FOCUSABLE keeps the loading dialog's window from taking input focus, and the
        // two cancel settings stop back presses and outside touches from dismissing it.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        initView();
        initData();
    }

    private void initView() {
        initTitle("发送文件", false);
        setLeftCancel(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel drops the selection before closing; no result is set, so the caller sees
                // RESULT_CANCELED.
                mSelectFileHodler.clear();
                finish();
            }
        });
        tabLayout = (TabLayout) _findViewById(R.id.file_table);
        mFileViewPager = (ViewPager) _findViewById(R.id.file_list_viewpager);
        tvCancel = (TextView) _findViewById(R.id.cancel_send);
        tvFileSize = (TextView) _findViewById(R.id.selected_file_size);
        tvSend = (TextView) _findViewById(R.id.tv_send_file);
        tvSend.setOnClickListener(this);
        fragmentList = new ArrayList<Fragment>();
        // Builds one FileSendFragment for each title except the last, which gives indexes 0 and 1
        // for the three titles.
        for (int i = 0; i < tabTitle.length - 1; i++) {
            fragmentList.add(FileSendFragment.newInstance(i));
        }

        // The last page is the phone-files fragment, and it is the only one given dialogId.
        fragmentList.add(LocalFileSendFragment.newInstance(0, dialogId));


        // Fragments and titles are paired by position, so fragmentList must stay in tabTitle's
        // order.
        fileListPagerAdapter = new FileListPagerAdapter(SendFilesActivity.this, getSupportFragmentManager(), fragmentList, tabTitle);
        mFileViewPager.setAdapter(fileListPagerAdapter);
        mFileViewPager.setCurrentItem(0);
        // Called after setAdapter so the tabs take their count and labels from the adapter.
        tabLayout.setupWithViewPager(mFileViewPager);

        // Initial state before any selection; onResume recomputes it from the holder right after
        // onCreate.
        tvFileSize.setText("已选0项，共0B");
        tvSend.setText("发送");
        tvSend.setEnabled(false);
        mSelectFileHodler.setOnSizeChangeListener(new SelectFilesHodler.OnSizeChangeListener() {
            @Override
            public void onSizeChange(int size) {
                if (size == 0) {
                    tvSend.setEnabled(false);
                } else {
                    if (mSelectFileHodler.getSelectedFileSize() == 0) {
                        Toaster.shortToast("文件大小不能为0");
                        tvSend.setEnabled(false);
                    } else if (mSelectFileHodler.getSelectedFileSize() > 1024 * 1024 * 1024) {
                        Toaster.shortToast("最大不能超过5G");
                        tvSend.setEnabled(false);
                    } else if (size > 10) {
                        Toaster.shortToast("最多不能超过10个文件");
                        tvSend.setEnabled(false);
                    } else {
                        tvSend.setEnabled(true);
                    }

                }
                tvFileSize.setText("已选" + size + "项，共" + FileUtils.FormetFileSize(mSelectFileHodler.getSelectedFileSize()));
                tvSend.setText("发送");

            }
        });
    }

    private void initData() {
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    /**
     * 返回候选列表
     **/
    private void passResultToCallerActivity() {
        Intent returnIntent = new Intent();
        List<QBChatMessage> userInfoList = new ArrayList<>();
        // Replaces the empty list created on the line above. The cast on the next lines requires
        // the returned list to be Serializable at run time; otherwise a ClassCastException is
        // thrown.
        userInfoList = mSelectFileHodler.getSelectedFiles();
        // With a null list no result is set, so the caller gets RESULT_CANCELED, while the holder
        // is still cleared and the screen still closes.
        if (userInfoList != null) {
            returnIntent.putExtra(EXTRA_SELECTED_FILES, (Serializable) userInfoList);
            setResult(RESULT_OK, returnIntent);
            // Also empties the separate selected-users holder once files have been returned.
            SelectedUsersHolder.getInstance().clear();
        }
        mSelectFileHodler.clear();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.tv_send_file:
                // Send is the only view given this listener here, and it is enabled only while the
                // selection is within the limits.
                passResultToCallerActivity();
                break;

            default:
                break;
        }

    }
}
