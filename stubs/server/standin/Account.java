// Part of the stand-in server for the app's backend (not the real backend): one user account.
package standin;

import com.google.gson.JsonObject;

/**
 * A user: the sign-in data and the profile. Read and changed under the AccountStore's lock.
 */
final class Account {

    final String id;
    final long createdAt;
    String login;
    String phone;
    String password;
    String fullName;
    String avatar;
    String gender;
    String region;
    String about;
    String email;
    long updatedAt;

    Account(String id, String login, String password, String fullName, long now) {
        this.id = id;
        this.login = login;
        this.phone = login;
        this.password = password;
        this.fullName = fullName;
        this.createdAt = now;
        this.updatedAt = now;
    }

    /** The user as the app reads it (a QBUser), without the password; absent fields are left out. */
    JsonObject toJson() {
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        put(user, "login", login);
        put(user, "phone", phone);
        put(user, "full_name", fullName);
        put(user, "avatar", avatar);
        put(user, "gender", gender);
        put(user, "region", region);
        put(user, "about", about);
        put(user, "email", email);
        user.addProperty("created_at", createdAt);
        user.addProperty("updated_at", updatedAt);
        return user;
    }

    private static void put(JsonObject user, String key, String value) {
        if (value != null) {
            user.addProperty(key, value);
        }
    }
}
