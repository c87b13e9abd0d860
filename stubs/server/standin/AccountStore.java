// Part of the stand-in server for the app's backend (not the real backend): accounts, tokens, SMS codes.
package standin;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user accounts, the app-server tokens, the IM tokens and the SMS codes, shared by every group of endpoints.
 * All methods lock the store; a request handler may hold the lock (synchronized on the store) for its whole work.
 */
final class AccountStore {

    /** How long an SMS code can be checked after it was sent. */
    static final long SMS_CODE_LIFETIME = 5 * 60 * 1000L;
    /** How long a checked SMS code allows registration or a password reset. */
    static final long SMS_VERIFIED_LIFETIME = 10 * 60 * 1000L;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, String> appTokens = new HashMap<String, String>();
    private final Map<String, String> imTokens = new HashMap<String, String>();
    private final Map<String, SmsCode> smsCodes = new HashMap<String, SmsCode>();
    private final Map<String, String> inviters = new HashMap<String, String>();

    private static final class SmsCode {
        final String code;
        final long sentAt;
        long verifiedAt;

        SmsCode(String code, long sentAt) {
            this.code = code;
            this.sentAt = sentAt;
        }
    }

    /** Creates an account whose login and phone are the given login; null when the login is taken. */
    synchronized Account create(String login, String password, String fullName) {
        if (byLogin(login) != null) {
            return null;
        }
        String id;
        do {
            id = randomHex(12);
        } while (accounts.containsKey(id));
        Account account = new Account(id, login, password, fullName, System.currentTimeMillis());
        accounts.put(id, account);
        return account;
    }

    synchronized Account byId(String id) {
        return id == null ? null : accounts.get(id);
    }

    /** The account whose login or phone is the given one, or null. */
    synchronized Account byLogin(String login) {
        if (login == null) {
            return null;
        }
        for (Account account : accounts.values()) {
            if (login.equals(account.login) || login.equals(account.phone)) {
                return account;
            }
        }
        return null;
    }

    /** Whether the login or phone belongs to an account other than the given one. */
    synchronized boolean takenByOther(String login, Account account) {
        Account holder = byLogin(login);
        return holder != null && holder != account;
    }

    /** A new app-server token for the account (its other tokens stay valid). */
    synchronized String newAppToken(Account account) {
        return newToken(appTokens, account);
    }

    /** A new IM token for the account (its other tokens stay valid). */
    synchronized String newImToken(Account account) {
        return newToken(imTokens, account);
    }

    /** The account of an app-server token, or null. */
    synchronized Account forAppToken(String token) {
        return token == null ? null : byId(appTokens.get(token));
    }

    /** The account of an IM token, or null. */
    synchronized Account forImToken(String token) {
        return token == null ? null : byId(imTokens.get(token));
    }

    /** Makes a 6-digit code for the phone, prints it on the console (there is no SMS gateway) and keeps it. */
    synchronized String sendSms(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, new SmsCode(code, System.currentTimeMillis()));
        System.out.println("SMS to " + phone + ": " + code);
        return code;
    }

    /** The last code sent to the phone, or null. */
    synchronized String smsCode(String phone) {
        SmsCode sms = smsCodes.get(phone);
        return sms == null ? null : sms.code;
    }

    /** Whether the code is the last one sent to the phone, at most 5 minutes ago; if so it counts as verified. */
    synchronized boolean checkSms(String phone, String code) {
        SmsCode sms = smsCodes.get(phone);
        long now = System.currentTimeMillis();
        if (sms == null || code == null || !sms.code.equals(code) || now - sms.sentAt > SMS_CODE_LIFETIME) {
            return false;
        }
        sms.verifiedAt = now;
        return true;
    }

    /** Whether a code sent to the phone was verified in the last 10 minutes. */
    synchronized boolean smsVerified(String phone) {
        SmsCode sms = smsCodes.get(phone);
        return sms != null && sms.verifiedAt != 0
                && System.currentTimeMillis() - sms.verifiedAt <= SMS_VERIFIED_LIFETIME;
    }

    /** Records that the user invited the phone (its owner then registers "with an inviter"). */
    synchronized void invite(String phone, String inviterId) {
        inviters.put(phone, inviterId);
    }

    synchronized boolean hasInviter(String phone) {
        return inviters.containsKey(phone);
    }

    /** The id of the user who invited the phone, or null. */
    synchronized String inviterOf(String phone) {
        return phone == null ? null : inviters.get(phone);
    }

    private String newToken(Map<String, String> tokens, Account account) {
        String token;
        do {
            token = randomHex(16);
        } while (appTokens.containsKey(token) || imTokens.containsKey(token));
        tokens.put(token, account.id);
        return token;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(String.format("%02x", x & 0xff));
        }
        return hex.toString();
    }
}
