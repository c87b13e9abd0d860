package com.jalbenia.im.chat.callbacks;

import android.os.Bundle;

import internet.exception.QBResponseException;

/**
 * Callback of a file upload: a small file goes up in one request, a large one registers a
 * chunked upload and then sends its chunks. Progress is reported per message id.
 */
public interface QBFileEntityCallback<T> {

    void onSmallFileSuccess(T result, Bundle params);

    void onSmallFileError(QBResponseException e, Bundle params);

    void onLargeFileRegistSuccess(T result, Bundle params);

    void onLargeFileRegistError(QBResponseException e, Bundle params);

    void onLargeFileUploadSuccess(T result, Bundle params);

    void onLargeFileUploadError(QBResponseException e, Bundle params);

    /**
     * @param progress percent, 0 to 100
     * @param msgId    id of the message whose file is uploading
     */
    void onFileUploadProgress(int progress, String msgId);

    void onError(QBResponseException e, Bundle params);
}
