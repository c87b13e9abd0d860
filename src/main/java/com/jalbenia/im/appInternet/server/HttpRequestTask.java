/*
 * executeRest runs the task through HttpExecutor and reads the chosen stream fully into a UTF-8
 * string. It wraps that string with the status in a RestResponse.
 */
package com.jalbenia.im.appInternet.server;

import com.jalbenia.im.appInternet.callback.WMProgressCallback;
import com.jalbenia.im.appInternet.rest.HTTPTask;
import com.jalbenia.im.appInternet.rest.RestResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Runs a task on the calling thread and reads its whole reply.
 */
public class HttpRequestTask {

    public static RestResponse executeRest(HTTPTask task, UUID uuid, boolean isDownloadRequest, WMProgressCallback progressCallback) {
        try {
            HttpExecutor.executeRest(task, progressCallback);
            InputStream in = task.getInputStream();
            String body = null;
            // A missing stream, such as an error reply without a body, gives a null body.
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                try {
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                body = bytes.toString("UTF-8");
            }
            return new RestResponse(task.getStatusCode(), body, null);
        } catch (IOException | RuntimeException e) {
            // Any failure, including the unchecked I/O errors the task throws, becomes status 0
            // with the message as error; a null message becomes "null".
            return new RestResponse(0, null, String.valueOf(e.getMessage()));
        }
    }
}
