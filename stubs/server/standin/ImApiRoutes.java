// Part of the stand-in server for the app's backend (not the real backend): the IM API endpoints.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The IM API domain: dialogs, message history and recall, users, device tokens and
 * sessions; the friend and contact endpoints (FriendRoutes) and the file endpoints (ImFileRoutes) are asked after
 * these. Requests carry the IM token. Every request runs under the AccountStore's lock, which also guards the
 * state of the three classes; dialogs and messages live in the shared DialogStore, pushes go through the ChatSocket.
 */
final class ImApiRoutes implements Routes {

    private static final long WEEK = 7 * 24 * 60 * 60 * 1000L;
    private static final long MONTH = 30 * 24 * 60 * 60 * 1000L;

    private final AccountStore accounts;
    private final DialogStore dialogs;
    private final ChatSocket chat;
    private final FriendStore friends = new FriendStore();
    private final FriendRoutes friendRoutes;
    private final ImFileRoutes fileRoutes;
    private final SecureRandom random = new SecureRandom();

    /** User id -> pinned / muted / hidden dialog ids. */
    private final Map<String, Set<String>> topDialogs = new HashMap<String, Set<String>>();
    private final Map<String, Set<String>> muteDialogs = new HashMap<String, Set<String>>();
    private final Map<String, Set<String>> hiddenDialogs = new HashMap<String, Set<String>>();
    /** Dialog id -> user id -> the user's nickname in the dialog. */
    private final Map<String, Map<String, String>> nickNames = new HashMap<String, Map<String, String>>();
    /** User id -> office_phone / sip_account, which Account does not hold. */
    private final Map<String, String> officePhones = new HashMap<String, String>();
    private final Map<String, String> sipAccounts = new HashMap<String, String>();
    /** IM token -> the device registered with it (deviceType, applicationId, userId, deviceToken). */
    private final Map<String, JsonObject> devices = new HashMap<String, JsonObject>();
    /** User id -> the dialog ids the user's device last said it holds. */
    private final Map<String, List<String>> deviceDialogs = new HashMap<String, List<String>>();

    ImApiRoutes(AccountStore accounts, DialogStore dialogs, ChatSocket chat) {
        this.accounts = accounts;
        this.dialogs = dialogs;
        this.chat = chat;
        this.friendRoutes = new FriendRoutes(accounts, friends, chat);
        this.fileRoutes = new ImFileRoutes(accounts, dialogs);
    }

    @Override
    public Reply handle(Request r) throws ApiError {
        synchronized (accounts) {
            Reply reply = route(r);
            if (reply == null) {
                reply = friendRoutes.handle(r);
            }
            if (reply == null) {
                reply = fileRoutes.handle(r);
            }
            return reply;
        }
    }

    private Reply route(Request r) throws ApiError {
        switch (r.method + " " + r.path) {
            case "POST auth/registerDeviceToken":
                return registerDeviceToken(r);
            case "POST auth/cancelDeviceToken":
                user(accounts, r);
                devices.remove(r.token());
                return done();
            case "POST auth/createSession":
                return createSession(r);
            case "GET chat/dialog/syncDialogs":
                return syncDialogs(r);
            case "GET chat/dialog/findDialogsByIds":
                return findDialogsByIds(r);
            case "POST chat/dialog/createDialog":
                return createDialog(r);
            case "POST chat/dialog/leaveDialog":
                return leaveDialog(r);
            case "PUT chat/dialog/updateDialog":
                return updateDialog(r);
            case "POST chat/dialog/markDialogRead":
                return markDialogRead(r);
            case "POST chat/dialog/hideDialog":
                return mark(r, hiddenDialogs, true);
            case "POST chat/dialog/setDialogTop":
                return mark(r, topDialogs, true);
            case "POST chat/dialog/cancelDialogTop":
                return mark(r, topDialogs, false);
            case "POST chat/dialog/setDialogMute":
                return mark(r, muteDialogs, true);
            case "POST chat/dialog/cancelDialogMute":
                return mark(r, muteDialogs, false);
            case "POST chat/dialog/userDialogs":
                deviceDialogs.put(user(accounts, r).id, split(r.param("ids")));
                return done();
            case "POST chat/dialog/updateDialogMessage":
                return updateDialogMessage(r);
            case "GET chat/dialog/dialogRecords":
                return dialogRecords(r);
            case "GET chat/message/findMessages":
                return findMessages(r);
            case "POST chat/message/revokeMessage":
                return revokeMessage(r);
            case "POST chat/article/transmitArticles":
                r.required("url");
                memberDialog(user(accounts, r), r.required("dialogId"));
                return done();
            default:
                break;
        }
        if (r.path.startsWith("users/") && r.path.indexOf('/', 6) < 0) {
            if (r.method.equals("GET")) {
                return getUser(r);
            }
            if (r.method.equals("PUT")) {
                return updateUser(r);
            }
        }
        return null;
    }

    // ---- helpers shared with FriendRoutes and ImFileRoutes

    /** The account of the request's IM token; 401 / 10004 when it has none the server knows. */
    static Account user(AccountStore accounts, Request r) throws ApiError {
        Account account = accounts.forImToken(r.token());
        if (account == null) {
            throw ApiError.unknownToken();
        }
        return account;
    }

    /** The user as QBUserDeserializer and plain Gson read it: the account's JSON with both "id" and "_id". */
    static JsonObject userJson(Account account) {
        JsonObject user = account.toJson();
        user.addProperty("_id", account.id);
        return user;
    }

    /** {"code":200,"message":"success"}, for replies the app does not read. */
    static Reply done() {
        return Reply.json(200, Reply.success());
    }

    /** HTTP 200 with a bare JSON array. */
    static Reply array(JsonArray items) {
        return Reply.bytes("application/json; charset=utf-8",
                Reply.GSON.toJson(items).getBytes(StandardCharsets.UTF_8));
    }

    /** The comma-separated values, without empty ones. */
    static List<String> split(String joined) {
        List<String> values = new ArrayList<String>();
        if (joined != null) {
            for (String value : joined.split(",")) {
                if (!value.trim().isEmpty()) {
                    values.add(value.trim());
                }
            }
        }
        return values;
    }

    // ---- devices and sessions

    private Reply registerDeviceToken(Request r) throws ApiError {
        Account account = user(accounts, r);
        JsonObject device = new JsonObject();
        device.addProperty("deviceType", r.param("deviceType"));
        device.addProperty("applicationId", r.param("applicationId"));
        device.addProperty("userId", account.id);
        device.addProperty("deviceToken", r.required("deviceToken"));
        devices.put(r.token(), device);
        return done();
    }

    private Reply createSession(Request r) throws ApiError {
        for (String name : new String[]{"application_id", "auth_key", "nonce", "timestamp", "signature"}) {
            r.required(name);
        }
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) {
            token.append(String.format("%02x", x & 0xff));
        }
        JsonObject body = new JsonObject();
        body.addProperty("token", token.toString());
        return Reply.json(200, body);
    }

    // ---- users

    /** The user as the viewer sees it: with the user's dialog settings, and the viewer's memo for a friend. */
    private JsonObject fullUser(Account account, String viewerId) {
        JsonObject user = userJson(account);
        user.add("top_dialogs", Reply.GSON.toJsonTree(set(topDialogs, account.id)));
        user.add("mute_notifications", Reply.GSON.toJsonTree(set(muteDialogs, account.id)));
        user.add("hidden_dialogs", Reply.GSON.toJsonTree(set(hiddenDialogs, account.id)));
        if (officePhones.get(account.id) != null) {
            user.addProperty("office_phone", officePhones.get(account.id));
        }
        if (sipAccounts.get(account.id) != null) {
            user.addProperty("sip_account", sipAccounts.get(account.id));
        }
        FriendStore.Friend friend = friends.side(viewerId, account.id);
        if (friend != null && friend.memo != null) {
            user.addProperty("memo", friend.memo);
        }
        return user;
    }

    private Reply getUser(Request r) throws ApiError {
        Account viewer = user(accounts, r);
        Account account = accounts.byId(r.path.substring(6));
        if (account == null) {
            throw new ApiError(404, 404, "no such user");
        }
        return Reply.json(200, fullUser(account, viewer.id));
    }

    private Reply updateUser(Request r) throws ApiError {
        Account account = user(accounts, r);
        if (!account.id.equals(r.path.substring(6))) {
            throw new ApiError(403, 1005, "only the own profile can be changed");
        }
        String password = r.param("password");
        if (password != null && !password.equals(account.password)
                && !account.password.equals(r.param("old_password"))) {
            throw new ApiError(400, 1006, "wrong old password");
        }
        String phone = r.param("phone");
        if (phone != null && accounts.takenByOther(phone, account)) {
            throw new ApiError(400, 1004, "login taken");
        }
        if (password != null) {
            account.password = password;
        }
        if (phone != null) {
            account.phone = phone;
            account.login = phone;
        }
        if (r.param("full_name") != null) {
            account.fullName = r.param("full_name");
        }
        if (r.param("avatar") != null) {
            account.avatar = r.param("avatar");
        }
        if (r.param("gender") != null) {
            account.gender = r.param("gender");
        }
        if (r.param("about") != null) {
            account.about = r.param("about");
        }
        if (r.param("region") != null) {
            account.region = r.param("region");
        }
        if (r.param("email") != null) {
            account.email = r.param("email");
        }
        if (r.param("office_phone") != null) {
            officePhones.put(account.id, r.param("office_phone"));
        }
        if (r.param("sip_account") != null) {
            sipAccounts.put(account.id, r.param("sip_account"));
        }
        account.updatedAt = System.currentTimeMillis();
        return Reply.json(200, fullUser(account, account.id));
    }

    // ---- dialogs

    private static Set<String> set(Map<String, Set<String>> sets, String userId) {
        Set<String> set = sets.get(userId);
        if (set == null) {
            set = new LinkedHashSet<String>();
            sets.put(userId, set);
        }
        return set;
    }

    /** The dialog, which the user must be a member of: 404 when there is none, 403 when not a member. */
    private Dialog memberDialog(Account account, String dialogId) throws ApiError {
        Dialog dialog = dialogs.find(dialogId);
        if (dialog == null) {
            throw new ApiError(404, 404, "no such dialog");
        }
        if (!dialogs.members(dialogId).contains(account.id)) {
            throw new ApiError(403, 403, "not a member of dialog " + dialogId);
        }
        return dialog;
    }

    /** The dialogs the user is a member of, oldest first. */
    private List<Dialog> dialogsOf(String userId) {
        List<Dialog> result = new ArrayList<Dialog>();
        synchronized (dialogs) {
            for (Dialog dialog : dialogs.all()) {
                if (dialog.occupantIds.contains(userId)) {
                    result.add(dialog);
                }
            }
        }
        return result;
    }

    /** The dialog as the viewer reads it (QBDialogDeserializer keys); the last message and unread count are theirs. */
    private JsonObject dialogJson(Dialog dialog, String viewerId) {
        JsonObject json = new JsonObject();
        List<String> occupants;
        synchronized (dialogs) {
            json.addProperty("_id", dialog.id);
            if (dialog.name != null) {
                json.addProperty("name", dialog.name);
            }
            json.addProperty("type", dialog.type);
            json.addProperty("user_id", dialog.ownerId);
            json.addProperty("created_at", dialog.createdAt);
            json.addProperty("updated_at", dialog.updatedAt);
            occupants = new ArrayList<String>(dialog.occupantIds);
        }
        json.add("occupants_ids", Reply.GSON.toJsonTree(occupants));
        JsonArray users = new JsonArray();
        Map<String, String> nicks = nickNames.get(dialog.id);
        for (String id : occupants) {
            Account account = accounts.byId(id);
            if (account != null) {
                JsonObject user = fullUser(account, viewerId);
                if (nicks != null && nicks.get(id) != null) {
                    user.addProperty("nick_name", nicks.get(id));
                }
                users.add(user);
            }
        }
        json.add("occupants", users);
        JsonObject last = null;
        int unread = 0;
        for (JsonObject message : dialogs.messages(dialog.id)) {
            if (message.has("recalled")) {
                continue;
            }
            last = message;
            if (!viewerId.equals(string(message, "sender_id"))
                    && !message.getAsJsonArray("read_ids").contains(Reply.GSON.toJsonTree(viewerId))) {
                unread++;
            }
        }
        if (last != null) {
            if (string(last, "message") != null) {
                json.addProperty("last_message", string(last, "message"));
            }
            json.addProperty("last_message_date_sent", last.get("date_sent").getAsLong());
            json.addProperty("last_message_user_id", string(last, "sender_id"));
        }
        json.addProperty("unread_messages_count", unread);
        return json;
    }

    private Reply dialogReply(Dialog dialog, String viewerId) {
        return Reply.json(200, dialogJson(dialog, viewerId));
    }

    private Reply dialogsReply(List<Dialog> list, String viewerId) {
        JsonArray items = new JsonArray();
        for (Dialog dialog : list) {
            items.add(dialogJson(dialog, viewerId));
        }
        JsonObject body = new JsonObject();
        body.add("dialogs", items);
        return Reply.json(200, body);
    }

    private Reply syncDialogs(Request r) throws ApiError {
        JsonArray ids = new JsonArray();
        for (Dialog dialog : dialogsOf(user(accounts, r).id)) {
            ids.add(dialog.id);
        }
        return array(ids);
    }

    private Reply findDialogsByIds(Request r) throws ApiError {
        Account account = user(accounts, r);
        int limit = r.intParam("limit", Integer.MAX_VALUE);
        List<Dialog> found = new ArrayList<Dialog>();
        for (String id : split(r.param("ids"))) {
            Dialog dialog = dialogs.find(id);
            if (dialog != null && dialogs.members(id).contains(account.id) && found.size() < limit) {
                found.add(dialog);
            }
        }
        return dialogsReply(found, account.id);
    }

    private Reply createDialog(Request r) throws ApiError {
        Account account = user(accounts, r);
        int type = r.intParam("type", 0);
        if (type != Dialog.PUBLIC_GROUP && type != Dialog.GROUP && type != Dialog.PRIVATE) {
            throw ApiError.badParameter("type");
        }
        List<String> occupants = new ArrayList<String>();
        for (String id : r.params("occupants_ids[]")) {
            if (accounts.byId(id) == null) {
                throw ApiError.badParameter("occupants_ids[]");
            }
            if (!id.equals(account.id) && !occupants.contains(id)) {
                occupants.add(id);
            }
        }
        if (type == Dialog.PRIVATE) {
            if (occupants.size() != 1) {
                throw ApiError.badParameter("occupants_ids[]");
            }
            Set<String> pair = new HashSet<String>(Arrays.asList(account.id, occupants.get(0)));
            synchronized (dialogs) {
                for (Dialog dialog : dialogs.all()) {
                    if (dialog.type == Dialog.PRIVATE && new HashSet<String>(dialog.occupantIds).equals(pair)) {
                        set(hiddenDialogs, account.id).remove(dialog.id);
                        return dialogReply(dialog, account.id);
                    }
                }
            }
        }
        Dialog dialog = dialogs.create(account.id, type, r.param("name"), occupants);
        return dialogReply(dialog, account.id);
    }

    private Reply leaveDialog(Request r) throws ApiError {
        Account account = user(accounts, r);
        Dialog dialog = memberDialog(account, r.required("dialogId"));
        List<String> before = dialogs.members(dialog.id);
        synchronized (dialogs) {
            dialog.occupantIds.remove(account.id);
            dialog.updatedAt = System.currentTimeMillis();
        }
        if (dialog.type != Dialog.PRIVATE) {
            notice(before, dialog.id, "pullUser", account.id, account.id, name(account) + "退出了群聊", null);
        }
        return dialogReply(dialog, account.id);
    }

    private Reply updateDialog(Request r) throws ApiError {
        Account account = user(accounts, r);
        Dialog dialog = memberDialog(account, r.required("dialogId"));
        Set<String> told = new LinkedHashSet<String>(dialogs.members(dialog.id));
        List<String[]> notices = new ArrayList<String[]>();
        String name = r.param("name");
        String nickName = r.param("nickName");
        List<String> added = new ArrayList<String>();
        List<String> removed = new ArrayList<String>();
        synchronized (dialogs) {
            if (name != null && !name.equals(dialog.name)) {
                dialog.name = name;
                notices.add(new String[]{"updateDialogName", name, name(account) + "修改群名为“" + name + "”"});
            }
            for (String id : r.params("push_all[occupants_ids][]")) {
                if (accounts.byId(id) != null && !dialog.occupantIds.contains(id) && !added.contains(id)) {
                    dialog.occupantIds.add(id);
                    added.add(id);
                }
            }
            for (String id : r.params("pull_all[occupants_ids][]")) {
                if (dialog.occupantIds.remove(id)) {
                    removed.add(id);
                }
            }
            dialog.updatedAt = System.currentTimeMillis();
        }
        if (nickName != null) {
            Map<String, String> nicks = nickNames.get(dialog.id);
            if (nicks == null) {
                nicks = new HashMap<String, String>();
                nickNames.put(dialog.id, nicks);
            }
            nicks.put(account.id, nickName);
            notices.add(new String[]{"updateNickName", nickName, name(account) + "在群里的昵称改为" + nickName});
        }
        if (!added.isEmpty()) {
            told.addAll(added);
            notices.add(new String[]{"pushUser", join(added),
                    name(account) + "邀请" + names(added) + "加入了群聊"});
        }
        if (!removed.isEmpty()) {
            String text = removed.size() == 1 && removed.get(0).equals(account.id)
                    ? name(account) + "退出了群聊" : name(account) + "将" + names(removed) + "移出了群聊";
            notices.add(new String[]{"pullUser", join(removed), text});
        }
        for (String[] notice : notices) {
            notice(new ArrayList<String>(told), dialog.id, notice[0], notice[1], account.id, notice[2], null);
        }
        return dialogReply(dialog, account.id);
    }

    private Reply markDialogRead(Request r) throws ApiError {
        Account account = user(accounts, r);
        Dialog dialog = memberDialog(account, r.required("dialogId"));
        if (dialogs.markRead(dialog.id, account.id)) {
            JsonObject msgData = new JsonObject();
            msgData.addProperty("dialog_id", dialog.id);
            msgData.addProperty("user_id", account.id);
            JsonObject item = new JsonObject();
            item.addProperty("msgType", "message:read");
            item.add("msgData", msgData);
            item.addProperty("senderEasyrtcid", account.id);
            item.addProperty("targetRoom", dialog.id);
            item.addProperty("serverTime", System.currentTimeMillis());
            for (String member : dialogs.members(dialog.id)) {
                if (!member.equals(account.id)) {
                    chat.notifyUser(member, item);
                }
            }
        }
        return done();
    }

    /** Adds the dialog to (or removes it from) one of the user's dialog sets. */
    private Reply mark(Request r, Map<String, Set<String>> sets, boolean add) throws ApiError {
        Account account = user(accounts, r);
        Dialog dialog = memberDialog(account, r.required("dialogId"));
        if (add) {
            set(sets, account.id).add(dialog.id);
        } else {
            set(sets, account.id).remove(dialog.id);
        }
        return done();
    }

    private Reply updateDialogMessage(Request r) throws ApiError {
        Account account = user(accounts, r);
        Dialog dialog = memberDialog(account, r.required("dialogId"));
        JsonObject message = dialogs.findMessage(r.required("messageId"));
        if (message == null || !dialog.id.equals(string(message, "chat_dialog_id"))) {
            throw new ApiError(404, 404, "no such message in dialog " + dialog.id);
        }
        dialogs.setBody(string(message, "_id"), r.required("message"));
        return done();
    }

    private Reply dialogRecords(Request r) throws ApiError {
        Account account = user(accounts, r);
        long start = longParam(r, "startTime", 0);
        long end = longParam(r, "endTime", Long.MAX_VALUE);
        List<Dialog> found = new ArrayList<Dialog>();
        for (Dialog dialog : dialogsOf(account.id)) {
            boolean active;
            synchronized (dialogs) {
                active = dialog.updatedAt >= start && dialog.updatedAt <= end;
            }
            for (JsonObject message : dialogs.messages(dialog.id)) {
                long sent = message.get("date_sent").getAsLong();
                active |= sent >= start && sent <= end;
            }
            if (active) {
                found.add(dialog);
            }
        }
        return dialogsReply(found, account.id);
    }

    // ---- messages

    private Reply findMessages(Request r) throws ApiError {
        Account account = user(accounts, r);
        Dialog dialog = memberDialog(account, r.required("dialogId"));
        int limit = r.intParam("limit", 15);
        String time = r.param("time");
        long now = System.currentTimeMillis();
        long from = "1".equals(time) ? now - WEEK : "3".equals(time) ? now - MONTH : 0;
        List<JsonObject> window = new ArrayList<JsonObject>();
        for (JsonObject message : dialogs.messages(dialog.id)) {
            if (!message.has("recalled") && message.get("date_sent").getAsLong() >= from) {
                window.add(message);
            }
        }
        Collections.reverse(window);
        int start = 0;
        String lastMsgId = r.param("lastMsgId");
        if (lastMsgId != null && !lastMsgId.isEmpty()) {
            start = window.size();
            for (int i = 0; i < window.size(); i++) {
                if (lastMsgId.equals(string(window.get(i), "_id"))) {
                    start = i + 1;
                    break;
                }
            }
        }
        JsonArray page = new JsonArray();
        for (int i = start; i < window.size() && i < start + limit; i++) {
            page.add(window.get(i));
        }
        JsonObject body = new JsonObject();
        body.addProperty("count", window.size());
        body.addProperty("pullCount", start);
        body.add("messageList", page);
        return Reply.json(200, body);
    }

    private Reply revokeMessage(Request r) throws ApiError {
        Account account = user(accounts, r);
        JsonObject message = dialogs.findMessage(r.required("messageId"));
        if (message == null || message.has("recalled")) {
            throw new ApiError(404, 404, "no such message");
        }
        if (!account.id.equals(string(message, "sender_id"))) {
            throw new ApiError(403, 403, "only the sender can recall a message");
        }
        String dialogId = string(message, "chat_dialog_id");
        dialogs.recall(string(message, "_id"));
        JsonObject extra = new JsonObject();
        extra.addProperty("sendDate", message.get("date_sent").getAsLong());
        notice(dialogs.members(dialogId), dialogId, "recallMessage", string(message, "_id"), account.id,
                name(account) + "撤回了一条消息", extra);
        return done();
    }

    // ---- pushes

    /** Sends an Ntf:Dialog notice to the users. */
    private void notice(List<String> userIds, String dialogId, String operation, String data, String operatorId,
                        String text, JsonObject extra) {
        JsonObject msgData = new JsonObject();
        msgData.addProperty("_id", dialogs.newObjectId());
        msgData.addProperty("operation", operation);
        msgData.addProperty("data", data);
        msgData.addProperty("operatorUserId", operatorId);
        msgData.addProperty("dialogID", dialogId);
        msgData.addProperty("message", text);
        if (extra != null) {
            msgData.add("extra", extra);
        }
        JsonObject item = new JsonObject();
        item.addProperty("msgType", "Ntf:Dialog");
        item.add("msgData", msgData);
        item.addProperty("senderEasyrtcid", "system");
        item.addProperty("targetRoom", dialogId);
        item.addProperty("serverTime", System.currentTimeMillis());
        for (String userId : userIds) {
            chat.notifyUser(userId, item);
        }
    }

    private String name(Account account) {
        return account.fullName != null ? account.fullName : account.phone;
    }

    private String names(List<String> ids) {
        StringBuilder text = new StringBuilder();
        for (String id : ids) {
            Account account = accounts.byId(id);
            if (text.length() > 0) {
                text.append("、");
            }
            text.append(account == null ? id : name(account));
        }
        return text.toString();
    }

    private static String join(List<String> ids) {
        StringBuilder text = new StringBuilder();
        for (String id : ids) {
            if (text.length() > 0) {
                text.append(',');
            }
            text.append(id);
        }
        return text.toString();
    }

    static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static long longParam(Request r, String name, long fallback) throws ApiError {
        String value = r.param(name);
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw ApiError.badParameter(name);
        }
    }
}
