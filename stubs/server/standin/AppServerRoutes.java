// Part of the stand-in server for the app's backend (not the real backend): the app-server ("demo") endpoints.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app-server domain: sign-in (password, SMS, QR), registration, sessions, profiles, favourites, the
 * company directory (companies.json), the region list (regions.json) and the version check.
 * Every request runs under the AccountStore's lock, which also guards this class's own state.
 */
final class AppServerRoutes implements Routes {

    private static final String APK_PATH = "app/download/app.apk";

    private final AccountStore accounts;
    private final int latestVersionCode;
    private final JsonArray regions;
    private final JsonArray companies;
    /** User id -> the user's favourites, oldest first. */
    private final Map<String, List<Favourite>> favourites = new HashMap<String, List<Favourite>>();
    private long nextFavouriteId = 1;
    /** QR sign-in keys handed to devices that asked to be signed in by QR code. */
    private final Set<String> qrKeys = new HashSet<String>();
    private long nextQrKey = 1;
    /** QR sign-in key -> the id of the user who scanned it / who confirmed it. */
    private final Map<String, String> qrScannedBy = new HashMap<String, String>();
    private final Map<String, String> qrConfirmedBy = new HashMap<String, String>();
    /** User id -> the phone bound to the company directory (the account's phone when absent). */
    private final Map<String, String> directoryPhones = new HashMap<String, String>();

    /** A stored favourite, in the JSON form the app reads (all strings). */
    private static final class Favourite {
        String id;
        String userId;
        String senderId;
        String type;
        String data;
        List<String> keyWord;
        String keyId;
        String createdTime;
        String updatedTime;
    }

    AppServerRoutes(AccountStore accounts, int latestVersionCode) {
        this.accounts = accounts;
        this.latestVersionCode = latestVersionCode;
        this.regions = loadArray("regions.json");
        this.companies = loadArray("companies.json");
    }

    /** A new QR sign-in key, as a device that wants to be signed in shows it. */
    String newQrKey() {
        synchronized (accounts) {
            String key = "qr-login-" + nextQrKey++;
            qrKeys.add(key);
            return key;
        }
    }

    /** The id of the user who confirmed the QR sign-in key, or null. */
    String qrConfirmedBy(String key) {
        synchronized (accounts) {
            return qrConfirmedBy.get(key);
        }
    }

    @Override
    public Reply handle(Request r) throws ApiError {
        synchronized (accounts) {
            switch (r.method + " " + r.path) {
                case "POST app/auth/login":
                    return login(r);
                case "POST app/auth/loginSms":
                    return loginSms(r);
                case "GET app/auth/sendSms":
                    accounts.sendSms(r.required("mobile"));
                    return Reply.ok(null);
                case "GET app/auth/verifySms":
                    checkSms(r);
                    return Reply.ok(null);
                case "POST app/auth/smsPassword":
                    return smsPassword(r);
                case "POST user/register":
                    return register(r);
                case "POST session/renew":
                    return renewSession(r);
                case "GET paas/getPaasToken":
                    return paasToken(r);
                case "GET app/auth/qrKey":
                    JsonObject qrKey = new JsonObject();
                    qrKey.addProperty("loginKey", newQrKey());
                    return Reply.ok(qrKey);
                case "POST app/auth/scanByQRCode":
                    if (!qrKeys.contains(r.required("QRCode"))) {
                        throw new ApiError(404, 404, "unknown QR code");
                    }
                    qrScannedBy.put(r.required("QRCode"), user(r).id);
                    return Reply.ok(null);
                case "POST app/auth/loginByQRCode":
                    return confirmQrCode(r);
                case "POST app/update/checkNewVersion":
                    return checkNewVersion(r);
                case "GET " + APK_PATH:
                    return latestVersionCode > 0 ? apk() : null;
                case "POST user/favorite/saveUserFavorites":
                    return saveFavourite(r);
                case "GET user/favorite/findAllUserFavorites":
                    return findFavourites(r);
                case "DELETE user/favorite/removeUserFavorites":
                    return removeFavourites(r);
                case "GET queryAddress/bindInfo":
                    return bindInfo(r);
                case "GET queryAddress/companyInfo":
                    return companyInfo(r);
                case "GET queryAddress/isBind":
                    return isBind(r);
                case "GET app/region/list":
                    return Reply.ok(regions);
                default:
                    break;
            }
            if (r.path.startsWith("user/") && r.path.indexOf('/', 5) < 0) {
                if (r.method.equals("GET")) {
                    return getUser(r);
                }
                if (r.method.equals("PUT")) {
                    return changeUser(r);
                }
            }
            return null;
        }
    }

    /** The account of the request's app-server token; 401 / 10004 when it has none the server knows. */
    private Account user(Request r) throws ApiError {
        Account account = accounts.forAppToken(r.token());
        if (account == null) {
            throw ApiError.unknownToken();
        }
        return account;
    }

    private void checkSms(Request r) throws ApiError {
        if (!accounts.checkSms(r.required("mobile"), r.param("code"))) {
            throw new ApiError(400, 1002, "wrong or expired SMS code");
        }
    }

    private Reply login(Request r) throws ApiError {
        Account account = accounts.byLogin(r.param("login"));
        if (account == null || !account.password.equals(r.param("password"))) {
            throw new ApiError(400, 1001, "wrong login or password");
        }
        return signedIn(account);
    }

    private Reply loginSms(Request r) throws ApiError {
        checkSms(r);
        Account account = accounts.byLogin(r.param("mobile"));
        if (account == null) {
            throw new ApiError(400, 2001, "not registered");
        }
        return signedIn(account);
    }

    private Reply signedIn(Account account) {
        JsonObject data = new JsonObject();
        data.add("userInfo", account.toJson());
        data.addProperty("token", accounts.newAppToken(account));
        data.addProperty("paasToken", accounts.newImToken(account));
        return Reply.ok(data);
    }

    private Reply smsPassword(Request r) throws ApiError {
        String login = r.required("login");
        String password = r.required("password");
        if (!accounts.smsVerified(login)) {
            throw new ApiError(400, 1003, "no verified SMS code for this phone");
        }
        Account account = accounts.byLogin(login);
        if (account == null) {
            throw new ApiError(400, 2001, "not registered");
        }
        account.password = password;
        account.updatedAt = System.currentTimeMillis();
        return Reply.ok(null);
    }

    private Reply register(Request r) throws ApiError {
        String login = r.required("login");
        String password = r.required("password");
        if (accounts.byLogin(login) != null) {
            throw new ApiError(400, 1004, "login taken");
        }
        if (!accounts.smsVerified(login)) {
            throw new ApiError(400, 1003, "no verified SMS code for this phone");
        }
        Account account = accounts.create(login, password, r.param("fullName"));
        JsonObject data = new JsonObject();
        data.add("userInfo", account.toJson());
        data.addProperty("token", accounts.newAppToken(account));
        data.addProperty("paaStoken", accounts.newImToken(account));
        data.addProperty("hasInviter", accounts.hasInviter(login));
        return Reply.ok(data);
    }

    private Reply renewSession(Request r) throws ApiError {
        Account account = user(r);
        JsonObject data = new JsonObject();
        data.addProperty("token", "1".equals(r.param("reuse_token")) ? r.token() : accounts.newAppToken(account));
        return Reply.ok(data);
    }

    private Reply paasToken(Request r) throws ApiError {
        JsonObject data = new JsonObject();
        data.addProperty("paasToken", accounts.newImToken(user(r)));
        return Reply.ok(data);
    }

    private Reply confirmQrCode(Request r) throws ApiError {
        Account account = user(r);
        String key = r.required("QRCode");
        qrConfirmedBy.put(key, account.id);
        System.out.println("QR sign-in " + key + " confirmed by " + account.id);
        return Reply.ok(null);
    }

    private Reply checkNewVersion(Request r) throws ApiError {
        int versionCode = r.intParam("versionCode", -1);
        if (versionCode < 0) {
            throw ApiError.badParameter("versionCode");
        }
        JsonObject data = new JsonObject();
        data.addProperty("update", latestVersionCode > versionCode);
        data.addProperty("constraint", false);
        data.addProperty("versionCode", latestVersionCode);
        if (latestVersionCode > 0) {
            data.addProperty("newVersion", versionName(latestVersionCode));
            data.addProperty("apkFileUrl", r.baseUrl + "/" + APK_PATH);
        }
        return Reply.ok(data);
    }

    /** The name of a version code read as major * 10000 + minor * 100 + patch, e.g. 10203 -> "1.2.3". */
    private static String versionName(int code) {
        return (code / 10000) + "." + (code / 100 % 100) + "." + (code % 100);
    }

    private Reply apk() {
        // Unlike the real backend, whose download gives an installable Android package, this
        // stub's body is only one line of UTF-8 text naming the version, sent under the package
        // content type, so a device that downloads it gets a file it cannot install.
        String text = "stand-in apk, version " + versionName(latestVersionCode) + " (" + latestVersionCode + ")\n";
        return Reply.bytes("application/vnd.android.package-archive", text.getBytes(StandardCharsets.UTF_8));
    }

    private Reply getUser(Request r) throws ApiError {
        user(r);
        Account account = accounts.byId(r.path.substring(5));
        if (account == null) {
            throw new ApiError(404, 404, "no such user");
        }
        return userReply(account);
    }

    private Reply changeUser(Request r) throws ApiError {
        Account account = user(r);
        if (!account.id.equals(r.path.substring(5))) {
            throw new ApiError(403, 1005, "only the own profile can be changed");
        }
        String password = r.param("password");
        if (password != null && !password.equals(account.password)
                && !account.password.equals(r.param("oldPassword"))) {
            throw new ApiError(400, 1006, "wrong old password");
        }
        String phone = r.param("phone") != null ? r.param("phone") : r.param("login");
        String login = r.param("login") != null ? r.param("login") : r.param("phone");
        if (phone != null && (accounts.takenByOther(phone, account) || accounts.takenByOther(login, account))) {
            throw new ApiError(400, 1004, "login taken");
        }
        if (password != null) {
            account.password = password;
        }
        if (phone != null) {
            account.phone = phone;
            account.login = login;
        }
        if (r.param("fullName") != null) {
            account.fullName = r.param("fullName");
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
        account.updatedAt = System.currentTimeMillis();
        return userReply(account);
    }

    private static Reply userReply(Account account) {
        JsonObject body = Reply.success();
        body.add("user", account.toJson());
        return Reply.json(200, body);
    }

    private Reply saveFavourite(Request r) throws ApiError {
        Account account = user(r);
        Favourite favourite = new Favourite();
        favourite.id = String.valueOf(nextFavouriteId++);
        favourite.userId = account.id;
        favourite.senderId = r.param("senderId");
        favourite.type = String.valueOf(r.intParam("type", 0));
        favourite.data = r.required("data");
        favourite.keyWord = new ArrayList<String>(r.params("keyWord[]"));
        favourite.keyId = r.param("keyId");
        favourite.createdTime = String.valueOf(System.currentTimeMillis());
        favourite.updatedTime = favourite.createdTime;
        List<Favourite> list = favourites.get(account.id);
        if (list == null) {
            list = new ArrayList<Favourite>();
            favourites.put(account.id, list);
        }
        list.add(favourite);
        return Reply.ok(favourite);
    }

    private Reply findFavourites(Request r) throws ApiError {
        Account account = user(r);
        int page = r.intParam("page", 1);
        int size = r.intParam("size", 50);
        if (page < 1) {
            throw ApiError.badParameter("page");
        }
        if (size < 1) {
            throw ApiError.badParameter("size");
        }
        List<Favourite> list = favourites.get(account.id);
        List<Favourite> result = new ArrayList<Favourite>();
        if (list != null) {
            long start = (long) (page - 1) * size;
            for (long i = start; i < list.size() && i < start + size; i++) {
                result.add(list.get(list.size() - 1 - (int) i));
            }
        }
        return Reply.ok(result);
    }

    /** Removes the given ids (ids already gone are no error); the reply has no body, as it carries no favourite. */
    private Reply removeFavourites(Request r) throws ApiError {
        Account account = user(r);
        Set<String> ids = new HashSet<String>(Arrays.asList(r.required("id").split(",")));
        List<Favourite> list = favourites.get(account.id);
        if (list != null) {
            for (Iterator<Favourite> it = list.iterator(); it.hasNext(); ) {
                if (ids.contains(it.next().id)) {
                    it.remove();
                }
            }
        }
        return Reply.bytes("application/json; charset=utf-8", new byte[0]);
    }

    private Reply bindInfo(Request r) throws ApiError {
        user(r);
        directoryPhones.put(r.required("userId"), r.required("phone"));
        return Reply.ok(null);
    }

    private Reply companyInfo(Request r) throws ApiError {
        user(r);
        return Reply.ok(memberships(directoryPhone(r.required("userId"))));
    }

    private Reply isBind(Request r) throws ApiError {
        Account caller = user(r);
        Set<String> callerCompanies = new HashSet<String>();
        for (JsonObject membership : memberships(directoryPhone(caller.id))) {
            callerCompanies.add(membership.getAsJsonObject("company").get("cid").getAsString());
        }
        for (JsonObject membership : memberships(directoryPhone(r.required("userId")))) {
            if (callerCompanies.contains(membership.getAsJsonObject("company").get("cid").getAsString())) {
                return Reply.ok(membership);
            }
        }
        return Reply.ok(null);
    }

    /** The phone under which the user is looked up in companies.json, or null. */
    private String directoryPhone(String userId) {
        String phone = directoryPhones.get(userId);
        if (phone != null) {
            return phone;
        }
        Account account = accounts.byId(userId);
        return account == null ? null : account.phone;
    }

    /** The company memberships {eid, company:{cid, company_name}, dept:{did, name}} of the phone. */
    private List<JsonObject> memberships(String phone) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        if (phone == null) {
            return result;
        }
        for (JsonElement c : companies) {
            JsonObject company = c.getAsJsonObject();
            for (JsonElement d : company.getAsJsonArray("depts")) {
                JsonObject dept = d.getAsJsonObject();
                for (JsonElement m : dept.getAsJsonArray("members")) {
                    JsonObject member = m.getAsJsonObject();
                    if (!phone.equals(member.get("phone").getAsString())) {
                        continue;
                    }
                    JsonObject companyJson = new JsonObject();
                    companyJson.add("cid", company.get("cid"));
                    companyJson.add("company_name", company.get("company_name"));
                    JsonObject deptJson = new JsonObject();
                    deptJson.add("did", dept.get("did"));
                    deptJson.add("name", dept.get("name"));
                    JsonObject membership = new JsonObject();
                    membership.add("eid", member.get("eid"));
                    membership.add("company", companyJson);
                    membership.add("dept", deptJson);
                    result.add(membership);
                }
            }
        }
        return result;
    }

    private static JsonArray loadArray(String name) {
        InputStream in = StandInServer.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalStateException(name + " is missing beside the stand-in server's classes");
        }
        try {
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            try {
                return JsonParser.parseReader(reader).getAsJsonArray();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + name, e);
        }
    }
}
