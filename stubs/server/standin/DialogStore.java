// Part of the stand-in server for the app's backend (not the real backend): dialogs, members and stored messages.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The dialogs and their message history, shared by the chat socket and the IM endpoints.
 * Messages are kept as the JSON the app reads (a QBChatMessage). All methods lock the store.
 */
final class DialogStore {

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Dialog> dialogs = new LinkedHashMap<String, Dialog>();
    private final Map<String, List<JsonObject>> messages = new HashMap<String, List<JsonObject>>();

    /** Creates a dialog; the owner is a member too. */
    synchronized Dialog create(String ownerId, int type, String name, List<String> occupantIds) {
        String id;
        do {
            id = newObjectId();
        } while (dialogs.containsKey(id));
        Dialog dialog = new Dialog(id, type, name, ownerId, System.currentTimeMillis());
        dialog.occupantIds.add(ownerId);
        for (String occupant : occupantIds) {
            if (!dialog.occupantIds.contains(occupant)) {
                dialog.occupantIds.add(occupant);
            }
        }
        dialogs.put(id, dialog);
        messages.put(id, new ArrayList<JsonObject>());
        return dialog;
    }

    synchronized Dialog find(String id) {
        return id == null ? null : dialogs.get(id);
    }

    /** A copy of the dialog's member ids, or an empty list when there is no such dialog. */
    synchronized List<String> members(String dialogId) {
        Dialog dialog = find(dialogId);
        return dialog == null ? new ArrayList<String>() : new ArrayList<String>(dialog.occupantIds);
    }

    /**
     * Stores a new message of the dialog sent now by the sender, and returns it: _id, message, sender_id, date_sent,
     * type, dialog_id (and chat_dialog_id, the key the app reads), extra, read_ids [sender], recipient_ids (the other
     * members). Null when there is no such dialog.
     */
    synchronized JsonObject addMessage(String dialogId, String senderId, int type, String body, JsonObject extra) {
        Dialog dialog = find(dialogId);
        if (dialog == null) {
            return null;
        }
        JsonObject message = new JsonObject();
        message.addProperty("_id", newObjectId());
        message.addProperty("message", body);
        message.addProperty("sender_id", senderId);
        message.addProperty("date_sent", System.currentTimeMillis());
        message.addProperty("type", type);
        message.addProperty("dialog_id", dialogId);
        message.addProperty("chat_dialog_id", dialogId);
        if (extra != null) {
            message.add("extra", extra.deepCopy());
        }
        if (type == 4) {
            // a file message: the sender's and the receivers' tokens for the file in their cloud lists
            JsonObject fileExtra = message.has("extra") ? message.getAsJsonObject("extra") : new JsonObject();
            fileExtra.addProperty("fileToken_own", newObjectId());
            fileExtra.addProperty("fileToken_friend", newObjectId());
            message.add("extra", fileExtra);
        }
        message.add("read_ids", Reply.GSON.toJsonTree(new String[]{senderId}));
        List<String> recipients = new ArrayList<String>(dialog.occupantIds);
        recipients.remove(senderId);
        message.add("recipient_ids", Reply.GSON.toJsonTree(recipients));
        messages.get(dialogId).add(message);
        return message.deepCopy();
    }

    /** Copies of the dialog's stored messages, oldest first (empty when there is no such dialog). */
    synchronized List<JsonObject> messages(String dialogId) {
        List<JsonObject> copy = new ArrayList<JsonObject>();
        List<JsonObject> stored = dialogId == null ? null : messages.get(dialogId);
        if (stored != null) {
            for (JsonObject message : stored) {
                copy.add(message.deepCopy());
            }
        }
        return copy;
    }

    /** Every dialog, oldest first (the live objects: read and change them under this store's lock). */
    synchronized List<Dialog> all() {
        return new ArrayList<Dialog>(dialogs.values());
    }

    /** A copy of the stored message with the id, or null. */
    synchronized JsonObject findMessage(String messageId) {
        JsonObject message = stored(messageId);
        return message == null ? null : message.deepCopy();
    }

    /** Adds the user to read_ids of every message of the dialog; whether any message changed. */
    synchronized boolean markRead(String dialogId, String userId) {
        boolean changed = false;
        List<JsonObject> stored = dialogId == null ? null : messages.get(dialogId);
        if (stored != null) {
            for (JsonObject message : stored) {
                JsonArray readIds = message.getAsJsonArray("read_ids");
                if (!readIds.contains(new JsonPrimitive(userId))) {
                    readIds.add(userId);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /** Marks the stored message recalled ("recalled": true) and returns a copy, or null when there is none. */
    synchronized JsonObject recall(String messageId) {
        JsonObject message = stored(messageId);
        if (message == null) {
            return null;
        }
        message.addProperty("recalled", true);
        return message.deepCopy();
    }

    /** Replaces the text of the stored message; false when there is none. */
    synchronized boolean setBody(String messageId, String body) {
        JsonObject message = stored(messageId);
        if (message == null) {
            return false;
        }
        message.addProperty("message", body);
        return true;
    }

    private JsonObject stored(String messageId) {
        for (List<JsonObject> list : messages.values()) {
            for (JsonObject message : list) {
                if (message.get("_id").getAsString().equals(messageId)) {
                    return message;
                }
            }
        }
        return null;
    }

    /** A MongoDB-style id: 24 hex digits, the seconds since 1970 first. */
    synchronized String newObjectId() {
        byte[] tail = new byte[8];
        random.nextBytes(tail);
        StringBuilder hex = new StringBuilder(String.format("%08x", System.currentTimeMillis() / 1000));
        for (byte b : tail) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
