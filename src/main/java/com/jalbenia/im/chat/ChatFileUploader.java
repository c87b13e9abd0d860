/*
 * Each public upload method fills an ordered map of text fields and hands it to upload. upload
 * creates an Upload, starts it on a Looper thread and returns a canceler for it at once.
 * Upload.start builds a MultipartTask with the IM token header, adapts the optional progress
 * callback and passes the task to a new FileThreadPoolIntentService. Its deliver then turns the
 * reply into onSuccess or onError. Registering a chunked upload goes instead through
 * InitChunkedUploadQuery, an ordinary JsonQuery whose result comes back as PartPostFileEntity.
 */
package com.jalbenia.im.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.jalbenia.im.appInternet.QBRequestCanceler;
import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.callback.WMProgressCallback;
import com.jalbenia.im.appInternet.interfaces.QBCancelable;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.HTTPTask;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.appInternet.rest.RestResponse;
import com.jalbenia.im.appInternet.server.FileThreadPoolIntentService;
import com.jalbenia.im.appInternet.server.RestRequestCallback;
import com.jalbenia.im.chat.model.PartPostFileEntity;
import com.jalbenia.im.chat.model.PostFileEntity;
import com.jalbenia.im.chat.model.ResourceEntity;
import com.jalbenia.im.core.BaseService;
import com.jalbenia.im.core.QBSettings;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

/**
 * Uploads the files of chat messages to the IM API. A file of up to 4 MiB goes in one request; a
 * larger one is registered first (the reply tells which chunks the server already holds) and then
 * sent in 4 MiB chunks. File bytes go as multipart/form-data on the file pool and report their
 * upload progress in percent; the replies are JSON, read like every IM query.
 * <p>
 * Endpoints, under the IM API domain, with the IM token header:
 * <ul>
 * <li>POST chat/ambryFile/uploadFile: fileHash, messageId?, thumb?, file → ResourceEntity</li>
 * <li>POST chat/ambryFile/initChunkUpload (form): fileHash, chunkTotal, fileName, fileSize, messageId?,
 * thumb? → PartPostFileEntity</li>
 * <li>POST chat/ambryFile/uploadChunk: fileHash? or messageId (of the registered upload), chunkHash,
 * chunkNumber, thumb?, file → ResourceEntity, whose resourceUrl is set once the last chunk is in</li>
 * <li>POST chat/ambryFile/uploadAvatar: fileHash, file → PostFileEntity</li>
 * </ul>
 */
public class ChatFileUploader {

    /**
     * No message id, thumb or progress, and the canceler from upload is discarded, so the caller
     * gets nothing to stop it with.
     */
    public static void uploadFile(File file, String fileHash, QBEntityCallback<ResourceEntity> callback) {
        // Insertion order decides the order of the form parts; null values are left out when the
        // body is written.
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("fileHash", fileHash);
        upload("uploadFile", fields, file, null, ResourceEntity.class, callback, null);
    }

    public static QBRequestCanceler uploadFileTask(String messageId, File file, String fileHash, String thumb,
                                                   QBEntityCallback<ResourceEntity> callback,
                                                   QBEntityCallback<Double> progressCallback) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("fileHash", fileHash);
        fields.put("messageId", messageId);
        fields.put("thumb", thumb);
        // The message id also goes to the file pool along with the task.
        return upload("uploadFile", fields, file, messageId, ResourceEntity.class, callback, progressCallback);
    }

    public static void initChunkedUpload(String fileHash, int chunkTotal, String fileName, long fileSize, String thumb,
                                         QBEntityCallback<PartPostFileEntity> callback) {
        // Goes the JsonQuery way on the ordinary pool, with the reply read into
        // PartPostFileEntity; nothing is returned to cancel it.
        new InitChunkedUploadQuery(null, fileHash, chunkTotal, fileName, fileSize, thumb).performAsync(callback);
    }

    public static QBRequestCanceler initChunkedUploadTask(String messageId, String fileHash, int chunkTotal, String fileName,
                                                          long fileSize, String thumb,
                                                          QBEntityCallback<PartPostFileEntity> callback) {
        InitChunkedUploadQuery query = new InitChunkedUploadQuery(messageId, fileHash, chunkTotal, fileName, fileSize, thumb);
        query.performAsync(callback);
        // The canceler wraps the query itself, whose cancel drops the reply.
        return new QBRequestCanceler(query);
    }

    public static void uploadChunk(File chunk, String fileHash, String chunkHash, int chunkNumber,
                                   QBEntityCallback<ResourceEntity> callback) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("fileHash", fileHash);
        fields.put("chunkHash", chunkHash);
        // The chunk number is sent as decimal text.
        fields.put("chunkNumber", String.valueOf(chunkNumber));
        upload("uploadChunk", fields, chunk, null, ResourceEntity.class, callback, null);
    }

    public static QBRequestCanceler uploadChunkTask(String messageId, File chunk, String thumb, String chunkHash,
                                                    int chunkNumber, QBEntityCallback<ResourceEntity> callback,
                                                    QBEntityCallback<Double> progressCallback) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        // Identified by the message id of the registered upload instead of the file hash, and sent
        // with an optional thumb.
        fields.put("messageId", messageId);
        fields.put("chunkHash", chunkHash);
        fields.put("chunkNumber", String.valueOf(chunkNumber));
        fields.put("thumb", thumb);
        return upload("uploadChunk", fields, chunk, messageId, ResourceEntity.class, callback, progressCallback);
    }

    /**
     * The avatar of the current user; the reply's data is the avatar URL.
     */
    static void uploadAvatar(File file, String fileHash, QBEntityCallback<PostFileEntity> callback) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("fileHash", fileHash);
        upload("uploadAvatar", fields, file, null, PostFileEntity.class, callback, null);
    }

    /**
     * Starts the upload from a Looper thread (the main thread when the caller has none), as the file
     * pool delivers to the Looper of the thread that started it.
     */
    private static QBRequestCanceler upload(final String endpoint, final Map<String, String> fields, final File file,
                                            final String messageId, final Class resultClass,
                                            final QBEntityCallback callback, final QBEntityCallback<Double> progressCallback) {
        // Created before any posting so the canceler can be returned now. A cancel that comes
        // before start runs makes start return without sending.
        final Upload upload = new Upload();
        if (Looper.myLooper() == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    upload.start(endpoint, fields, file, messageId, resultClass, callback, progressCallback);
                }
            });
        } else {
            upload.start(endpoint, fields, file, messageId, resultClass, callback, progressCallback);
        }
        return new QBRequestCanceler(upload);
    }

    /**
     * Same joining as JsonQuery: a slash goes in only where missing, so the result ends in
     * "/chat/ambryFile/" plus the endpoint whatever the domain's trailing slash.
     */
    private static String url(String endpoint) {
        String domain = QBSettings.getInstance().getServerApiDomain();
        StringBuilder url = new StringBuilder(domain);
        for (String part : new String[]{"chat", "ambryFile", endpoint}) {
            if (url.charAt(url.length() - 1) != '/') {
                url.append('/');
            }
            url.append(part);
        }
        return url.toString();
    }

    /**
     * One file upload; cancelling it drops the reply and stops the transfer.
     */
    private static class Upload implements QBCancelable {

        /**
         * Volatile because cancel, deliver and the progress adapter may run on different threads.
         */
        private volatile boolean canceled;
        /**
         * Null until start has handed the task to the pool; a cancel before that only sets the
         * flag.
         */
        private FileThreadPoolIntentService service;

        void start(String endpoint, Map<String, String> fields, File file, String messageId, final Class resultClass,
                   final QBEntityCallback callback, final QBEntityCallback<Double> progressCallback) {
            // Covers a cancel between upload returning and the posted start running.
            if (canceled) {
                return;
            }
            Map<String, String> headers = new HashMap<String, String>();
            // Always the IM token; with none, the request goes without the header.
            String token = BaseService.getBaseService().getPaaSToken();
            if (token != null && !token.isEmpty()) {
                headers.put(JsonQuery.TOKEN_HEADER, token);
            }
            HTTPTask task;
            try {
                task = new MultipartTask(new URL(url(endpoint)), headers, fields, file);
            } catch (MalformedURLException e) {
                // Reported straight away as status 0 with the exception's message.
                deliver(new RestResponse(0, null, e.getMessage()), resultClass, callback);
                return;
            }
            WMProgressCallback progress = null;
            if (progressCallback != null) {
                // Adapts the int percentage into the Double callback and stops passing updates
                // once cancelled; the message id argument is not used.
                progress = new WMProgressCallback() {
                    @Override
                    public void onProgressUpdate(int percentage, String fileMessageId) {
                        if (!canceled) {
                            progressCallback.onSuccess((double) percentage, null);
                        }
                    }
                };
            }
            FileThreadPoolIntentService fileService = new FileThreadPoolIntentService();
            // The reply comes back through deliver; the task, the adapted progress callback and
            // the message id all go to the file pool.
            fileService.executeRest(new RestRequestCallback() {
                @Override
                public void completedWithResponse(RestResponse response) {
                    deliver(response, resultClass, callback);
                }
            }, UUID.randomUUID(), task, progress, false, messageId);
            service = fileService;
        }

        /**
         * 2xx: the body read into resultClass goes to onSuccess; otherwise onError with the body's code
         * and message.
         */
        private void deliver(RestResponse response, Class resultClass, QBEntityCallback callback) {
            // Nothing is delivered after cancel or without a callback.
            if (canceled || callback == null) {
                return;
            }
            Bundle params = new Bundle();
            int status = response.getStatusCode();
            String message = response.getError();
            // Unlike JsonQuery, a null result counts as failure: an empty or missing 2xx body,
            // which Gson reads as null, goes to onError with the status as code.
            if (status >= 200 && status < 300) {
                Object result = null;
                try {
                    result = new Gson().fromJson(response.getRawBody(), resultClass);
                } catch (RuntimeException e) {
                    message = "Cannot read the reply: " + e.getMessage();
                }
                if (result != null) {
                    callback.onSuccess(result, params);
                    return;
                }
            }
            // The same mapping as JsonQuery: when the body is JSON, its code and message win over
            // the status and transport error.
            int code = status;
            if (response.getRawBody() != null) {
                try {
                    JSONObject body = new JSONObject(response.getRawBody());
                    code = body.optInt("code", status);
                    message = body.optString("message", message);
                } catch (Exception notJson) {
                    message = message != null ? message : response.getRawBody();
                }
            }
            callback.onError(new QBResponseException(code, message), params);
        }

        @Override
        public void cancel() {
            // The flag is set first, so a reply or progress update arriving while the service
            // stops is dropped.
            canceled = true;
            if (service != null) {
                service.cancel();
            }
        }
    }

    /**
     * A multipart/form-data POST: the text fields (null ones left out), then the file as "file". The
     * body is written while the method is set up, reporting each new whole percent of the file sent.
     */
    private static class MultipartTask extends HTTPTask {

        /**
         * A new random boundary for each task, without the UUID's dashes.
         */
        private final String boundary = "----WeMeeting" + UUID.randomUUID().toString().replace("-", "");
        private final Map<String, String> fields;
        private final File file;

        MultipartTask(URL url, Map headers, Map<String, String> fields, File file) {
            super(url, headers);
            this.fields = fields;
            this.file = file;
        }

        @Override
        protected void setupMethod() throws ProtocolException {
            connection.setRequestMethod(RestMethod.POST.toString());
            connection.setDoOutput(true);
            // Set here because HTTPTask adds its form Content-Type only when a string body was
            // given, which this task never does.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try {
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    if (field.getValue() == null) {
                        continue;
                    }
                    // Each text part is a boundary line, a Content-Disposition naming the field, a
                    // blank line and the value. Names and values go in as they are, unescaped.
                    head.write(("--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
                            + field.getValue() + "\r\n").getBytes("UTF-8"));
                }
                // The file part's header carries the file's own name and is followed by its raw
                // bytes.
                head.write(("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                // The CRLF closing the file part, then the closing boundary with its trailing
                // "--".
                byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
                long length = file.length();
                // The exact byte count must be known up front: head, file and tail together. For
                // example, a 300-byte head, a 1000-byte file and a 48-byte tail give 1348.
                // Fixed-length mode streams the body instead of buffering it in memory.
                connection.setFixedLengthStreamingMode(head.size() + length + tail.length);

                // Writing here means the whole body is sent before executeTask asks for the
                // response code.
                try (OutputStream out = connection.getOutputStream()) {
                    head.writeTo(out);
                    InputStream in = new FileInputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        long sent = 0;
                        int percentage = -1;
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            sent += n;
                            // Example: with full 8192-byte reads, a 20000-byte file reports 40
                            // after 8192 bytes, 81 after 16384 and 100 at the end. An empty file
                            // reports nothing.
                            if (progressCallback != null && length > 0) {
                                int now = (int) (sent * 100 / length);
                                if (now != percentage) {
                                    percentage = now;
                                    // The message id is passed as null here; the Upload's adapter
                                    // ignores it.
                                    progressCallback.onProgressUpdate(now, null);
                                }
                            }
                        }
                    } finally {
                        // Closed even if writing fails.
                        in.close();
                    }
                    out.write(tail);
                } catch (IOException e) {
                    // The connection is dropped before the failure is rethrown and wrapped below.
                    connection.disconnect();
                    throw e;
                }
            } catch (IOException e) {
                // Wrapped because setupMethod may only throw ProtocolException; the unchecked
                // error leaves executeTask the same way HTTPTask's own failures do.
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Registers a chunked upload, keyed by the whole file's hash (and by the message id when given).
     */
    private static class InitChunkedUploadQuery extends JsonQuery {

        private final String messageId;
        private final String fileHash;
        private final int chunkTotal;
        private final String fileName;
        private final long fileSize;
        private final String thumb;

        InitChunkedUploadQuery(String messageId, String fileHash, int chunkTotal, String fileName, long fileSize, String thumb) {
            this.messageId = messageId;
            this.fileHash = fileHash;
            this.chunkTotal = chunkTotal;
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.thumb = thumb;
            // With a deserializer set, the default parser reads the reply with Gson into
            // PartPostFileEntity instead of returning the raw string.
            getParser().setDeserializer(PartPostFileEntity.class);
        }

        @Override
        protected String getUrl() {
            // buildQueryUrl selects the IM domain and so the IM token.
            return buildQueryUrl("chat", "ambryFile", "initChunkUpload");
        }

        @Override
        protected void setMethod(RestRequest request) {
            // POST makes RestRequest send the parameters as a form body.
            request.setMethod(RestMethod.POST);
        }

        @Override
        protected void setParams(RestRequest request) {
            // A null messageId or thumb is left out by putValue; chunkTotal and fileSize go out as
            // decimal text.
            Map params = request.getParameters();
            putValue(params, "fileHash", fileHash);
            putValue(params, "chunkTotal", chunkTotal);
            putValue(params, "fileName", fileName);
            putValue(params, "fileSize", fileSize);
            putValue(params, "messageId", messageId);
            putValue(params, "thumb", thumb);
        }
    }
}
