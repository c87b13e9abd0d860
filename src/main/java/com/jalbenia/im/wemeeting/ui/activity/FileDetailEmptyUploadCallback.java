/*
 * Supplies FileDetailActivity with a QBFileEntityCallback typed on Object that discards
 * small-file, large-file registration, upload, progress and error results alike; the stored
 * activity is never read.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Bundle;

import com.jalbenia.im.chat.callbacks.QBFileEntityCallback;

import internet.exception.QBResponseException;

/**
 * Upload callback whose methods all have empty bodies, so no upload result changes the screen.
 */
class FileDetailEmptyUploadCallback
  implements QBFileEntityCallback<Object>
{
  final FileDetailActivity activity;
  
  FileDetailEmptyUploadCallback(FileDetailActivity activity)
  {
    this.activity = activity;
  }
  
  public void onSmallFileSuccess(Object result, Bundle params) {}
  
  public void onSmallFileError(QBResponseException e, Bundle params) {}
  
  /**
   * Progress values are dropped, so no progress view is updated through this callback.
   */
  public void onFileUploadProgress(int progress, String fileId) {}
  
  public void onLargeFileRegistSuccess(Object result, Bundle params) {}
  
  public void onLargeFileRegistError(QBResponseException e, Bundle params) {}
  
  public void onLargeFileUploadSuccess(Object result, Bundle params) {}
  
  public void onLargeFileUploadError(QBResponseException e, Bundle params) {}
  
  /**
   * Errors, including this general one, are swallowed without logging or retry.
   */
  public void onError(QBResponseException e, Bundle params) {}
}
