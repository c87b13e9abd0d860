/*
 * Searches file records as the user types, in one of two modes fixed in onCreate by whether a
 * dialog id arrived: a synchronous lookup in the local message store, or an asynchronous query to
 * the server. Each edit of the search box calls search with the trimmed text. search refills the
 * list for the active mode, and showResult then refreshes that mode's adapter and the no-result
 * label. Only one of the two adapters is ever created, and whether dialogFilesAdapter is null is
 * the mode test used by both methods. searchingWord is shared between search and the server
 * callback so that late replies for an older word are dropped.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.ChatMessageExtra;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.chat.query.FindFilesByWordQuery;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.users.model.QBUserFile;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui.activity.FileDetailActivity;
import com.jalbenia.im.wemeeting.ui.adapter.FileListAdapter;
import com.jalbenia.im.wemeeting.ui.adapter.MyFileListSearchAdapter;
import com.jalbenia.im.wemeeting.utils.GetPhoneFileUtils;
import com.jalbenia.im.wemeeting.utils.SpacesItemDecoration;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.List;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

/**
 * 文件搜索：finds files by name. Started with a dialog id it searches the file messages of that
 * chat in the local store (by file name or sender); started without one it searches the user's
 * cloud files on the server. A result opens the file's detail.
 */
public class MyFileSearchActivity extends SwipeBackBaseActivity {
    /**
     * Intent extra key, written by start(Context, String) and read back in onCreate.
     */
    private static final String DIALOG_ID = "dialog_id";

    private EditText editSearch;
    private TextView textNoResult;
    private RecyclerView fileList;
    private String dialogId;

    /**
     * Backs the local-mode adapter, which is built with this list instance; it is cleared and
     * refilled in place, never reassigned, and the adapter is only notified.
     */
    private final List<QBChatMessage> dialogFiles = new ArrayList<QBChatMessage>();
    /**
     * Backs the cloud-mode adapter in the same way: refilled in place, then the adapter is
     * notified.
     */
    private final List<QBUserFile> myFiles = new ArrayList<QBUserFile>();
    /**
     * After onCreate exactly one of these two adapters is non-null; the other stays null for the
     * activity's lifetime.
     */
    private FileListAdapter dialogFilesAdapter;
    private MyFileListSearchAdapter myFilesAdapter;
    /**
     * The word of the last cloud search; replies to older words are dropped.
     */
    private String searchingWord;

    /**
     * Starts cloud mode: no extra is put, so dialogId is null in onCreate.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, MyFileSearchActivity.class));
    }

    public static void start(Context context, String dialogId) {
        Intent intent = new Intent(context, MyFileSearchActivity.class);
        intent.putExtra(DIALOG_ID, dialogId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_file_search);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        // Both a null and an empty id select cloud mode, because the check below uses
        // TextUtils.isEmpty.
        dialogId = getIntent().getStringExtra(DIALOG_ID);

        editSearch = (EditText) _findViewById(R.id.edit_search);
        textNoResult = (TextView) _findViewById(R.id.text_no_result);
        fileList = (RecyclerView) _findViewById(R.id.list_files);
        fileList.setLayoutManager(new LinearLayoutManager(this));
        fileList.addItemDecoration(new SpacesItemDecoration(20));
        _findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (!TextUtils.isEmpty(dialogId)) {
            dialogFilesAdapter = new FileListAdapter(this, dialogFiles);
            dialogFilesAdapter.setOnItemClickListener(new FileListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The position indexes dialogFiles directly, and the detail screen is opened
                    // with only the message id.
                    FileDetailActivity.start(MyFileSearchActivity.this, dialogFiles.get(position).getId());
                }

                @Override
                public void onItemLongClick(View view, int position) {
                }
            });
            fileList.setAdapter(dialogFilesAdapter);
        } else {
            myFilesAdapter = new MyFileListSearchAdapter(this, myFiles);
            myFilesAdapter.setOnItemClickListener(new MyFileListSearchAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int pos) {
                    // A cloud file is not a chat message, so it is converted with toMessage and
                    // the whole message is passed on.
                    FileDetailActivity.start(MyFileSearchActivity.this, toMessage(myFiles.get(pos)));
                }
            });
            fileList.setAdapter(myFilesAdapter);
        }
        // Hidden at first; showResult shows it only when the box holds text.
        textNoResult.setVisibility(View.GONE);

        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, deletions included; trimming makes input of only spaces
                // count as empty.
                search(s.toString().trim());
            }
        });
    }

    private void search(String word) {
        // Clearing the word empties both lists and sets searchingWord to null, so a server reply
        // still in flight fails its equals check and is dropped.
        if (TextUtils.isEmpty(word)) {
            dialogFiles.clear();
            myFiles.clear();
            searchingWord = null;
            showResult();
            return;
        }
        // Local mode: the store is queried synchronously on each edit, and the results replace the
        // list at once.
        if (dialogFilesAdapter != null) {
            dialogFiles.clear();
            dialogFiles.addAll(MessageDbManager.getInstance(this).getFileMessagesByKeyWord(word, 0, dialogId));
            showResult();
            return;
        }
        // Recorded before the request is sent, so the callback can tell whether its word is still
        // the latest.
        searchingWord = word;
        final String thisWord = word;
        new FindFilesByWordQuery(word, -1, IMManager.getCurrentUser().getId(), -1, 1, 100)
                .performAsync(new QBEntityCallback<List<QBUserFile>>() {
                    @Override
                    public void onSuccess(List<QBUserFile> files, Bundle bundle) {
                        // Example: typing "ab" then "abc" sends two requests; if the "ab" reply
                        // arrives after searchingWord became "abc", it is ignored, and only the
                        // "abc" reply fills the list.
                        if (!thisWord.equals(searchingWord)) {
                            return;
                        }
                        myFiles.clear();
                        // A null list from the server is treated as no matches.
                        if (files != null) {
                            myFiles.addAll(files);
                        }
                        showResult();
                    }

                    @Override
                    public void onError(QBResponseException e, Bundle bundle) {
                        // On error the list and the label are left as they were, because
                        // showResult is not called.
                        Toaster.shortToast(e.getMessage());
                    }
                });
    }

    private void showResult() {
        boolean empty = dialogFilesAdapter != null ? dialogFiles.isEmpty() : myFiles.isEmpty();
        // The label needs both no matches and a non-empty box; it uses the untrimmed text, so a
        // box of spaces has empty lists and a length above zero, and the label shows.
        textNoResult.setVisibility(empty && editSearch.getText().length() > 0 ? View.VISIBLE : View.GONE);
        if (dialogFilesAdapter != null) {
            dialogFilesAdapter.notifyDataSetChanged();
        } else {
            myFilesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A message for the file detail screen, built from the cloud file as MyAllFilesActivity does.
     */
    private static QBChatMessage toMessage(QBUserFile file) {
        // Maps a cloud file onto a message: the file id becomes the message id and the file URL
        // the body, while the file type is derived from the file name.
        QBChatMessage chatMessage = new QBChatMessage();
        ChatMessageExtra extra = new ChatMessageExtra();
        chatMessage.setId(file.getFileId());
        chatMessage.setBody(file.getFileUrl());
        extra.setFileType(GetPhoneFileUtils.getFileType(file.getFileName()));
        extra.setSize(file.getFileSize());
        extra.setName(file.getFileName());
        // Params are optional; the thumbnail is copied only when non-empty and the duration only
        // when non-zero, otherwise the extra keeps its defaults.
        if (file.getParams() != null) {
            if (!TextUtils.isEmpty(file.getParams().getThumb())) {
                extra.setThumb(file.getParams().getThumb());
            }
            if (file.getParams().getDuration() != 0) {
                extra.setSeconds(file.getParams().getDuration());
            }
        }
        chatMessage.setExtra(extra);
        chatMessage.setSenderId(file.getSenderId());
        // A cloud file has no send state of its own, so the message is given SUCCESS.
        chatMessage.setSendState(QBMessageState.SUCCESS);
        chatMessage.setDownLoad(file.isDownLoad());
        return chatMessage;
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {
    }
}
