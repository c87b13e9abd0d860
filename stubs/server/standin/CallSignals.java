// Part of the stand-in server for the app's backend (not the real backend): the server's side of call signalling.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The calls and meetings that run, and what the server says about them (the app's videochat.webrtc layer is the
 * other side). Signals are chat envelopes {"msgType":"signaling","targetRoom":dialogId,"msgData":{...}}; msgData
 * carries "signalType", "sessionID", "callType" (3/4 P2P video/audio, 1/5 video meeting, 2 audio meeting), "callerID",
 * "opponentsIDs" and, for signals meant for one peer, "recipientID".
 * <ul>
 * <li>P2P calls: call, accept, reject, iceCandidates and update go to their recipient, hangUp to the other side.</li>
 * <li>Meetings go through the media server, the pseudo peer "kurento": the offer a member sends with call, accept or
 * join is answered by an accept from "kurento" with an SDP answer; the server then calls the other opponents.</li>
 * <li>The server's own signals: busy (the user is in another call), outTime (no answer within 60 s), startCount (a
 * participant's media reached the call), inform (newOpponentsIDs were invited), join (a member joined a running
 * meeting), sessionInfo (to the dialog's members: onlineOpponentsIDs, isEnd "false" while a meeting runs, "true" at
 * its end).</li>
 * <li>When a call or meeting ends, a call record (type 6, msgType "videochat", extra call_type and session_id) is
 * stored in the dialog and delivered to its members.</li>
 * </ul>
 * Signals reach users who are online; the record is queued like any message. State is locked on this object; what
 * goes out is sent after the lock is left.
 */
final class CallSignals {

    /** Seconds a called user has to answer. */
    static final int ANSWER_TIMEOUT = 60;
    static final String KURENTO = "kurento";
    static final String MSG_TYPE = "signaling";
    static final String RECORD_MSG_TYPE = "videochat";
    static final int RECORD_TYPE = 6;

    private final ChatSocket socket;
    private final DialogStore dialogs;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Call> calls = new LinkedHashMap<String, Call>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "standin-call-timer");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** One call or meeting. */
    private static final class Call {
        final String sessionId;
        final String dialogId;
        final String callerId;
        final int callType;
        final JsonObject callData;
        /** Everyone called or invited, the caller first. */
        final Set<String> opponents = new LinkedHashSet<String>();
        /** The users whose media is in the call. */
        final Set<String> participants = new LinkedHashSet<String>();
        /** The users being rung, with their answer timers. */
        final Map<String, ScheduledFuture<?>> pending = new HashMap<String, ScheduledFuture<?>>();
        long answeredAt;
        String endBody;

        Call(String sessionId, String dialogId, String callerId, int callType, JsonObject callData) {
            this.sessionId = sessionId;
            this.dialogId = dialogId;
            this.callerId = callerId;
            this.callType = callType;
            this.callData = callData;
        }

        boolean isP2P() {
            return callType == 3 || callType == 4;
        }

        boolean isVideo() {
            return callType == 1 || callType == 3 || callType == 5;
        }

        boolean involves(String userId) {
            return participants.contains(userId) || pending.containsKey(userId);
        }
    }

    /** A signal or record to send once the lock is left. */
    private static final class Out {
        final String userId;
        final JsonObject item;

        Out(String userId, JsonObject item) {
            this.userId = userId;
            this.item = item;
        }
    }

    /** What one step of a call produces. */
    private static final class Outcome {
        final List<Out> signals = new ArrayList<Out>();
        final List<Call> ended = new ArrayList<Call>();
        /** Meetings whose dialog members hear of their state. */
        final Set<Call> infos = new LinkedHashSet<Call>();
    }

    CallSignals(ChatSocket socket, DialogStore dialogs) {
        this.socket = socket;
        this.dialogs = dialogs;
    }

    /**
     * Takes a signal the user sent. Returns the error message when it is refused (the app then reports a failed
     * send), or null.
     */
    String received(String userId, JsonObject envelope) {
        JsonObject msgData = object(envelope, "msgData");
        if (msgData == null) {
            return "a signal needs msgData";
        }
        String dialogId = string(envelope, "targetRoom");
        if (dialogId == null) {
            dialogId = string(msgData, "dialogID");
        }
        String signalType = string(msgData, "signalType");
        // Starting, joining or widening a call needs the dialog; an invited user answers as the call's opponent.
        boolean opens = "call".equals(signalType) || "join".equals(signalType) || "invite".equals(signalType);
        List<String> members = dialogs.members(dialogId);
        if (opens && !members.contains(userId)) {
            return "not a member of dialog " + dialogId;
        }
        Outcome outcome = new Outcome();
        String error;
        synchronized (this) {
            error = step(userId, dialogId, signalType, msgData, outcome);
        }
        send(outcome);
        return error;
    }

    private String step(String userId, String dialogId, String signalType, JsonObject msgData, Outcome outcome) {
        String sessionId = string(msgData, "sessionID");
        if (sessionId == null || signalType == null) {
            return "a signal needs sessionID and signalType";
        }
        String recipient = string(msgData, "recipientID");
        Call call = calls.get(sessionId);
        if ("call".equals(signalType)) {
            if (call == null) {
                call = new Call(sessionId, dialogId, userId, msgData.has("callType") ? msgData.get("callType").getAsInt() : 0,
                        withoutPeerFields(msgData));
                call.opponents.add(userId);
                call.opponents.addAll(ids(msgData, "opponentsIDs"));
                calls.put(sessionId, call);
            }
            call.participants.add(userId);
            if (call.isP2P()) {
                callUser(call, userId, recipient, relayed(msgData, dialogId, userId), outcome);
            } else {
                answerFromMediaServer(call, userId, msgData, outcome);
                startCount(call, userId, outcome);
                for (String opponent : new ArrayList<String>(call.opponents)) {
                    if (!call.involves(opponent)) {
                        callUser(call, userId, opponent, callItem(call, userId, null), outcome);
                    }
                }
                outcome.infos.add(call);
            }
            return null;
        }
        if (call == null) {
            // Late signals of an ended call (a hang-up crossing the end, candidates) are dropped.
            return "accept".equals(signalType) || "join".equals(signalType) || "invite".equals(signalType)
                    ? "no call " + sessionId : null;
        }
        if ("accept".equals(signalType) || "join".equals(signalType)) {
            boolean joining = "join".equals(signalType);
            stopRinging(call, userId);
            if (joining) {
                call.opponents.add(userId);
                for (String participant : call.participants) {
                    outcome.signals.add(new Out(participant, signal(call, "join", userId, null)));
                }
            }
            call.participants.add(userId);
            if (call.answeredAt == 0 && !userId.equals(call.callerId)) {
                call.answeredAt = System.currentTimeMillis();
            }
            if (call.isP2P()) {
                if (recipient != null) {
                    outcome.signals.add(new Out(recipient, relayed(msgData, dialogId, userId)));
                }
                outcome.signals.add(new Out(call.callerId, signal(call, "startCount", userId, null)));
                outcome.signals.add(new Out(userId, signal(call, "startCount", call.callerId, null)));
            } else {
                answerFromMediaServer(call, userId, msgData, outcome);
                startCount(call, userId, outcome);
                for (String participant : call.participants) {
                    if (!participant.equals(userId)) {
                        outcome.signals.add(new Out(userId, signal(call, "startCount", participant, null)));
                    }
                }
                outcome.infos.add(call);
            }
            return null;
        }
        if ("invite".equals(signalType)) {
            List<String> invited = new ArrayList<String>();
            for (String id : ids(msgData, "newOpponentsIDs")) {
                if (!call.involves(id) && !invited.contains(id)) {
                    invited.add(id);
                    call.opponents.add(id);
                }
            }
            for (String id : invited) {
                JsonObject item = callItem(call, userId, invited);
                callUser(call, userId, id, item, outcome);
            }
            for (String participant : call.participants) {
                if (!participant.equals(userId)) {
                    JsonObject inform = signal(call, "inform", userId, null);
                    object(inform, "msgData").add("newOpponentsIDs", array(invited));
                    object(inform, "msgData").addProperty("inviterID", userId);
                    outcome.signals.add(new Out(participant, inform));
                }
            }
            return null;
        }
        if ("reject".equals(signalType) || "leave".equals(signalType)) {
            stopRinging(call, userId);
            call.participants.remove(userId);
            for (String participant : call.participants) {
                outcome.signals.add(new Out(participant, relayed(msgData, dialogId, userId)));
            }
            if (call.isP2P()) {
                end(call, "已拒绝", outcome);
            } else {
                endIfEmpty(call, userId, outcome);
            }
            return null;
        }
        if ("hangUp".equals(signalType)) {
            boolean wasRinging = call.pending.containsKey(userId);
            stopRinging(call, userId);
            call.participants.remove(userId);
            if (call.isP2P()) {
                for (String other : others(call)) {
                    outcome.signals.add(new Out(other, relayed(msgData, dialogId, userId)));
                }
                end(call, call.answeredAt != 0 ? "通话时长 " + duration(call) : wasRinging ? "已拒绝" : "已取消", outcome);
            } else {
                if (!call.participants.isEmpty()) {
                    for (String participant : call.participants) {
                        JsonObject hangUp = relayed(msgData, dialogId, userId);
                        object(hangUp, "msgData").addProperty("isEnd", "false");
                        outcome.signals.add(new Out(participant, hangUp));
                    }
                    outcome.infos.add(call);
                }
                endIfEmpty(call, userId, outcome);
            }
            return null;
        }
        if ("iceCandidates".equals(signalType) || "update".equals(signalType)) {
            if (recipient != null && !KURENTO.equals(recipient)) {
                outcome.signals.add(new Out(recipient, relayed(msgData, dialogId, userId)));
            }
            return null;
        }
        return null;
    }

    /** Rings the user, or reports the user busy to the call's participants. */
    private void callUser(final Call call, String fromId, final String userId, JsonObject item, Outcome outcome) {
        if (busyElsewhere(userId, call)) {
            for (String participant : call.participants) {
                outcome.signals.add(new Out(participant, signal(call, "busy", userId, null)));
            }
            if (call.isP2P()) {
                end(call, "对方忙线中", outcome);
            }
            return;
        }
        ScheduledFuture<?> previous = call.pending.put(userId, timer.schedule(new Runnable() {
            @Override
            public void run() {
                outTime(call.sessionId, userId);
            }
        }, ANSWER_TIMEOUT, TimeUnit.SECONDS));
        if (previous != null) {
            previous.cancel(false);
        }
        outcome.signals.add(new Out(userId, item));
    }

    /** Nobody answered in time: the user and the participants are told. */
    private void outTime(String sessionId, String userId) {
        Outcome outcome = new Outcome();
        synchronized (this) {
            Call call = calls.get(sessionId);
            if (call == null || call.pending.remove(userId) == null) {
                return;
            }
            outcome.signals.add(new Out(userId, signal(call, "outTime", userId, null)));
            for (String participant : call.participants) {
                outcome.signals.add(new Out(participant, signal(call, "outTime", userId, null)));
            }
            if (call.isP2P()) {
                end(call, "对方无应答", outcome);
            } else {
                endIfEmpty(call, userId, outcome);
            }
        }
        send(outcome);
    }

    private boolean busyElsewhere(String userId, Call call) {
        for (Call other : calls.values()) {
            if (other != call && other.involves(userId)) {
                return true;
            }
        }
        return false;
    }

    private void stopRinging(Call call, String userId) {
        ScheduledFuture<?> ringing = call.pending.remove(userId);
        if (ringing != null) {
            ringing.cancel(false);
        }
    }

    /** A meeting with nobody left in it ends; those still being rung are hung up. */
    private void endIfEmpty(Call call, String lastId, Outcome outcome) {
        if (!call.participants.isEmpty()) {
            return;
        }
        for (String ringing : new ArrayList<String>(call.pending.keySet())) {
            JsonObject hangUp = signal(call, "hangUp", lastId, null);
            object(hangUp, "msgData").addProperty("isEnd", "true");
            outcome.signals.add(new Out(ringing, hangUp));
        }
        end(call, call.isVideo() ? "视频会议结束" : "电话会议结束", outcome);
    }

    private void end(Call call, String body, Outcome outcome) {
        if (calls.remove(call.sessionId) == null) {
            return;
        }
        for (ScheduledFuture<?> ringing : call.pending.values()) {
            ringing.cancel(false);
        }
        call.pending.clear();
        call.endBody = body;
        outcome.ended.add(call);
        if (!call.isP2P()) {
            outcome.infos.add(call);
        }
    }

    /** The users of a P2P call other than those who left it. */
    private static Collection<String> others(Call call) {
        Set<String> others = new LinkedHashSet<String>(call.participants);
        others.addAll(call.pending.keySet());
        return others;
    }

    /** The media server's accept: an SDP answer (and its candidates) for the offer the user sent. */
    private void answerFromMediaServer(Call call, String userId, JsonObject msgData, Outcome outcome) {
        String offer = string(msgData, "sdp");
        if (offer == null) {
            return;
        }
        JsonObject accept = signal(call, "accept", KURENTO, userId);
        object(accept, "msgData").addProperty("sdp", answer(offer));
        outcome.signals.add(new Out(userId, accept));
        JsonArray candidates = new JsonArray();
        int index = 0;
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("m=")) {
                JsonObject candidate = new JsonObject();
                candidate.addProperty("sdpMid", line.substring(2, line.indexOf(' ')));
                candidate.addProperty("sdpMLineIndex", index++);
                candidate.addProperty("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 "
                        + (20000 + random.nextInt(20000)) + " typ host generation 0");
                candidates.add(candidate);
            }
        }
        JsonObject ice = signal(call, "iceCandidates", KURENTO, userId);
        object(ice, "msgData").add("iceCandidates", candidates);
        outcome.signals.add(new Out(userId, ice));
    }

    /** Tells every participant that the user's media is in the call. */
    private void startCount(Call call, String userId, Outcome outcome) {
        for (String participant : call.participants) {
            outcome.signals.add(new Out(participant, signal(call, "startCount", userId, null)));
        }
    }

    /** An SDP answer taking every media line of the offer, sending and receiving. */
    private String answer(String offer) {
        StringBuilder media = new StringBuilder();
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("m=")) {
                String mid = line.substring(2, line.indexOf(' '));
                bundle.append(' ').append(mid);
                media.append(line).append("\r\n");
                media.append("c=IN IP4 127.0.0.1\r\n");
                media.append("a=ice-ufrag:").append(Integer.toHexString(random.nextInt())).append("\r\n");
                media.append("a=ice-pwd:").append(Long.toHexString(random.nextLong()))
                        .append(Long.toHexString(random.nextLong())).append("\r\n");
                media.append("a=setup:active\r\n");
                media.append("a=mid:").append(mid).append("\r\n");
                media.append("a=sendrecv\r\n");
                media.append("a=rtcp-mux\r\n");
            } else if (line.startsWith("a=rtpmap:") && media.length() > 0) {
                media.append(line).append("\r\n");
            }
        }
        return "v=0\r\n"
                + "o=- " + Math.abs(random.nextLong()) + " 2 IN IP4 127.0.0.1\r\n"
                + "s=Kurento Media Server\r\n"
                + "t=0 0\r\n"
                + bundle + "\r\n"
                + media;
    }

    /** A call for a user of a meeting: the caller's call data, the present opponents, no peer fields. */
    private JsonObject callItem(Call call, String fromId, List<String> invited) {
        JsonObject msgData = call.callData.deepCopy();
        msgData.addProperty("signalType", "call");
        msgData.add("opponentsIDs", array(call.opponents));
        if (invited != null) {
            msgData.addProperty("inviterID", fromId);
            msgData.add("newOpponentsIDs", array(invited));
        }
        return item(call.dialogId, fromId, msgData);
    }

    /** A signal the server sends about the call: signalType, from the user (or "kurento"), maybe for a recipient. */
    private static JsonObject signal(Call call, String signalType, String fromId, String recipientId) {
        JsonObject msgData = new JsonObject();
        msgData.addProperty("moduleIdentifier", "WebRTCVideoChat");
        msgData.addProperty("signalType", signalType);
        msgData.addProperty("sessionID", call.sessionId);
        msgData.addProperty("dialogID", call.dialogId);
        copy(call.callData, msgData, "dialogType");
        msgData.addProperty("callType", call.callType);
        msgData.addProperty("callerID", call.callerId);
        msgData.add("opponentsIDs", array(call.opponents));
        msgData.add("userInfo", new JsonObject());
        if (recipientId != null) {
            msgData.addProperty("recipientID", recipientId);
        }
        return item(call.dialogId, fromId, msgData);
    }

    /** A user's signal as the others receive it. */
    private static JsonObject relayed(JsonObject msgData, String dialogId, String fromId) {
        return item(dialogId, fromId, msgData.deepCopy());
    }

    private static JsonObject item(String dialogId, String fromId, JsonObject msgData) {
        JsonObject item = new JsonObject();
        item.addProperty("msgType", MSG_TYPE);
        item.add("msgData", msgData);
        item.addProperty("senderEasyrtcid", fromId);
        item.addProperty("targetRoom", dialogId);
        item.addProperty("serverTime", System.currentTimeMillis());
        return item;
    }

    /** The caller's call data without what was meant for one peer. */
    private static JsonObject withoutPeerFields(JsonObject msgData) {
        JsonObject copy = msgData.deepCopy();
        copy.remove("sdp");
        copy.remove("recipientID");
        copy.remove("iceCandidates");
        return copy;
    }

    /** Sends the signals, the meeting state to the dialogs' members and the records of ended calls. */
    private void send(Outcome outcome) {
        for (Out out : outcome.signals) {
            socket.notifyOnline(out.userId, out.item);
        }
        for (Call call : outcome.infos) {
            JsonObject info;
            synchronized (this) {
                boolean ended = !calls.containsKey(call.sessionId);
                info = signal(call, "sessionInfo", call.callerId, null);
                object(info, "msgData").add("onlineOpponentsIDs",
                        array(ended ? new ArrayList<String>() : call.participants));
                object(info, "msgData").addProperty("isEnd", ended ? "true" : "false");
            }
            for (String member : dialogs.members(call.dialogId)) {
                socket.notifyOnline(member, info);
            }
        }
        for (Call call : outcome.ended) {
            record(call);
        }
    }

    /** Stores the call record in the dialog and delivers it to every member. */
    private void record(Call call) {
        JsonObject extra = new JsonObject();
        extra.addProperty("call_type", call.isP2P() ? (call.isVideo() ? "101" : "201") : (call.isVideo() ? "102" : "202"));
        extra.addProperty("session_id", call.sessionId);
        JsonObject stored = dialogs.addMessage(call.dialogId, call.callerId, RECORD_TYPE, call.endBody, extra);
        if (stored == null) {
            return;
        }
        JsonObject item = new JsonObject();
        item.addProperty("msgType", RECORD_MSG_TYPE);
        item.add("msgData", stored);
        item.addProperty("senderEasyrtcid", call.callerId);
        item.addProperty("targetRoom", call.dialogId);
        item.addProperty("serverTime", stored.get("date_sent").getAsLong());
        for (String member : dialogs.members(call.dialogId)) {
            socket.notifyUser(member, item);
        }
    }

    private static String duration(Call call) {
        long seconds = (System.currentTimeMillis() - call.answeredAt) / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    private static List<String> ids(JsonObject msgData, String key) {
        List<String> ids = new ArrayList<String>();
        JsonElement value = msgData.get(key);
        if (value != null && value.isJsonArray()) {
            for (JsonElement id : value.getAsJsonArray()) {
                ids.add(id.getAsString());
            }
        }
        return ids;
    }

    private static JsonArray array(Collection<String> ids) {
        JsonArray array = new JsonArray();
        for (String id : ids) {
            array.add(id);
        }
        return array;
    }

    private static void copy(JsonObject from, JsonObject to, String key) {
        JsonElement value = from.get(key);
        if (value != null) {
            to.add(key, value.deepCopy());
        }
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject object(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }
}
