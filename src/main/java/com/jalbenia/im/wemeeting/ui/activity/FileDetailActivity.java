/*
 * Loads the file message once in onCreate, taking it whole from the intent or else reading it from
 * the message store by id, and closes with a toast when it or its extra is missing. initView then
 * picks the layout by file type and makes one action state visible, chosen from the send state,
 * the download flag and the download manager. The button, menu and dialog handlers are separate
 * listener classes holding this activity. The activity registers with ObserverManager, and its
 * progress and stop-upload notices are posted to the UI thread as runnables. onDestroy unregisters
 * it and releases the timer and player.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.listeners.MessageSendListener;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.server.user.model.WMUserFavorites;
import com.jalbenia.im.weMeetingDb.CollectionsDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui.adapter.ShowUnZipFileAdapter;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverListener;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverManager;
import com.jalbenia.im.wemeeting.utils.FileUtils;
import com.jalbenia.im.wemeeting.utils.GetPhoneFileUtils;
import com.jalbenia.im.wemeeting.utils.download.DownloadManager;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 文件详情：shows one file message and lets the user download it (with progress, pause and
 * cancel), open it (text inline, image, archive unpacked and browsed, video, audio with a seek
 * bar, anything else with another app), upload it again when its upload failed, and forward,
 * favour or save it from the menu. Files are kept under FileUtils.getFileRecvPath() by the last
 * component of their name.
 */
public class FileDetailActivity extends SwipeBackBaseActivity implements ObserverListener {

    /**
     * Set in onCreate; once onCreate gets past its check, both it and its extra are non-null,
     * which initView and the menu rely on.
     */
    QBChatMessage fileMessage;
    /**
     * Told of an upload that the user stopped (CancelUploadRunnable); the store is updated there.
     */
    MessageSendListener sendListener;
    MessageDbManager messageDbManager;
    QbUsersDbManager usersDbManager;
    /**
     * Created by the first showMenuDialog call and reused; later calls only swap its content view.
     */
    Dialog mDialog;
    /**
     * Id of the favourite this file was opened from, or null; only then can it be deleted here.
     */
    String collectionId;
    /**
     * Loaded only when collectionId is non-empty; otherwise it stays null.
     */
    WMUserFavorites qbUserFavorites;
    DownloadManager downloadManager;

    TextView btnDownload;
    TextView btnOpen;
    View layoutProgress;
    TextView textProgress;
    ProgressBar progressBar;
    ImageView imageFileuploadCancel;
    ImageView imageDownloadCancel;
    View vImgUploading;
    View btnUploadImg;

    View vFile;
    View vImgFile;
    TextView txtFile;
    ImageView imgFile;
    View fileDetail;
    View vUnZipFile;
    ListView zipFileFloder;
    LinearLayout vfoldernow;
    TextView foldernowTv;
    ShowUnZipFileAdapter unZipFileAdapter;
    /**
     * Entries of the folder shown in the archive browser: fImg, fType, fPath, fName, fIsDir, fInfo.
     */
    List<Map<String, Object>> aList = new ArrayList<Map<String, Object>>();
    /**
     * Replaced on each loadFolderList call with the entries just listed, after aList has been
     * cleared.
     */
    List<Map<String, Object>> aList1 = new ArrayList<Map<String, Object>>();

    CheckBox playMusic;
    /**
     * Created only for audio files; it is null for other types, after a failed setup, and after
     * onDestroy.
     */
    MediaPlayer player;
    SeekBar musicSeekbar;
    TextView musicTime;
    /**
     * Cancelled in onDestroy when set.
     */
    Timer mTimer;
    TimerTask mTimerTask;
    /**
     * True once the seek bar timer runs (first play).
     */
    boolean iffirst;
    /**
     * Cleared when playback completes.
     */
    boolean ifplay;
    /**
     * True while the user drags the seek bar.
     */
    boolean isChanging;

    /**
     * True when the file is the user's own and its upload failed or runs: the buttons then upload.
     */
    boolean upOrDownload;
    /**
     * Id of the upload the user stopped; cleared when it is started again.
     */
    String stopUpload;
    /**
     * Image and video files show the upload state with vImgUploading and btnUploadImg instead of
     * the progress bar and text button.
     */
    boolean isImgOrVedio;

    /**
     * Opens the screen for a stored message; onCreate reads it from the message store by this id.
     */
    public static void start(Context context, String messageId) {
        Intent intent = new Intent(context, FileDetailActivity.class);
        intent.putExtra("messageId", messageId);
        context.startActivity(intent);
    }

    /**
     * The message travels in the intent as a Serializable extra and takes priority over any stored
     * copy.
     */
    public static void start(Context context, QBChatMessage message) {
        Intent intent = new Intent(context, FileDetailActivity.class);
        intent.putExtra("fileMessage", message);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_detail);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        messageDbManager = MessageDbManager.getInstance(this);
        usersDbManager = QbUsersDbManager.getInstance(this);
        downloadManager = DownloadManager.getInstance();
        sendListener = new FileDetailEmptySendListener(this);

        // The passed message wins; the store is read only when the intent carries none.
        fileMessage = (QBChatMessage) getIntent().getSerializableExtra("fileMessage");
        if (fileMessage == null) {
            fileMessage = messageDbManager.getMessageByMessageId(getIntent().getStringExtra("messageId"));
        }
        // The extra is required as well, because initView and the menu read the name and size from
        // it.
        if (fileMessage == null || fileMessage.getExtra() == null) {
            Toaster.shortToast("文件不存在！");
            finish();
            return;
        }
        // Neither start method sets this extra, so it is present only when some other caller puts
        // it into the intent.
        collectionId = getIntent().getStringExtra("collectionId");
        if (!TextUtils.isEmpty(collectionId)) {
            qbUserFavorites = CollectionsDbManager.getInstance(this).getCollectionById(collectionId);
        }
        // Once added, progress and stop notices reach observerUpData and notifyStopUpload;
        // onDestroy removes the registration.
        ObserverManager.getInstance().add(this);
        initView();
    }

    private void initView() {
        initTitle("文件详情", true, R.drawable.ic_more_action_white, new FileDetailMenuClickListener(this));

        fileDetail = _findViewById(R.id.layout_file_detail);
        vFile = _findViewById(R.id.layout_file);
        vImgFile = _findViewById(R.id.layout_img_file);
        imgFile = (ImageView) _findViewById(R.id.image_file_detail);
        txtFile = (TextView) _findViewById(R.id.text_file_content);
        vUnZipFile = _findViewById(R.id.layout_unzip_file);
        zipFileFloder = (ListView) _findViewById(R.id.list_unzip_file);
        vfoldernow = (LinearLayout) _findViewById(R.id.ll_folder_now);
        foldernowTv = (TextView) _findViewById(R.id.folder_now);
        ImageView fileIcon = (ImageView) _findViewById(R.id.image_file_icon);
        TextView fileName = (TextView) _findViewById(R.id.text_file_name);
        TextView fileSize = (TextView) _findViewById(R.id.text_file_size);

        btnDownload = (TextView) _findViewById(R.id.btn_download);
        btnOpen = (TextView) _findViewById(R.id.btn_open);
        layoutProgress = _findViewById(R.id.layout_progress);
        textProgress = (TextView) _findViewById(R.id.text_progress);
        progressBar = (ProgressBar) _findViewById(R.id.progress_file);
        imageDownloadCancel = (ImageView) _findViewById(R.id.image_download_cancel);
        vImgUploading = _findViewById(R.id.layout_img_uploading);
        imageFileuploadCancel = (ImageView) _findViewById(R.id.image_upload_cancel);
        btnUploadImg = _findViewById(R.id.btn_upload_img);

        View vMusic = _findViewById(R.id.layout_music);
        playMusic = (CheckBox) _findViewById(R.id.checkbox_play_music);
        musicSeekbar = (SeekBar) _findViewById(R.id.seekbar_music);
        musicTime = (TextView) _findViewById(R.id.text_music_time);

        // Only the last path component of the extra's name is used, so two messages whose names
        // end in the same component share one local file.
        String name = localFileName();
        String suffix = GetPhoneFileUtils.getFileType(name);
        // type is a category from FileUtils; only "image", "video" and "audio" are checked here.
        String type = FileUtils.getFileType("." + suffix);
        isImgOrVedio = "image".equals(type) || "video".equals(type);
        File file = new File(FileUtils.getFileRecvPath(), name);
        // A file marked downloaded that is no longer on the phone has to be downloaded again.
        if (fileMessage.isDownLoad() == 1 && !file.isFile()) {
            // Only the in-memory message is reset; nothing here writes the flag back to the store.
            fileMessage.setDownLoad(0);
        }
        // Snapshot used for the later choices in initView: the image source, the button state and
        // the audio source.
        boolean downloaded = fileMessage.isDownLoad() == 1;

        fileName.setText(fileMessage.getExtra().getName());
        fileSize.setText(FileUtils.getFileSize(fileMessage.getExtra().getSize()));
        fileIcon.setImageResource(iconOf(suffix));
        txtFile.setVisibility(View.GONE);
        vUnZipFile.setVisibility(View.GONE);
        if ("image".equals(type)) {
            vFile.setVisibility(View.GONE);
            vImgFile.setVisibility(View.VISIBLE);
            RequestOptions options = new RequestOptions();
            options.fitCenter();
            // A downloaded image loads from the local file, otherwise from the message body, which
            // serves as its remote link.
            Glide.with(this).load(downloaded ? file.getPath() : fileMessage.getBody()).apply(options).into(imgFile);
        } else {
            vFile.setVisibility(View.VISIBLE);
            vImgFile.setVisibility(View.GONE);
        }

        // Archives are unpacked before they can be browsed; "_new" beside the file is the folder.
        boolean archive = "zip".equals(suffix) || "rar".equals(suffix) || "7z".equals(suffix);
        // Example: a received "pics.zip" shows 打开 (open) when its "pics.zip_new" folder already
        // exists, and 解压 (unpack) when it does not.
        if (archive && !new File(FileUtils.getFileRecvPath() + name + "_new").isDirectory()) {
            btnOpen.setText("解压");
        } else {
            btnOpen.setText("打开");
        }

        // One unpack dialog is made per initView and handed to the open listener; it cannot be
        // cancelled, so the user cannot dismiss it during unpacking.
        ProgressDialog unpackDialog = new ProgressDialog(this);
        unpackDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        unpackDialog.setMessage("正在解压...");
        unpackDialog.setCancelable(false);
        btnOpen.setOnClickListener(new FileDetailOpenFileClickListener(this, unpackDialog));
        btnDownload.setOnClickListener(new FileDetailDownloadButtonClickListener(this));
        btnUploadImg.setOnClickListener(new FileDetailUploadImgButtonClickListener(this));
        imageDownloadCancel.setOnClickListener(new FileDetailDownloadCancelClickListener(this));
        imageFileuploadCancel.setOnClickListener(new FileDetailUploadImgCancelClickListener(this));

        // Every action view starts hidden; each branch below makes one of them visible.
        btnDownload.setVisibility(View.GONE);
        btnOpen.setVisibility(View.GONE);
        layoutProgress.setVisibility(View.GONE);
        vImgUploading.setVisibility(View.GONE);
        btnUploadImg.setVisibility(View.GONE);
        QBMessageState state = fileMessage.getSendState();
        // The upload path applies only to the current user's own message in FILEFAILURE or SENDING
        // state; a null sender never qualifies.
        upOrDownload = fileMessage.getSenderId() != null && fileMessage.getSenderId().equals(IMManager.getCurrentUser().getId())
                && (QBMessageState.FILEFAILURE.equals(state) || QBMessageState.SENDING.equals(state));
        if (upOrDownload) {
            if (QBMessageState.SENDING.equals(state)) {
                // Seeds the display with the progress ObserverManager holds for this id; later
                // values arrive through observerUpData.
                int progress = ObserverManager.getInstance().getCurrentProgress(fileMessage.getId());
                if (isImgOrVedio) {
                    vImgUploading.setVisibility(View.VISIBLE);
                } else {
                    layoutProgress.setVisibility(View.VISIBLE);
                }
                textProgress.setText("上传中..." + progress + "%");
                progressBar.setProgress(progress);
            } else if (isImgOrVedio) {
                // A failed image or video upload offers btnUploadImg; other files reuse
                // btnDownload, labelled 继续上传 (continue upload).
                btnUploadImg.setVisibility(View.VISIBLE);
            } else {
                btnDownload.setVisibility(View.VISIBLE);
                btnDownload.setText("继续上传");
            }
        } else if (downloaded) {
            btnOpen.setVisibility(View.VISIBLE);
        } else if (downloadManager.isDownloading(fileMessage.getBody())) {
            // A download of the body link that is already under way shows its progress instead of
            // a button.
            layoutProgress.setVisibility(View.VISIBLE);
            int progress = ObserverManager.getInstance().getCurrentProgress(fileMessage.getId());
            textProgress.setText("下载中... " + progress + "%");
            progressBar.setProgress(progress);
        } else {
            btnDownload.setVisibility(View.VISIBLE);
            // A download flag of 2 is labelled 继续下载 (continue download); any other value offers a
            // fresh 下载.
            btnDownload.setText(fileMessage.isDownLoad() == 2 ? "继续下载" : "下载");
        }

        // Audio plays here: from the received file, or streamed from the message's link.
        if ("audio".equals(type)) {
            vMusic.setVisibility(View.VISIBLE);
            musicSeekbar.setOnSeekBarChangeListener(new SeekBarListener(this));
            playMusic.setOnClickListener(new FileDetailPlayMusicClickListener(this));
            // Play stays disabled until onPrepared, because prepareAsync returns before the player
            // is ready.
            playMusic.setEnabled(false);
            // ShowTime(0) gives "00:00".
            musicTime.setText(ShowTime(0));
            player = new MediaPlayer();
            try {
                player.setDataSource(downloaded ? file.getPath() : fileMessage.getBody());
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        playMusic.setEnabled(true);
                    }
                });
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Completion unchecks the box and clears ifplay to match the stopped
                        // player.
                        playMusic.setChecked(false);
                        ifplay = false;
                    }
                });
                player.prepareAsync();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                // When setup throws, the player is released and dropped, and the play box stays
                // disabled because onPrepared never fires.
                player.release();
                player = null;
            }
        } else {
            vMusic.setVisibility(View.GONE);
        }
    }

    private String localFileName() {
        String name = fileMessage.getExtra().getName();
        // A null name yields an empty string rather than null; otherwise directories in the name
        // are stripped, so "docs/a.txt" gives "a.txt".
        return name == null ? "" : new File(name).getName();
    }

    /**
     * Icon of a file by its extension (without the dot).
     */
    static int iconOf(String suffix) {
        // Matching is case-sensitive, so "JPG" or "Mp3" falls to the unknown icon; a null suffix
        // would make the string switch throw NullPointerException.
        switch (suffix) {
            case "mp3":
            case "amr":
            case "aac":
            case "wav":
            case "wma":
                return R.drawable.icon_file_audio;
            case "doc":
            case "docx":
                return R.drawable.icon_file_word;
            case "ppt":
            case "pptx":
                return R.drawable.icon_file_ppt;
            case "xls":
            case "xlsx":
                return R.drawable.icon_file_excel;
            case "png":
            case "jpg":
            case "jpeg":
                return R.drawable.icon_file_img_unknown;
            case "mp4":
            case "avi":
            case "mkv":
            case "rmvb":
            case "mov":
                return R.drawable.icon_file_video;
            case "pdf":
                return R.drawable.icon_file_pdf;
            case "zip":
            case "rar":
            case "7z":
                // Archives share the generic message-file icon.
                return R.drawable.icon_message_file;
            case "txt":
                return R.drawable.icon_file_txt;
            default:
                return R.drawable.icon_file_unknown;
        }
    }

    /**
     * Bottom menu: send to a friend, favour, save to the phone, open with another app, and delete
     * the favourite when the file was opened from one.
     */
    final void showMenuDialog() {
        // A fresh menu view with new listeners is inflated on each call.
        View menu = View.inflate(this, R.layout.menu_file_detail, null);
        TextView tvFile = (TextView) menu.findViewById(R.id.text_pop_file_name);
        View linearForward = menu.findViewById(R.id.layout_menu_to_friends);
        View linearFavor = menu.findViewById(R.id.layout_menu_favor);
        View linearSave = menu.findViewById(R.id.layout_menu_save);
        View linearOpen = menu.findViewById(R.id.layout_menu_open);
        View linearDelete = menu.findViewById(R.id.layout_menu_delete_collection);
        TextView cancel = (TextView) menu.findViewById(R.id.cancel);

        tvFile.setText(fileMessage.getExtra().getName());
        linearForward.setOnClickListener(new ForwardClickListener(this));
        linearFavor.setOnClickListener(new FavoriteClickListener(this));
        linearSave.setOnClickListener(new DownloadClickListener(this));
        linearOpen.setOnClickListener(new OpenFileClickListener(this));
        // The delete entry appears only for a file opened from a favourite; otherwise it stays
        // hidden and gets no listener.
        if (TextUtils.isEmpty(collectionId)) {
            linearDelete.setVisibility(View.GONE);
        } else {
            linearDelete.setVisibility(View.VISIBLE);
            linearDelete.setOnClickListener(new DeleteFavoriteClickListener(this));
        }
        cancel.setOnClickListener(new FileDetailMenuCancelClickListener(this));
        // Taps on the menu background outside the entries go to DismissClickListener.
        menu.setOnClickListener(new DismissClickListener(this));

        // The window is set up only once: full width, pinned to the bottom with no decor padding,
        // and given the menu animation style. A reused dialog keeps those settings and just takes
        // the new content.
        if (mDialog == null) {
            mDialog = new Dialog(this, R.style.FileMenuStyle);
            mDialog.setContentView(menu);
            Window dialogWindow = mDialog.getWindow();
            dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.setWindowAnimations(R.style.mypopwindow_anim_style);
            dialogWindow.setAttributes(lp);
        } else {
            mDialog.setContentView(menu);
        }
        mDialog.show();
    }

    /**
     * Asks the server for the file (by the id at the end of its link and the sender), then
     * downloads it into savePath/fileName.
     */
    final void startDownloadNoToken(String url, String savePath, String fileName, QBChatMessage message) {
        // Both checks show a toast and return without contacting the server.
        if (TextUtils.isEmpty(url)) {
            Toaster.shortToast("下载链接出错");
            return;
        }
        // The sender id goes to the server with the file id, so a message without one cannot be
        // fetched.
        if (TextUtils.isEmpty(message.getSenderId())) {
            Toaster.shortToast("发送者id为空");
            return;
        }
        // Example: "a/b/abc123" gives fileId "abc123"; a link without "/" is taken whole, since
        // lastIndexOf returns -1.
        String fileId = url.substring(url.lastIndexOf("/") + 1);
        // Nothing is written here; the callback receives the link, target path, name, message and
        // fileId for the transfer.
        IMManager.getInstance().downloadFile(fileId, message.getSenderId(),
                new FileDetailDownloadUrlCallback(this, url, savePath, fileName, message, fileId));
    }

    /**
     * Files of 10 MB and more are downloaded only after the user confirms.
     */
    final void ConfirmDownLoad() {
        // The size check is left to the caller; this method only asks, and the positive button
        // hands over to FileDetailConfirmDownloadClickListener.
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("文件大小为" + FileUtils.getFileSize(fileMessage.getExtra().getSize()) + "，确认下载？")
                .setPositiveButton("下载", new FileDetailConfirmDownloadClickListener(this))
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Uploads the file of a failed file message again and sends it.
     */
    final void uploadFile(String dialogId, QBChatMessage message) {
        // The temp path and both callbacks are handed to IMManager, which performs the upload and
        // the send.
        IMManager.getInstance().sendNewFileMessage(message, dialogId, FileUtils.getTempPath(),
                new FileDetailEmptyUploadCallback(this), new FileDetailReuploadSendListener(this));
    }

    /**
     * Shows the entries of a folder in the archive browser: folders first, then files, by name.
     */
    final void loadFolderList(String path) throws IOException {
        // The canonical path resolves ".." and links, so the header shows the real folder.
        File folder = new File(path).getCanonicalFile();
        foldernowTv.setText(folder.getPath());
        // aList is cleared and a refresh posted before the folder is read; the new entries go to
        // aList1, which the second runnable reaches through this activity.
        aList.clear();
        runOnUiThread(new FileDetailFolderListRefreshRunnable(this));
        aList1 = listFolder(folder);
        runOnUiThread(new FileDetailFolderListAppendRunnable(this));
    }

    /**
     * The entries of a folder as maps with the keys fImg, fType, fPath, fName, fIsDir and fInfo
     * (the item count of a folder, the size in bytes of a file); folders first, then by name.
     */
    static List<Map<String, Object>> listFolder(File folder) throws IOException {
        List<Map<String, Object>> dirs = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
        File[] children = folder.listFiles();
        // listFiles returns null for a missing or unreadable folder, which gives an empty list.
        if (children == null) {
            return dirs;
        }
        // File ordering compares path names case-sensitively on Android, so "B.txt" sorts before
        // "a.txt".
        java.util.Arrays.sort(children);
        for (File child : children) {
            // Hidden entries, such as dot-names on Android, are skipped.
            if (child.isHidden()) {
                continue;
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("fName", child.getName());
            map.put("fPath", child.getCanonicalPath());
            if (child.isDirectory()) {
                String[] items = child.list();
                map.put("fIsDir", true);
                map.put("fType", "");
                map.put("fImg", R.drawable.icon_folder);
                // Example: a folder with 3 children shows "3项" (3 items); one that cannot be
                // listed shows "0项".
                map.put("fInfo", (items == null ? 0 : items.length) + "项");
                dirs.add(map);
            } else {
                String suffix = GetPhoneFileUtils.getFileType(child.getName());
                map.put("fIsDir", false);
                map.put("fType", suffix);
                map.put("fImg", iconOf(suffix));
                // A file's fInfo is its byte length as a Long, not text as for a folder.
                map.put("fInfo", child.length());
                files.add(map);
            }
        }
        // Folders were collected separately, so they come first and each group keeps the sorted
        // order.
        dirs.addAll(files);
        return dirs;
    }

    /**
     * Opens a local file with an app that views its type.
     */
    final void openFile(Context context, File file) {
        // Only regular files open; a missing download gets a toast instead.
        if (!file.isFile()) {
            Toaster.shortToast("文件不存在，请先下载！");
            return;
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(GetPhoneFileUtils.getFileType(file.getName()));
        // The authority must match a FileProvider declared as packageName + ".fileprovider" whose
        // paths cover this file, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-activity context start the viewer, and the read grant lets it open
        // the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, mime == null ? "*/*" : mime);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toaster.shortToast("没有可以打开此文件的应用");
        }
    }

    /**
     * The charset of a text file: by its byte order mark (UTF-8, UTF-16LE/BE); without one UTF-8
     * when its first 64 KB read as UTF-8, else GBK.
     */
    static String codeString(File file) throws IOException {
        byte[] head = new byte[65536];
        int length = 0;
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            int n;
            // At most the first 64 KB are read; the loop repeats because read may return fewer
            // bytes than asked.
            while (length < head.length && (n = in.read(head, length, head.length - length)) != -1) {
                length += n;
            }
        } finally {
            in.close();
        }
        // Each byte-order-mark check first makes sure enough bytes were read, so a one-byte file
        // goes straight to the decode test.
        if (length >= 3 && (head[0] & 0xff) == 0xef && (head[1] & 0xff) == 0xbb && (head[2] & 0xff) == 0xbf) {
            return "UTF-8";
        }
        if (length >= 2 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xfe) {
            return "UTF-16LE";
        }
        if (length >= 2 && (head[0] & 0xff) == 0xfe && (head[1] & 0xff) == 0xff) {
            return "UTF-16BE";
        }
        CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        ByteBuffer bytes = ByteBuffer.wrap(head, 0, length);
        // One spare char is allowed; each UTF-8 byte decodes to at most one char, so the output
        // cannot overflow, and an overflow would not count as an error anyway.
        CharBuffer chars = CharBuffer.allocate(length + 1);
        // endOfInput is true only when fewer than 64 KB were read, meaning the whole file is in
        // head; an empty file decodes without error and is reported as UTF-8.
        CoderResult result = decoder.decode(bytes, chars, length < head.length);
        // A character cut at the 64 KB boundary is left in the buffer (underflow), not an error.
        return result.isError() ? "GBK" : "UTF-8";
    }

    /**
     * A play position in milliseconds as "mm:ss".
     */
    final String ShowTime(int time) {
        // Example: 125000 ms is 125 s, shown as "02:05"; minutes past 99 simply widen the field.
        int seconds = time / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void observerUpData(String messageId, int progress, boolean isDownload) {
        // Every notice is posted with its id, direction and value; no filtering by message happens
        // here.
        runOnUiThread(new UploadProgressRunnable(this, messageId, isDownload, progress));
        // A finished upload (100% and not a download) also queues a send-state check after the
        // progress update, so that check runs second.
        if (!isDownload && progress == 100) {
            runOnUiThread(new SendStateCheckRunnable(this, messageId));
        }
    }

    @Override
    public void notifyStopUpload(String messageId) {
        // Notices for other messages are ignored; stopUpload is set before the runnable is posted,
        // so it is already in place when CancelUploadRunnable runs.
        if (messageId.equals(fileMessage.getId())) {
            stopUpload = messageId;
            runOnUiThread(new CancelUploadRunnable(this, messageId));
        }
    }

    @Override
    public void notifyStopDownload(String messageId) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After unregistering, no further notices post runnables for this screen; the timer is
        // cancelled and the player released, and nulling the player keeps later checks from
        // touching the released one.
        ObserverManager.getInstance().remove(this);
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }
}
