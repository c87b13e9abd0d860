// Part of the stand-in server for the app's backend (not the real backend): the IM API's friend and contact endpoints.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Friend requests (pushed to the addressee as Ntf:friend), friendships and memos, invites, recommendations and the
 * uploaded phone contacts. Called by ImApiRoutes under the AccountStore's lock.
 */
final class FriendRoutes implements Routes {

    private final AccountStore accounts;
    private final FriendStore friends;
    private final ChatSocket chat;

    FriendRoutes(AccountStore accounts, FriendStore friends, ChatSocket chat) {
        this.accounts = accounts;
        this.friends = friends;
        this.chat = chat;
    }

    @Override
    public Reply handle(Request r) throws ApiError {
        switch (r.method + " " + r.path) {
            case "POST friend/addFriendRequest":
                return addFriendRequest(r);
            case "POST friend/updateFriendRequest":
                return updateFriendRequest(r);
            case "GET friend/findFriendStatus":
                return friendStatus(r);
            case "GET friend/findFriendShipByUserID":
                return friendList(r);
            case "POST friend/updateFriendSchemas":
                return updateMemo(r);
            case "POST friend/removeFriend": {
                Account account = ImApiRoutes.user(accounts, r);
                friends.unfriend(account.id, r.required("friendId"));
                return ImApiRoutes.done();
            }
            case "POST friend/sendInvite":
                accounts.invite(r.required("phone"), ImApiRoutes.user(accounts, r).id);
                return ImApiRoutes.done();
            case "GET friend/getRecommendationUser":
                return recommendations(r);
            case "POST friend/register/recommendationUser":
                return inviters(r);
            case "POST contacts/saveContactsSchema":
                return saveContacts(r, true);
            case "POST contacts/removeContactsSchema":
                return saveContacts(r, false);
            case "GET contacts/findContactsSchema":
                return findContacts(r);
            case "GET addressBook/user/selectUserByAppUserId":
                return selectUser(r);
            default:
                return null;
        }
    }

    /** The other user of a request; 404 when there is no such account. */
    private Account other(String id) throws ApiError {
        Account account = accounts.byId(id);
        if (account == null) {
            throw new ApiError(404, 404, "no such user");
        }
        return account;
    }

    /** The user with the viewer's memo for them when they are friends. */
    private JsonObject userJson(Account account, String viewerId) {
        JsonObject user = ImApiRoutes.userJson(account);
        FriendStore.Friend friend = friends.side(viewerId, account.id);
        if (friend != null && friend.memo != null) {
            user.addProperty("memo", friend.memo);
        }
        return user;
    }

    private Reply addFriendRequest(Request r) throws ApiError {
        Account account = ImApiRoutes.user(accounts, r);
        Account addressee = other(r.required("userId"));
        if (addressee == account) {
            throw ApiError.badParameter("userId");
        }
        if (friends.isFriend(account.id, addressee.id)) {
            return ImApiRoutes.done();
        }
        FriendStore.FriendRequest request = friends.addRequest(account.id, addressee.id, r.param("memo"),
                r.param("description"), System.currentTimeMillis());
        push(addressee.id, request, "validate");
        return ImApiRoutes.done();
    }

    private Reply updateFriendRequest(Request r) throws ApiError {
        Account account = ImApiRoutes.user(accounts, r);
        String status = r.required("status");
        if (!status.equals("1") && !status.equals("2")) {
            throw ApiError.badParameter("status");
        }
        long now = System.currentTimeMillis();
        FriendStore.FriendRequest request = friends.pending(r.required("userId"), account.id, now);
        if (request == null) {
            throw new ApiError(400, 31201, "the friend request has expired or does not exist");
        }
        request.status = status;
        request.updateTime = now;
        JsonObject body = new JsonObject();
        if (status.equals("1")) {
            friends.befriend(account.id, r.param("memo"), request.applicantId, request.memo, now);
            FriendStore.FriendRequest back = friends.pending(account.id, request.applicantId, now);
            if (back != null) {
                back.status = "1";
                back.updateTime = now;
            }
            push(request.applicantId, request, "consent");
            body.addProperty("message", "agreed");
        } else {
            body.addProperty("message", "rejected");
        }
        return Reply.json(200, body);
    }

    /** Pushes the request as an Ntf:friend item (msgData = FriendRequestDatasBean) to the user. */
    private void push(String userId, FriendStore.FriendRequest request, String operation) {
        JsonObject bean = new JsonObject();
        bean.addProperty("id", request.id);
        bean.addProperty("applicantUserId", request.applicantId);
        bean.addProperty("userId", request.userId);
        bean.addProperty("description", request.description);
        bean.addProperty("opration", operation);
        bean.addProperty("status", request.status);
        bean.addProperty("createTime", request.createTime);
        bean.addProperty("updateTime", request.updateTime);
        Account user = accounts.byId(request.userId);
        Account applicant = accounts.byId(request.applicantId);
        bean.add("user", userJson(user, userId));
        bean.add("applicantUser", userJson(applicant, userId));
        JsonObject item = new JsonObject();
        item.addProperty("msgType", "Ntf:friend");
        item.add("msgData", bean);
        item.addProperty("senderEasyrtcid", "system");
        item.addProperty("serverTime", request.updateTime);
        chat.notifyUser(userId, item);
    }

    private Reply friendStatus(Request r) throws ApiError {
        Account account = ImApiRoutes.user(accounts, r);
        JsonObject body = new JsonObject();
        body.addProperty("status", friends.status(account.id, other(r.required("userId")).id, System.currentTimeMillis()));
        return Reply.json(200, body);
    }

    private Reply friendList(Request r) throws ApiError {
        Account account = ImApiRoutes.user(accounts, r);
        String startTime = r.param("startTime");
        long since;
        try {
            since = startTime == null ? 0 : Long.parseLong(startTime.trim());
        } catch (NumberFormatException e) {
            throw ApiError.badParameter("startTime");
        }
        int limit = r.intParam("limit", Integer.MAX_VALUE);
        JsonArray items = new JsonArray();
        for (FriendStore.Friend friend : friends.friendsSince(account.id, since)) {
            Account user = accounts.byId(friend.friendId);
            if (user != null && items.size() < limit) {
                items.add(userJson(user, account.id));
            }
        }
        JsonObject body = new JsonObject();
        body.add("friendSchemas", items);
        return Reply.json(200, body);
    }

    private Reply updateMemo(Request r) throws ApiError {
        Account account = ImApiRoutes.user(accounts, r);
        FriendStore.Friend friend = friends.side(account.id, r.required("friendId"));
        if (friend == null) {
            throw new ApiError(400, 400, "not a friend");
        }
        friend.memo = r.param("memo");
        friend.description = r.param("description");
        friend.updatedAt = System.currentTimeMillis();
        return ImApiRoutes.done();
    }

    /**
     * The registered users the user may know and is not yet friends with: the owners of the phones in the user's
     * contacts, then the users who have the user's phone in theirs.
     */
    private List<Account> candidates(Account account) {
        Set<Account> found = new LinkedHashSet<Account>();
        for (String phone : friends.contactPhones(account.id)) {
            Account owner = accounts.byLogin(phone);
            if (owner != null) {
                found.add(owner);
            }
        }
        for (String ownerId : friends.ownersOfContact(account.phone)) {
            Account owner = accounts.byId(ownerId);
            if (owner != null) {
                found.add(owner);
            }
        }
        List<Account> result = new ArrayList<Account>();
        for (Account user : found) {
            if (user != account && !friends.isFriend(account.id, user.id)) {
                result.add(user);
            }
        }
        return result;
    }

    private Reply recommendations(Request r) throws ApiError {
        Account account = ImApiRoutes.user(accounts, r);
        int size = r.intParam("size", 10);
        JsonArray items = new JsonArray();
        for (Account user : candidates(account)) {
            if (items.size() < size) {
                items.add(userJson(user, account.id));
            }
        }
        return ImApiRoutes.array(items);
    }

    private Reply inviters(Request r) throws ApiError {
        Account account = ImApiRoutes.user(accounts, r);
        int size = r.intParam("size", 10);
        JsonArray inviter = new JsonArray();
        Account invitedBy = accounts.byId(accounts.inviterOf(account.phone));
        if (invitedBy != null) {
            inviter.add(userJson(invitedBy, account.id));
        }
        JsonArray recommendation = new JsonArray();
        for (Account user : candidates(account)) {
            if (user != invitedBy && recommendation.size() < size) {
                recommendation.add(userJson(user, account.id));
            }
        }
        JsonObject body = new JsonObject();
        body.add("inviter", inviter);
        body.add("recommendation", recommendation);
        return Reply.json(200, body);
    }

    /** Stores (or removes) the contacts of contactsJson = {"contactsSchemas":[{phone, fullName, ...}], "id":ownerId}. */
    private Reply saveContacts(Request r, boolean save) throws ApiError {
        Account account = ImApiRoutes.user(accounts, r);
        Map<String, String> contacts = new LinkedHashMap<String, String>();
        try {
            JsonElement list = JsonParser.parseString(r.required("contactsJson")).getAsJsonObject().get("contactsSchemas");
            if (list != null && list.isJsonArray()) {
                for (JsonElement item : list.getAsJsonArray()) {
                    String phone = ImApiRoutes.string(item.getAsJsonObject(), "phone");
                    if (phone != null) {
                        contacts.put(phone, ImApiRoutes.string(item.getAsJsonObject(), "fullName"));
                    }
                }
            }
        } catch (JsonSyntaxException | IllegalStateException e) {
            throw ApiError.badParameter("contactsJson");
        }
        if (save) {
            friends.saveContacts(account.id, contacts);
        } else {
            friends.removeContacts(account.id, new ArrayList<String>(contacts.keySet()));
        }
        return ImApiRoutes.done();
    }

    /**
     * The registered users among the given phones (all uploaded contacts when absent), each with isFriend and
     * friendRequestStatus: "1" the user asked them, "2" they asked the user, "3" both, "0" neither.
     */
    private Reply findContacts(Request r) throws ApiError {
        Account account = ImApiRoutes.user(accounts, r);
        List<String> phones = r.param("phones") == null
                ? friends.contactPhones(account.id) : ImApiRoutes.split(r.param("phones"));
        long now = System.currentTimeMillis();
        Set<Account> seen = new LinkedHashSet<Account>();
        JsonArray items = new JsonArray();
        for (String phone : phones) {
            Account user = accounts.byLogin(phone);
            if (user == null || user == account || !seen.add(user)) {
                continue;
            }
            JsonObject json = userJson(user, account.id);
            json.addProperty("isFriend", friends.isFriend(account.id, user.id));
            boolean asked = friends.pending(account.id, user.id, now) != null;
            boolean askedBy = friends.pending(user.id, account.id, now) != null;
            json.addProperty("friendRequestStatus", asked && askedBy ? "3" : asked ? "1" : askedBy ? "2" : "0");
            items.add(json);
        }
        return ImApiRoutes.array(items);
    }

    private Reply selectUser(Request r) throws ApiError {
        Account account = ImApiRoutes.user(accounts, r);
        return Reply.ok(userJson(other(r.required("appUserId")), account.id));
    }
}
