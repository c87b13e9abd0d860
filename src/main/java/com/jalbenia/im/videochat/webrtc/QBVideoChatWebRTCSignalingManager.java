package com.jalbenia.im.videochat.webrtc;

import android.util.Log;

import com.jalbenia.im.videochat.webrtc.exception.QBRTCSignalException;

import org.json.JSONException;
import org.json.JSONObject;

import io.socket.client.Ack;
import io.socket.client.Socket;

/**
 * Sends call signals over the chat socket and parses the ones the chat service hands over.
 * See {@link QBSignalingSpec} for the envelope.
 */
public class QBVideoChatWebRTCSignalingManager {

    static final String TAG = "QBSignalingManager";

    /**
     * Told of every parsed incoming signal.
     */
    public interface SignalingListener {
        void onSignal(QBSignalingSpec.QBSignalCMD cmd, String userId, String dialogId, JSONObject msgData);
    }

    /**
     * Result of one emit, as the server's ack reports it.
     */
    public interface SendCallback {
        void onSuccess();

        void onError(QBRTCSignalException e);
    }

    private final Socket socket;

    private QBVideoChatWebRTCSignalingManager(Socket socket) {
        this.socket = socket;
    }

    public static QBVideoChatWebRTCSignalingManager getInstanceFor(Socket socket) {
        return new QBVideoChatWebRTCSignalingManager(socket);
    }

    /**
     * Emits {"msgType":"signaling","msgData":msgData,"targetRoom":dialogId} under the chat
     * socket's message event. An ack whose msgType is "error" is a refusal.
     */
    public void sendSignal(String dialogId, JSONObject msgData, final SendCallback callback) {
        JSONObject envelope = new JSONObject();
        try {
            envelope.put("msgType", QBSignalingSpec.MSG_TYPE_SIGNALING);
            envelope.put("msgData", msgData);
            envelope.put("targetRoom", dialogId);
        } catch (JSONException e) {
            callback.onError(new QBRTCSignalException(e.getMessage()));
            return;
        }
        if (!socket.connected()) {
            callback.onError(new QBRTCSignalException("The chat socket is not connected."));
            return;
        }
        socket.emit("", envelope, new Ack() {
            @Override
            public void call(Object... args) {
                Object reply = args.length > 0 ? args[0] : null;
                if (reply instanceof JSONObject && "error".equals(((JSONObject) reply).optString("msgType"))) {
                    JSONObject error = ((JSONObject) reply).optJSONObject("msgData");
                    callback.onError(new QBRTCSignalException(error != null ? error.toString() : reply.toString()));
                } else {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Parses one incoming "signaling" item of a server batch; items that carry no known signal
     * are dropped.
     */
    public static void processSignal(String senderId, String dialogId, JSONObject raw, SignalingListener listener) {
        JSONObject msgData = raw.optJSONObject("msgData");
        if (msgData == null) {
            try {
                msgData = new JSONObject(raw.optString("msgData"));
            } catch (JSONException e) {
                Log.e(TAG, "signal without msgData: " + raw);
                return;
            }
        }
        QBSignalingSpec.QBSignalCMD cmd = QBSignalingSpec.QBSignalCMD.fromValue(
                msgData.optString(QBSignalingSpec.QBSignalField.SIGNAL_TYPE.getValue()));
        if (cmd == null) {
            Log.e(TAG, "unknown signal: " + msgData);
            return;
        }
        String room = msgData.optString(QBSignalingSpec.QBSignalField.DIALOG_ID.getValue(), dialogId);
        listener.onSignal(cmd, senderId, room, msgData);
    }
}
