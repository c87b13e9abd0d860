package com.jalbenia.im.wemeeting;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.jalbenia.im.core.CoreApp;
import com.jalbenia.im.core.WMClient;
import com.jalbenia.im.core.utils.VersionUtils;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.location.service.LocationService;
import com.jalbenia.im.wemeeting.utils.lockPattern.LockPatternUtils;
import com.jalbenia.im.wemeeting.utils.PreferenceUtil;

/**
 * The application: starts the SDK client and points it at the servers of the environment chosen
 * in SwitchApiActivity ("pref_api_type" 0 production, 1 pre-release, 2 test, 3 original).
 */
public class App extends CoreApp {

    public static Context context;
    private static App instance;
    /** 0 until the company contacts page has reloaded itself once after filling its storage. */
    public static int reloadCount = 0;
    /** The app-wide location client wrapper the map screens share. */
    public LocationService locationService;
    private MainActivity mainActivity;
    private LockPatternUtils lockPatternUtils;
    /** One set of layout params shared by the floating call windows. */
    private final WindowManager.LayoutParams mywmParams = new WindowManager.LayoutParams();
    /** The phone's call state (TelephonyManager.CALL_STATE_*) as last reported by the call receiver. */
    private int telephoneState = TelephonyManager.CALL_STATE_IDLE;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        WMClient.getInstance().init(this, VersionUtils.getVersion(this));
        switch (PreferenceUtil.getInt("pref_api_type", 0)) {
            case 1:
                setPreApi();
                break;
            case 2:
                setTestApi();
                break;
            case 3:
                setOldApi();
                break;
            default:
                setApi();
                break;
        }
        WMClient.getInstance().initPush(this);
        WMClient.getInstance().initBugly(this);
        lockPatternUtils = new LockPatternUtils(this);
        locationService = new LocationService(getApplicationContext());
    }

    public static App getInstance() {
        return instance;
    }

    /** The home screen while it exists (set by MainActivity on create, cleared on destroy), else null. */
    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public LockPatternUtils getLockPatternUtils() {
        return lockPatternUtils;
    }

    public WindowManager.LayoutParams getMywmParams() {
        return mywmParams;
    }

    public void setTelephoneState(int telephoneState) {
        this.telephoneState = telephoneState;
    }

    public static void setApi() {
        setServers(R.string.api_domain, R.string.demo_domain, R.string.chat_domain);
    }

    public static void setPreApi() {
        setServers(R.string.pre_api_domain, R.string.pre_demo_domain, R.string.pre_chat_domain);
    }

    public static void setTestApi() {
        setServers(R.string.test_api_domain, R.string.test_demo_domain, R.string.test_chat_domain);
    }

    public static void setOldApi() {
        setServers(R.string.old_api_domain, R.string.old_demo_domain, R.string.old_chat_domain);
    }

    private static void setServers(int apiDomain, int demoDomain, int chatDomain) {
        WMClient.getInstance().setAccountInfo(context, context.getString(R.string.application_id),
                context.getString(R.string.auth_key), context.getString(R.string.auth_secret),
                context.getString(R.string.account_key));
        WMClient.getInstance().setServiceInfo(context.getString(apiDomain), context.getString(demoDomain),
                context.getString(chatDomain));
    }
}
