/*
 * Lets the user walk a folder tree that starts at the intent's root path and pick files, while the
 * picks live in the shared SelectFilesHodler rather than in this screen. onCreate wires the views,
 * ties the holder's size callback to showSelection and lists the root. loadFolderList keeps
 * currentPath and the adapter's list in step, and onBackPressed climbs toward the root through the
 * same method.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui.adapter.LocalFileAdapter;
import com.jalbenia.im.wemeeting.ui.util.SelectFilesHodler;
import com.jalbenia.im.wemeeting.utils.FileUtils;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 本地文件：browses the phone memory (type 1) or the SD card (type 2) from a root folder and picks
 * files into SelectFilesHodler; "发送" returns RESULT_OK to SendFilesActivity, which sends the
 * selection back to the chat.
 */
public class LocalFileActivity extends SwipeBackBaseActivity {

    private ListView fileListView;
    private TextView tvPath;
    private TextView tvFileSize;
    private TextView tvSend;
    private LocalFileAdapter adapter;
    private List<Map<String, Object>> fileList = new ArrayList<Map<String, Object>>();
    private String rootPath;
    private String currentPath;

    public static void startForResult(Activity context, int requestCode, String dialogId, String rootPath, int type) {
        Intent intent = new Intent(context, LocalFileActivity.class);
        intent.putExtra("dialogId", dialogId);
        intent.putExtra("rootPath", rootPath);
        intent.putExtra("type", type);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_file);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        // Only made absolute here, not canonical, so onBackPressed canonicalizes it again before
        // comparing it with the canonical currentPath.
        rootPath = new File(getIntent().getStringExtra("rootPath")).getAbsolutePath();
        // A missing extra counts as type 1, and any value other than 2 is titled as phone memory.
        int type = getIntent().getIntExtra("type", 1);

        initTitle(type == 2 ? "SD卡" : "手机内存", false);
        initTitleBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tvPath = (TextView) _findViewById(R.id.text_folder_path);
        fileListView = (ListView) _findViewById(R.id.list_local_files);
        tvFileSize = (TextView) _findViewById(R.id.selected_file_size);
        tvSend = (TextView) _findViewById(R.id.tv_send_file);
        adapter = new LocalFileAdapter(this, fileList);
        fileListView.setAdapter(adapter);
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No data intent is attached; the picked files stay reachable only through
                // SelectFilesHodler.
                setResult(RESULT_OK);
                finish();
            }
        });
        // The holder is a singleton, so this callback is what keeps the counter and the send
        // button current whenever its size changes.
        SelectFilesHodler.getInstance().setOnSizeChangeListener(new SelectFilesHodler.OnSizeChangeListener() {
            @Override
            public void onSizeChange(int size) {
                showSelection();
            }
        });
        // Run once up front so a selection made before this screen opened is shown, and send
        // starts disabled when nothing is picked.
        showSelection();
        try {
            loadFolderList(rootPath);
        } catch (IOException e) {
            // If the root cannot be resolved, the error is only printed and the list stays empty.
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void showSelection() {
        SelectFilesHodler holder = SelectFilesHodler.getInstance();
        tvFileSize.setText("已选" + holder.size() + "项，共" + FileUtils.FormetFileSize(holder.getSelectedFileSize()));
        // Send is enabled only with at least one selected item, so a count of zero disables it.
        tvSend.setEnabled(holder.size() > 0);
    }

    /**
     * Shows the folder's entries, folders first.
     */
    public void loadFolderList(String path) throws IOException {
        // The canonical form resolves ".", ".." and symbolic links, so currentPath can be compared
        // with the canonical root in onBackPressed.
        File folder = new File(path).getCanonicalFile();
        currentPath = folder.getPath();
        tvPath.setText(currentPath);
        // Refilled in place because the adapter holds this same list object; assigning a new list
        // to the field would leave the adapter showing the old one.
        fileList.clear();
        fileList.addAll(FileDetailActivity.listFolder(folder));
        adapter.notifyDataSetChanged();
        fileListView.setSelection(0);
    }

    /**
     * Back goes up one folder until the root, then closes the screen.
     */
    @Override
    public void onBackPressed() {
        // A null currentPath, or a folder at the file system root, gives a null parent and leads
        // straight to closing the screen.
        File parent = currentPath == null ? null : new File(currentPath).getParentFile();
        try {
            String root = new File(rootPath).getCanonicalPath();
            // Example: with root /sdcard and currentPath /sdcard/Download/a, the parent
            // /sdcard/Download is loaded; once currentPath is /sdcard itself the check fails and
            // the screen closes.
            if (parent != null && !currentPath.equals(root)) {
                loadFolderList(parent.getPath());
                if (currentPath.equals(root)) {
                    // Reached only when this step has just landed on the root, so the back text is
                    // cleared there.
                    setTitleBackText("");
                }
                return;
            }
        } catch (IOException e) {
            // A failed canonical lookup falls through to closing the screen.
            ThrowableExtension.printStackTrace(e);
        }
        super.onBackPressed();
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {
    }
}
