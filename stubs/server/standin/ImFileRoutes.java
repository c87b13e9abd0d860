// Part of the stand-in server for the app's backend (not the real backend): the IM API's file endpoints.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * File uploads (whole, chunked, avatars), kept in memory and served back by GET on their URL, and the users' cloud
 * file lists. A list holds the file messages (type 4) the user sent or received, read from the DialogStore; the
 * file id is the message id. Called by ImApiRoutes under the AccountStore's lock.
 */
final class ImFileRoutes implements Routes {

    /** The path under which stored files are served: RESOURCE_PATH + id + "/" + file name. */
    private static final String RESOURCE_PATH = "chat/ambryFile/resource/";
    private static final String DELETE_PATH = "chat/ambryFile/bulkDeleteFile/";
    private static final Set<String> IMAGES = new HashSet<String>(Arrays.asList(
            "png", "jpg", "jpeg", "gif", "bmp", "webp", "tiff", "svg"));
    private static final Set<String> DOCUMENTS = new HashSet<String>(Arrays.asList(
            "txt", "text", "doc", "docx", "pdf", "xls", "xlsx", "ppt", "pptx", "rpt", "wpd"));
    private static final Set<String> VIDEOS = new HashSet<String>(Arrays.asList(
            "mp4", "wmv", "rmvb", "avi", "3gp", "mov", "mkv"));

    private final AccountStore accounts;
    private final DialogStore dialogs;
    /** Stored file id -> the file; the complete ones by content hash; unfinished chunked uploads by message id. */
    private final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
    private final Map<String, StoredFile> byHash = new HashMap<String, StoredFile>();
    private final Map<String, StoredFile> byMessageId = new HashMap<String, StoredFile>();
    /** User id -> the file ids (message ids) the user deleted from / downloaded in their list. */
    private final Map<String, Set<String>> deleted = new HashMap<String, Set<String>>();
    private final Map<String, Set<String>> downloaded = new HashMap<String, Set<String>>();
    private long nextFileId = 1;

    /** An uploaded file, or a chunked upload still waiting for chunks (bytes null). */
    private static final class StoredFile {
        String id;
        String hash;
        String name;
        byte[] bytes;
        int chunkTotal;
        final Map<Integer, byte[]> chunks = new TreeMap<Integer, byte[]>();
        String url;
    }

    /** The fields and the "file" part of a multipart/form-data body. */
    private static final class Multipart {
        final Map<String, String> fields = new HashMap<String, String>();
        String fileName;
        byte[] file;
    }

    ImFileRoutes(AccountStore accounts, DialogStore dialogs) {
        this.accounts = accounts;
        this.dialogs = dialogs;
    }

    @Override
    public Reply handle(Request r) throws ApiError {
        switch (r.method + " " + r.path) {
            case "POST chat/ambryFile/uploadFile":
                return uploadFile(r);
            case "POST chat/ambryFile/initChunkUpload":
                return initChunkUpload(r);
            case "POST chat/ambryFile/uploadChunk":
                return uploadChunk(r);
            case "POST chat/ambryFile/uploadAvatar":
                return uploadAvatar(r);
            case "GET chat/ambryFile/findAllFiles":
                return findFiles(r, null);
            case "GET chat/ambryFile/findFilesByWord":
                return findFiles(r, r.required("word"));
            case "POST chat/ambryFile/downLoadFile":
                return downloadFile(r);
            case "POST chat/ambryFile/forwardFiles":
                return forwardFiles(r);
            default:
                break;
        }
        if (r.method.equals("GET") && r.path.startsWith(RESOURCE_PATH)) {
            String id = r.path.substring(RESOURCE_PATH.length());
            StoredFile file = files.get(id.indexOf('/') < 0 ? id : id.substring(0, id.indexOf('/')));
            if (file == null || file.bytes == null) {
                throw new ApiError(404, 404, "no such file");
            }
            String type = URLConnection.guessContentTypeFromName(file.name);
            return Reply.bytes(type != null ? type : "application/octet-stream", file.bytes);
        }
        if (r.method.equals("DELETE") && r.path.startsWith(DELETE_PATH)) {
            Account account = ImApiRoutes.user(accounts, r);
            set(deleted, account.id).addAll(ImApiRoutes.split(r.path.substring(DELETE_PATH.length())));
            return ImApiRoutes.done();
        }
        return null;
    }

    // ---- uploads

    private Reply uploadFile(Request r) throws ApiError {
        ImApiRoutes.user(accounts, r);
        Multipart form = multipart(r);
        StoredFile file = store(r, form.fields.get("fileHash"), form.fileName, form.file);
        return resourceReply(file.url);
    }

    private Reply uploadAvatar(Request r) throws ApiError {
        ImApiRoutes.user(accounts, r);
        Multipart form = multipart(r);
        StoredFile file = store(r, form.fields.get("fileHash"), form.fileName, form.file);
        JsonObject body = new JsonObject();
        body.addProperty("data", file.url);
        return Reply.json(200, body);
    }

    private Reply initChunkUpload(Request r) throws ApiError {
        ImApiRoutes.user(accounts, r);
        String hash = r.required("fileHash");
        int chunkTotal = r.intParam("chunkTotal", 0);
        if (chunkTotal < 1) {
            throw ApiError.badParameter("chunkTotal");
        }
        StoredFile file = byHash.get(hash);
        if (file == null) {
            file = new StoredFile();
            file.id = String.valueOf(nextFileId++);
            file.hash = hash;
            file.name = r.param("fileName") != null ? r.param("fileName") : file.id;
            file.chunkTotal = chunkTotal;
            byHash.put(hash, file);
        }
        if (r.param("messageId") != null) {
            byMessageId.put(r.param("messageId"), file);
        }
        JsonObject data = new JsonObject();
        data.addProperty("hasNext", file.bytes == null);
        data.addProperty("resourceUrl", file.bytes == null ? "" : file.url);
        JsonArray uploaded = new JsonArray();
        if (file.bytes != null) {
            for (int i = 1; i <= file.chunkTotal; i++) {
                uploaded.add(i);
            }
        } else {
            for (Integer number : file.chunks.keySet()) {
                uploaded.add(number);
            }
        }
        data.add("uploadedChunks", uploaded);
        JsonObject body = new JsonObject();
        body.add("data", data);
        return Reply.json(200, body);
    }

    private Reply uploadChunk(Request r) throws ApiError {
        ImApiRoutes.user(accounts, r);
        Multipart form = multipart(r);
        String hash = form.fields.get("fileHash");
        StoredFile file = hash != null ? byHash.get(hash) : byMessageId.get(form.fields.get("messageId"));
        if (file == null) {
            throw new ApiError(404, 404, "no chunked upload for this file");
        }
        int number;
        try {
            number = Integer.parseInt(String.valueOf(form.fields.get("chunkNumber")).trim());
        } catch (NumberFormatException e) {
            throw ApiError.badParameter("chunkNumber");
        }
        if (number < 1 || number > file.chunkTotal) {
            throw ApiError.badParameter("chunkNumber");
        }
        if (file.bytes == null) {
            file.chunks.put(number, form.file);
            if (file.chunks.size() == file.chunkTotal) {
                ByteArrayOutputStream whole = new ByteArrayOutputStream();
                for (byte[] chunk : file.chunks.values()) {
                    whole.write(chunk, 0, chunk.length);
                }
                file.chunks.clear();
                file.bytes = whole.toByteArray();
                file.url = url(r, file);
                files.put(file.id, file);
            }
        }
        return resourceReply(file.bytes == null ? "" : file.url);
    }

    /** Stores a whole file; a complete file with the same hash is reused. */
    private StoredFile store(Request r, String hash, String name, byte[] bytes) {
        StoredFile file = hash == null ? null : byHash.get(hash);
        if (file != null && file.bytes != null) {
            return file;
        }
        file = new StoredFile();
        file.id = String.valueOf(nextFileId++);
        file.hash = hash;
        file.name = name != null && !name.isEmpty() ? name : file.id;
        file.bytes = bytes;
        file.chunkTotal = 1;
        file.url = url(r, file);
        files.put(file.id, file);
        if (hash != null) {
            byHash.put(hash, file);
        }
        return file;
    }

    private static String url(Request r, StoredFile file) {
        try {
            return r.baseUrl + "/" + RESOURCE_PATH + file.id + "/" + URLEncoder.encode(file.name, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply resourceReply(String url) {
        JsonObject data = new JsonObject();
        data.addProperty("resourceUrl", url);
        JsonObject body = new JsonObject();
        body.add("data", data);
        return Reply.json(200, body);
    }

    /** The parts of a multipart/form-data body; 400 when it is not one or has no "file" part. */
    private static Multipart multipart(Request r) throws ApiError {
        String type = r.contentType == null ? "" : r.contentType;
        int at = type.indexOf("boundary=");
        if (!type.toLowerCase().startsWith("multipart/form-data") || at < 0) {
            throw ApiError.badParameter("file");
        }
        String boundary = type.substring(at + 9).split(";")[0].trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        // ISO-8859-1 maps each byte to one char, so indexes in the text are indexes in the body.
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        Multipart form = new Multipart();
        int start = body.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length();
            if (body.startsWith("--", headersStart)) {
                break;
            }
            headersStart += 2;
            int headersEnd = body.indexOf("\r\n\r\n", headersStart);
            int next = body.indexOf("\r\n" + delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = body.substring(headersStart, headersEnd);
            byte[] content = body.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null && "file".equals(name)) {
                form.fileName = new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                form.file = content;
            } else if (name != null) {
                form.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next + 2;
        }
        if (form.file == null) {
            throw ApiError.badParameter("file");
        }
        return form;
    }

    /** The value of name="..." in a part's Content-Disposition header, or null. */
    private static String attribute(String headers, String key) {
        String marker = " " + key + "=\"";
        int at = headers.indexOf(marker);
        if (at < 0) {
            marker = ";" + key + "=\"";
            at = headers.indexOf(marker);
        }
        if (at < 0) {
            return null;
        }
        int end = headers.indexOf('"', at + marker.length());
        return end < 0 ? null : headers.substring(at + marker.length(), end);
    }

    // ---- cloud file lists

    private static Set<String> set(Map<String, Set<String>> sets, String userId) {
        Set<String> set = sets.get(userId);
        if (set == null) {
            set = new HashSet<String>();
            sets.put(userId, set);
        }
        return set;
    }

    /**
     * The user's list, newest first: every file message the user sent or received (recipient_ids), except the
     * recalled ones and those the user deleted.
     */
    private List<JsonObject> fileList(String userId) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        List<Dialog> all;
        Map<String, Integer> types = new HashMap<String, Integer>();
        synchronized (dialogs) {
            all = dialogs.all();
            for (Dialog dialog : all) {
                types.put(dialog.id, dialog.type);
            }
        }
        Set<String> gone = set(deleted, userId);
        for (Dialog dialog : all) {
            for (JsonObject message : dialogs.messages(dialog.id)) {
                String id = ImApiRoutes.string(message, "_id");
                String senderId = ImApiRoutes.string(message, "sender_id");
                boolean receiver = message.has("recipient_ids")
                        && message.getAsJsonArray("recipient_ids").contains(Reply.GSON.toJsonTree(userId));
                if (message.get("type").getAsInt() != 4 || message.has("recalled") || gone.contains(id)
                        || !(userId.equals(senderId) || receiver)) {
                    continue;
                }
                JsonObject extra = message.has("extra") && message.get("extra").isJsonObject()
                        ? message.getAsJsonObject("extra") : new JsonObject();
                boolean own = userId.equals(senderId) || types.get(dialog.id) != Dialog.PRIVATE;
                String url = ImApiRoutes.string(message, "message");
                StoredFile stored = storedFor(url);
                JsonObject file = new JsonObject();
                file.addProperty("fileId", id);
                file.addProperty("fileName", ImApiRoutes.string(extra, "name"));
                file.addProperty("fileSize", number(ImApiRoutes.string(extra, "size")));
                file.addProperty("fileToken", ImApiRoutes.string(extra, own ? "fileToken_own" : "fileToken_friend"));
                file.addProperty("fileType", ImApiRoutes.string(extra, "file_type"));
                file.addProperty("fileUrl", url);
                file.addProperty("hashCode", stored == null ? null : stored.hash);
                file.addProperty("userId", userId);
                file.addProperty("senderId", senderId);
                file.addProperty("createdTime", message.get("date_sent").getAsLong());
                file.addProperty("downLoad", set(downloaded, userId).contains(id) ? 1 : 0);
                JsonObject params = new JsonObject();
                params.addProperty("thumb", ImApiRoutes.string(extra, "thumb"));
                params.addProperty("duration", ImApiRoutes.string(extra, "seconds"));
                file.add("params", params);
                list.add(file);
            }
        }
        Collections.sort(list, new java.util.Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("createdTime").getAsLong(), a.get("createdTime").getAsLong());
            }
        });
        return list;
    }

    /** The stored file an URL of this server points to, or null. */
    private StoredFile storedFor(String url) {
        int at = url == null ? -1 : url.indexOf("/" + RESOURCE_PATH);
        if (at < 0) {
            return null;
        }
        String id = url.substring(at + RESOURCE_PATH.length() + 1);
        return files.get(id.indexOf('/') < 0 ? id : id.substring(0, id.indexOf('/')));
    }

    private static long number(String value) {
        try {
            return value == null ? 0 : (long) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The category of a file type for the fileTypes filter: 1 image, 2 document, 3 video, 0 other. */
    private static int category(String fileType) {
        String type = fileType == null ? "" : fileType.toLowerCase();
        return IMAGES.contains(type) ? 1 : DOCUMENTS.contains(type) ? 2 : VIDEOS.contains(type) ? 3 : 0;
    }

    /** A page of the user's list: fileTypes filters by category, sort 0 gives oldest first, word matches the name. */
    private Reply findFiles(Request r, String word) throws ApiError {
        ImApiRoutes.user(accounts, r);
        String userId = r.required("userId");
        int fileTypes = r.intParam("fileTypes", -1);
        int sort = r.intParam("sort", -1);
        int page = r.intParam("page", 1);
        int size = r.intParam("size", 15);
        if (page < 1) {
            throw ApiError.badParameter("page");
        }
        if (size < 1) {
            throw ApiError.badParameter("size");
        }
        List<JsonObject> matching = new ArrayList<JsonObject>();
        for (JsonObject file : fileList(userId)) {
            String name = ImApiRoutes.string(file, "fileName");
            if ((fileTypes == -1 || category(ImApiRoutes.string(file, "fileType")) == fileTypes)
                    && (word == null || name != null && name.toLowerCase().contains(word.toLowerCase()))) {
                matching.add(file);
            }
        }
        if (sort == 0) {
            Collections.reverse(matching);
        }
        JsonArray data = new JsonArray();
        long first = (long) (page - 1) * size;
        for (long i = first; i < matching.size() && i < first + size; i++) {
            data.add(matching.get((int) i));
        }
        JsonObject body = new JsonObject();
        body.add("data", data);
        return Reply.json(200, body);
    }

    /** The ids of the user's listed files. */
    private Set<String> listedIds(String userId) {
        Set<String> ids = new HashSet<String>();
        for (JsonObject file : fileList(userId)) {
            ids.add(ImApiRoutes.string(file, "fileId"));
        }
        return ids;
    }

    private Reply downloadFile(Request r) throws ApiError {
        Account account = ImApiRoutes.user(accounts, r);
        String fileId = r.required("fileId");
        // The chat screen names the file by the last part of its link, the file list by its id.
        for (JsonObject file : fileList(account.id)) {
            String url = ImApiRoutes.string(file, "fileUrl");
            if (url != null && url.endsWith("/" + fileId)) {
                fileId = ImApiRoutes.string(file, "fileId");
            }
        }
        if (!listedIds(account.id).contains(fileId)) {
            throw new ApiError(404, 404, "no such file in the user's list");
        }
        set(downloaded, account.id).add(fileId);
        return ImApiRoutes.done();
    }

    private Reply forwardFiles(Request r) throws ApiError {
        Account account = ImApiRoutes.user(accounts, r);
        Set<String> listed = listedIds(account.id);
        for (String fileId : ImApiRoutes.split(r.required("fileIds"))) {
            if (!listed.contains(fileId)) {
                throw new ApiError(404, 404, "no such file in the user's list: " + fileId);
            }
        }
        return ImApiRoutes.done();
    }
}
