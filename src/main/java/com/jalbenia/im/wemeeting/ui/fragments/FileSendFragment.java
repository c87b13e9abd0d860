/*
 * Shows a paged list of sent files for one of two tabs. Tab 0 reads file messages from the local
 * message database by sent time. Tab 1 fetches the user's shared files from the server by page
 * number, saves them in the files database and converts them to chat messages. Each page is
 * gathered into pageFileList, then mHandler either appends it to fileList, which the adapter
 * displays, or shows the empty view. The first page runs on a new thread with its own Looper,
 * which getFileByPage quits when done; later pages come from the scroll listener when the bottom
 * is reached, gated by isLoading.
 */
package com.jalbenia.im.wemeeting.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.ChatMessageExtra;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.FilesDbManager;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.users.model.QBUserFile;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.ui.adapter.SendFileListAdapter;
import com.jalbenia.im.wemeeting.utils.GetPhoneFileUtils;
import com.mabeijianxi.smallvideorecord2.Log;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件发送界面,包括最近传输和我的共享
 *
 */
public class FileSendFragment extends Fragment {

    private Context context;

    ListView fileListView;
    SendFileListAdapter sendFileListAdapter;
    FilesDbManager filesDbManager;

    /**
     * Backs the adapter; it grows only by appending pageFileList on the UI thread and is cleared
     * only in getFile.
     */
    List<QBChatMessage> fileList = new ArrayList<QBChatMessage>();
    /**
     * Holds the most recently fetched page; getFileByPage clears and refills it, and case 0 of
     * mHandler copies it into fileList.
     */
    List<QBChatMessage> pageFileList = new ArrayList<QBChatMessage>();
    private MessageDbManager fileMessageDbManager;
    /**
     * Server page number used only by tab 1; it starts at 1 and is increased after each non-empty
     * result, while tab 0 pages by lastFileTime instead.
     */
    int page = 1;//按需要加载条数或页码
    /**
     * Cursor for tab 0: the sent time of the last row of the previous page, passed to the database
     * query so the next page continues after it; getFile resets it to the current time.
     */
    private String lastFileTime = String.valueOf(System.currentTimeMillis());
    private int tabType = 0;
    View footer;
    View noDataView;
    /**
     * Updated on every scroll to the index just past the last visible row, then compared with
     * mtotalItemCount, which includes the footer, to detect the bottom.
     */
    int lastItem;
    int mtotalItemCount;
    /**
     * True when the last page came back with exactly 15 rows and no further page is being loaded.
     */
    boolean isLoading;///是否还有更多数据可加载

    private boolean isCreate;
    public static FileSendFragment newInstance(int tabType) {
        FileSendFragment fragment = new FileSendFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("tabType", tabType);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = getActivity();

        setHasOptionsMenu(true);

        isCreate = true;
        fileMessageDbManager = MessageDbManager.getInstance(context);
        filesDbManager = FilesDbManager.getInstance(context);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_list_fragment, container, false);
        // Read here, before getFile, because getFileByPage branches on it.
        tabType = getArguments().getInt("tabType", 0);

        initViews(view);

        getFile();
        return view;
    }

    private void initViews(View view) {
        noDataView = view.findViewById(R.id.view_include_noData);
        fileListView = (ListView) view.findViewById(R.id.file_list);
        footer = LayoutInflater.from(getActivity()).inflate(R.layout.load_more_layout, null);
        footer.setVisibility(View.GONE);
        // The footer is added before setAdapter and stays hidden until a further page is
        // requested.
        fileListView.addFooterView(footer);
        sendFileListAdapter = new SendFileListAdapter(getActivity(), fileList);
        fileListView.setAdapter(sendFileListAdapter);

        ///当滚动到底部时加载更多
        fileListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Example: 15 rows plus the footer give totalItemCount 16; with firstVisibleItem
                // 10 and 6 rows visible, lastItem is 16, so the next page is requested once
                // scrolling stops. isLoading is cleared first so repeated idle events cannot start
                // a second request. This call runs on the UI thread.
                if (isLoading && lastItem == mtotalItemCount && scrollState == SCROLL_STATE_IDLE) {
                    isLoading = false;
                    footer.setVisibility(View.VISIBLE);
                    getFileByPage();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastItem = firstVisibleItem + visibleItemCount;//加载更多功能的代码
                mtotalItemCount = totalItemCount;
            }
        });
    }

    /**
     * Resets all paging state and loads the first page on a worker thread; Looper.prepare gives
     * getFileByPage a Looper to capture, and Looper.loop keeps the thread alive until
     * quitWorkerLooper ends it.
     */
    private void getFile() {
        fileList.clear();
        pageFileList.clear();
        page = 1;
        lastFileTime = String.valueOf(System.currentTimeMillis());
        isLoading = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                getFileByPage();
                Looper.loop();
            }
        }).start();
    }

    /**
     * Uses the no-argument constructor, so it is bound to the thread that builds the fragment. It
     * turns a page result into UI changes: 0 appends the page, 1 shows the empty view when no rows
     * are loaded.
     */
    Handler mHandler = new Handler() {
        // Case 0 moves to the UI thread before touching the list and adapter, and does nothing
        // once the fragment is detached. Case 1 always hides the footer but shows the empty view
        // only when nothing has loaded yet, so an empty later page keeps the list visible.
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (getActivity() == null) {
                        break;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fileList.addAll(pageFileList);
                            footer.setVisibility(View.GONE);
                            noDataView.setVisibility(View.GONE);
                            fileListView.setVisibility(View.VISIBLE);
                            sendFileListAdapter.notifyDataSetChanged();
                        }
                    });
                    break;
                case 1://空页面显示
                    footer.setVisibility(View.GONE);
                    if (fileList.isEmpty()) {
                        noDataView.setVisibility(View.VISIBLE);
                        fileListView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    final void getFileByPage() {
        pageFileList.clear();
        // Captured before any work so that the result code, on whatever thread it runs, quits the
        // Looper of the thread that started this request.
        final Looper requestLooper = Looper.myLooper();
        Log.e("FileSendFragment", "tabType====" + tabType);
        if (tabType == 0) {
            pageFileList.addAll(fileMessageDbManager.getLatestFileMessagesByPage(lastFileTime, 15));
            if (pageFileList != null && pageFileList.size() > 0) {

                // A full page of 15 means more rows may exist: 15 rows allow another request, 7
                // rows end paging.
                if (pageFileList.size() < 15) {
                    isLoading = false;
                } else {
                    isLoading = true;
                }
                // The next query starts from this last row's sent time.
                lastFileTime = String.valueOf(pageFileList.get(pageFileList.size() - 1).getDateSent());
                mHandler.sendEmptyMessage(0);
            } else {
                mHandler.sendEmptyMessage(1);
            }
            quitWorkerLooper(requestLooper);
        } else if (tabType == 1) {
            //获取我的共享-->消息界面->文件->共享
            IMManager.getInstance().getFileByPage(1, IMManager.getCurrentUser().getId(), -1, page, 15, new QBEntityCallback<List<QBUserFile>>() {
                // page is increased only on a non-empty result, so an empty or failed request
                // leaves the same page to be asked for again.
                @Override
                public void onSuccess(List<QBUserFile> fileList, Bundle b) {
                    if (fileList != null && fileList.size() > 0) {
                        ///根据每次请求返回的数据大小来决定是否需要再次加载更多
                        if (fileList.size() < 15) {
                            isLoading = false;
                        } else {
                            isLoading = true;
                        }
                        page++;
                        //查询结果为新的数据集合
                        pageFileList.clear();

                        ///获取到的文件信息进行存保存至数据库
                        filesDbManager.saveAllFiles(fileList, false);
                        // The fetched rows are saved to the files database before they are
                        // converted.
                        pageFileList.addAll(FileToMessage(fileList));
                        mHandler.sendEmptyMessage(0);
                    } else {
                        mHandler.sendEmptyMessage(1);
                    }
                    quitWorkerLooper(requestLooper);
                }

                @Override
                public void onError(QBResponseException e, Bundle b) {
                    Toaster.shortToast(e.getMessage());
                    // A failure on a later page leaves paging enabled so the next scroll to the
                    // bottom retries; a failed first page disables it.
                    isLoading = page > 1;
                    // Posted to the footer's view so that hiding it runs on the UI thread.
                    footer.post(new Runnable() {
                        @Override
                        public void run() {
                            footer.setVisibility(View.GONE);
                        }
                    });
                    quitWorkerLooper(requestLooper);
                }
            });
        }
    }

    /**
     * Quits only a worker Looper; when getFileByPage ran from the scroll listener, myLooper is the
     * main Looper, which must keep running.
     */
    private static void quitWorkerLooper(Looper looper) {
        if (looper != null && looper != Looper.getMainLooper()) {
            looper.quit();
        }
    }

    /**
     * Builds one type-4 chat message per shared file, in the same order, with the URL as body, the
     * created time as sent time, and name, size and a type derived from the file name in the
     * extra.
     */
    public List<QBChatMessage> FileToMessage(List<QBUserFile> fileList) {
        List<QBChatMessage> messageList = new ArrayList<QBChatMessage>();
        for (int j = 0; j < fileList.size(); j++) {
            QBUserFile userFile = fileList.get(j);
            QBChatMessage message = new QBChatMessage();
            //附件相关的保存到extra里
            ChatMessageExtra messageExtra = new ChatMessageExtra();

            message.setType(4);
            // The file's id keeps each file apart in the selection; it is not a local "wemeeting"
            // id, so the chat sends the uploaded file again instead of uploading it.
            message.setId(userFile.getFileId());
            messageExtra.setName(userFile.getFileName());
            messageExtra.setSize(userFile.getFileSize());

            ///发送文件的用户ID
            message.setSenderId(userFile.getUserId());

            messageExtra.setFileType(GetPhoneFileUtils.getFileType(userFile.getFileName()));
            message.setDateSent(userFile.getCreatedTime());
            message.setDownLoad(userFile.isDownLoad());
            message.setBody(userFile.getFileUrl());
            ///视频附加属性
            if (userFile.getParams() != null) {
                if (!TextUtils.isEmpty(userFile.getParams().getThumb())) {
                    messageExtra.setThumb(userFile.getParams().getThumb());
                }

                if (userFile.getParams().getDuration() != 0) {
                    messageExtra.setSeconds(userFile.getParams().getDuration());
                }
            }
            message.setExtra(messageExtra);
            messageList.add(message);
        }
        return messageList;
    }

}
