/*
 * Converts WebRTC ICE candidates to and from a JSON array. Each candidate becomes one object
 * holding its SDP text, media id and m-line index, under key names taken from
 * QBSignalingSpec.QBCandidate.
 */
package com.jalbenia.im.videochat.webrtc;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

/**
 * JSON 处理  candidate转换 List
 */
public class IceCandidateConverter implements com.jalbenia.im.chat.callback.Converter {

    @Override
    public Object convert(Object object) {
        // The cast is unchecked, so a non-list argument fails with ClassCastException. An empty
        // list yields an empty array.
        List<IceCandidate> iceCandidateList = (List<IceCandidate>) object;

        JSONArray arrayCandidates = new JSONArray();

        for (IceCandidate candidate : iceCandidateList) {
            JSONObject jsonCandidate = new JSONObject();

            // A JSONException is swallowed, so the object is still appended with whatever keys
            // were set before the failure.
            try {
                jsonCandidate.put(QBSignalingSpec.QBCandidate.CANDIDATE_DESC.getValue(), candidate.sdp);
                jsonCandidate.put(QBSignalingSpec.QBCandidate.SDP_MID.getValue(), candidate.sdpMid);
                jsonCandidate.put(QBSignalingSpec.QBCandidate.SDP_MLINE_INDEX.getValue(), candidate.sdpMLineIndex);
            } catch (JSONException ignored) {
            }
            arrayCandidates.put(jsonCandidate);
        }
        return arrayCandidates;
    }

    public Object fromJson(Object object) {
        JSONArray jsonArray = (JSONArray) object;

        List<IceCandidate> iceCandidateList = new LinkedList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject candidateJson = jsonArray.optJSONObject(i);
            // Missing keys take the opt defaults: an empty string for the media id and SDP, and 0
            // for the index. The constructor's argument order is mid, index, SDP, which differs
            // from the write order.
            IceCandidate candidate = new IceCandidate(
                    candidateJson.optString(QBSignalingSpec.QBCandidate.SDP_MID.getValue()),
                    candidateJson.optInt(QBSignalingSpec.QBCandidate.SDP_MLINE_INDEX.getValue()),
                    candidateJson.optString(QBSignalingSpec.QBCandidate.CANDIDATE_DESC.getValue()));
            iceCandidateList.add(candidate);
        }
        return iceCandidateList;
    }
}
