// Part of the stand-in server for the app's backend (not the real backend): friendships, friend requests, contacts.
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The friendships (with each side's memo), the friend requests and the phone contacts each user uploaded.
 * Read and changed under the AccountStore's lock, which every IM request holds.
 */
final class FriendStore {

    /** How long a friend request can be answered after it was sent. */
    static final long REQUEST_LIFETIME = 7 * 24 * 60 * 60 * 1000L;

    /** One side of a friendship: what the owner calls the friend, and when it last changed. */
    static final class Friend {
        final String friendId;
        String memo;
        String description;
        long updatedAt;

        Friend(String friendId, String memo, long now) {
            this.friendId = friendId;
            this.memo = memo;
            this.updatedAt = now;
        }
    }

    /** A friend request; status "0" waiting, "1" agreed, "2" rejected. */
    static final class FriendRequest {
        String id;
        String applicantId;
        String userId;
        String memo;
        String description;
        String status = "0";
        long createTime;
        long updateTime;

        boolean pending(long now) {
            return "0".equals(status) && now - createTime <= REQUEST_LIFETIME;
        }
    }

    /** Owner id -> friend id -> the owner's side of the friendship, oldest first. */
    private final Map<String, Map<String, Friend>> friends = new LinkedHashMap<String, Map<String, Friend>>();
    private final List<FriendRequest> requests = new ArrayList<FriendRequest>();
    /** Owner id -> phone -> the name the owner saved with it. */
    private final Map<String, Map<String, String>> contacts = new LinkedHashMap<String, Map<String, String>>();
    private long nextRequestId = 1;

    boolean isFriend(String ownerId, String otherId) {
        return side(ownerId, otherId) != null;
    }

    /** The owner's side of the friendship with the other user, or null when they are not friends. */
    Friend side(String ownerId, String otherId) {
        Map<String, Friend> list = friends.get(ownerId);
        return list == null ? null : list.get(otherId);
    }

    /** The owner's friends whose friendship changed at or after the time, oldest first. */
    List<Friend> friendsSince(String ownerId, long since) {
        List<Friend> result = new ArrayList<Friend>();
        Map<String, Friend> list = friends.get(ownerId);
        if (list != null) {
            for (Friend friend : list.values()) {
                if (friend.updatedAt >= since) {
                    result.add(friend);
                }
            }
        }
        return result;
    }

    /** Makes the two users friends; each memo is what that side calls the other. */
    void befriend(String a, String memoOfB, String b, String memoOfA, long now) {
        own(a).put(b, new Friend(b, memoOfB, now));
        own(b).put(a, new Friend(a, memoOfA, now));
    }

    void unfriend(String a, String b) {
        own(a).remove(b);
        own(b).remove(a);
    }

    /** A new waiting request; it replaces the applicant's earlier waiting ones to the same user. */
    FriendRequest addRequest(String applicantId, String userId, String memo, String description, long now) {
        for (Iterator<FriendRequest> it = requests.iterator(); it.hasNext(); ) {
            FriendRequest old = it.next();
            if (old.applicantId.equals(applicantId) && old.userId.equals(userId) && "0".equals(old.status)) {
                it.remove();
            }
        }
        FriendRequest request = new FriendRequest();
        request.id = String.valueOf(nextRequestId++);
        request.applicantId = applicantId;
        request.userId = userId;
        request.memo = memo;
        request.description = description;
        request.createTime = now;
        request.updateTime = now;
        requests.add(request);
        return request;
    }

    /** The applicant's request to the user that can still be answered, or null. */
    FriendRequest pending(String applicantId, String userId, long now) {
        for (FriendRequest request : requests) {
            if (request.applicantId.equals(applicantId) && request.userId.equals(userId) && request.pending(now)) {
                return request;
            }
        }
        return null;
    }

    /** "friend", "applying" (I asked them), "waiting" (they asked me), "eachOther" (both asked) or "stranger". */
    String status(String me, String other, long now) {
        if (isFriend(me, other)) {
            return "friend";
        }
        boolean applying = pending(me, other, now) != null;
        boolean waiting = pending(other, me, now) != null;
        if (applying && waiting) {
            return "eachOther";
        }
        return applying ? "applying" : waiting ? "waiting" : "stranger";
    }

    /** Stores the phones of the owner's contacts with their names. */
    void saveContacts(String ownerId, Map<String, String> phonesToNames) {
        Map<String, String> list = contacts.get(ownerId);
        if (list == null) {
            list = new LinkedHashMap<String, String>();
            contacts.put(ownerId, list);
        }
        list.putAll(phonesToNames);
    }

    void removeContacts(String ownerId, List<String> phones) {
        Map<String, String> list = contacts.get(ownerId);
        if (list != null) {
            list.keySet().removeAll(phones);
        }
    }

    /** The phones the owner uploaded, in upload order. */
    List<String> contactPhones(String ownerId) {
        Map<String, String> list = contacts.get(ownerId);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list.keySet());
    }

    /** The ids of the users who uploaded the phone among their contacts. */
    List<String> ownersOfContact(String phone) {
        List<String> owners = new ArrayList<String>();
        for (Map.Entry<String, Map<String, String>> entry : contacts.entrySet()) {
            if (entry.getValue().containsKey(phone)) {
                owners.add(entry.getKey());
            }
        }
        return owners;
    }

    private Map<String, Friend> own(String ownerId) {
        Map<String, Friend> list = friends.get(ownerId);
        if (list == null) {
            list = new LinkedHashMap<String, Friend>();
            friends.put(ownerId, list);
        }
        return list;
    }
}
