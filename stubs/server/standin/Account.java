// Part of the stand-in server for the app's backend (not the real backend): one user account.
package standin;

import com.google.gson.JsonObject;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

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
        put(user, "full_name_pinyin", pinyin(fullName));
        put(user, "avatar", avatar);
        put(user, "gender", gender);
        put(user, "region", region);
        put(user, "about", about);
        put(user, "email", email);
        user.addProperty("created_at", createdAt);
        user.addProperty("updated_at", updatedAt);
        return user;
    }

    /** The name in lower-case toneless pinyin (other characters as they are), by which the app sorts its lists. */
    static String pinyin(String name) {
        if (name == null) {
            return null;
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder pinyin = new StringBuilder();
        for (char c : name.toCharArray()) {
            String[] readings = null;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                throw new IllegalStateException(e);
            }
            pinyin.append(readings != null && readings.length > 0 ? readings[0] : String.valueOf(c));
        }
        return pinyin.toString();
    }

    private static void put(JsonObject user, String key, String value) {
        if (value != null) {
            user.addProperty(key, value);
        }
    }
}
