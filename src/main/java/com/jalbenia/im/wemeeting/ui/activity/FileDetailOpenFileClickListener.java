package com.jalbenia.im.wemeeting.ui.activity;

import android.app.ProgressDialog;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.ui.adapter.ShowUnZipFileAdapter;
import com.jalbenia.im.wemeeting.ui_demo.activity.ShowVideoActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.archiver.ArchiverManager;
import com.jalbenia.im.wemeeting.utils.FileUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Opens the received file in a viewer chosen by its extension: text, archive, image, video, or the
 * default opener.
 */
class FileDetailOpenFileClickListener
  implements View.OnClickListener
{
  final FileDetailActivity activity;
  final ProgressDialog dialog;
  
  FileDetailOpenFileClickListener(FileDetailActivity activity, ProgressDialog dialog)
  {
    this.activity = activity;
    this.dialog = dialog;
  }
  
  public void onClick(View view)
  {
    // Clicks for which isFastClick() returns false are dropped.
    boolean clickAllowed = FileUtils.isFastClick();
    if (!clickAllowed) {
      return;
    }
    // Only the last path component of the message's name is used, as in fileNameOf below.
    String fileName = fileNameOf(this.activity.fileMessage.getExtra().getName());
    File file = new File(FileUtils.getFileRecvPath(), fileName);
    String name = file.getName();
    int dotIndex = name.lastIndexOf(".");
    // A name without a dot has no extension to dispatch on.
    if (dotIndex < 0)
    {
      Toaster.shortToast("文件格式无法识别！");
      return;
    }
    // The suffix keeps the dot and is lower-cased, so "Notes.TXT" gives ".txt".
    String suffix = name.substring(dotIndex, name.length()).toLowerCase();
    if ((suffix != "") && (suffix.equals(".txt")))
    {
      this.activity.vFile.setVisibility(View.GONE);
      this.activity.vImgFile.setVisibility(View.GONE);
      this.activity.txtFile.setVisibility(View.VISIBLE);
      this.activity.txtFile.setMovementMethod(ScrollingMovementMethod.getInstance());
      try
      {
        FileInputStream inputStream = new FileInputStream(file);
        // The charset comes from codeString(file) rather than the platform default.
        InputStreamReader streamReader = new InputStreamReader(inputStream, FileDetailActivity.codeString(file));
        BufferedReader bufferedReader = new BufferedReader(streamReader);
        this.activity.txtFile.setText("");
        for (;;)
        {
          String line = bufferedReader.readLine();
          if (line == null) {
            break;
          }
          // readLine strips line endings, so each line is re-appended with "\n".
          this.activity.txtFile.append(line);
          this.activity.txtFile.append("\n");
        }
        bufferedReader.close();
        return;
      }
      catch (FileNotFoundException e)
      {
        ThrowableExtension.printStackTrace(e);
        return;
      }
      catch (IOException e)
      {
        ThrowableExtension.printStackTrace(e);
        return;
      }
      catch (Exception e)
      {
        ThrowableExtension.printStackTrace(e);
        return;
      }
    }
    if ((suffix != "") && ((suffix.equals(".zip")) || (suffix.equals(".rar")) || (suffix.equals(".7z"))))
    {
      // The button label picks the mode. "解压" unpacks first, and any other label browses the
      // unpacked folder.
      if (this.activity.btnOpen.getText().equals("解压"))
      {
        Log.w("解压", "=======解压");
        // "a.zip" unpacks into the receive path plus "a.zip_new". This is the same folder that the
        // browse branch lists.
        ArchiverManager.getInstance().doUnArchiver(FileUtils.getFileRecvPath() + fileName, FileUtils.getFileRecvPath() + fileName + "_new", "", new FileDetailUnarchiveProgressListener(this));
        return;
      }
      Log.w("压缩文件", "压缩文件打开");
      this.activity.fileDetail.setVisibility(View.GONE);
      this.activity.vUnZipFile.setVisibility(View.VISIBLE);
      this.activity.vfoldernow = ((LinearLayout)this.activity._findViewById(R.id.ll_folder_now));
      // setOnClickListener replaces the previous listener, so the one set a few lines below is the
      // one that stays.
      this.activity.vfoldernow.setOnClickListener(this);
      this.activity.foldernowTv = ((TextView)this.activity._findViewById(R.id.folder_now));
      this.activity.vfoldernow = ((LinearLayout)this.activity._findViewById(R.id.ll_folder_now));
      this.activity.vfoldernow.setOnClickListener(new FileDetailParentFolderClickListener(this));
      this.activity.foldernowTv.setText(FileUtils.getFileRecvPath() + fileName + "_new");
      // The adapter shares aList with the activity, so loadFolderList fills the list that this
      // adapter shows.
      this.activity.unZipFileAdapter = new ShowUnZipFileAdapter(this.activity, this.activity.aList);
      this.activity.zipFileFloder.setAdapter(this.activity.unZipFileAdapter);
      this.activity.zipFileFloder.setOnItemClickListener(new FileDetailUnzipEntryItemClickListener(this));
      try
      {
        this.activity.loadFolderList(FileUtils.getFileRecvPath() + fileName + "_new");
        return;
      }
      catch (IOException e)
      {
        ThrowableExtension.printStackTrace(e);
        Log.w("获取文件夹文件", e.toString());
        return;
      }
    }
    if ((suffix != "") && ((suffix.equals(".png")) || (suffix.equals(".jpg")) || (suffix.equals(".jpeg"))))
    {
      this.activity.vFile.setVisibility(View.GONE);
      this.activity.vImgFile.setVisibility(View.VISIBLE);
      this.activity.txtFile.setVisibility(View.GONE);
      RequestOptions options = new RequestOptions();
      options.fitCenter();
      // The image is loaded from the message body rather than from the local file, fitted inside
      // the view.
      Glide.with(this.activity).load(this.activity.fileMessage.getBody()).apply(options).into(this.activity.imgFile);
      return;
    }
    // Video detection goes through FileUtils.getFileType on the suffix, including its dot.
    if ((suffix != "") && ("video".equals(FileUtils.getFileType(suffix))))
    {
      ShowVideoActivity.start(this.activity, FileUtils.getFileRecvPath() + fileName);
      return;
    }
    // Any other extension goes to openFile with the same local file.
    this.activity.openFile(this.activity, new File(FileUtils.getFileRecvPath(), fileName));
  }
  
  private static String fileNameOf(String name)
  {
    if (name == null) {
      return null;
    }
    String base = new File(name).getName();
    return (".".equals(base) || "..".equals(base)) ? "" : base;
  }
}
