/*
 * Screen showing the app version and contact details, closed by swiping from the left edge.
 * initViews fills the version and email labels and makes the activity the click listener for three
 * rows. onClick sends each row to its target: an email app chooser, the service agreement page, or
 * the app's page in an app market.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.core.utils.VersionUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.liuguangqiang.swipeback.SwipeBackLayout;

public class AboutUsActivity extends SwipeBackBaseActivity implements View.OnClickListener {
    private View contactUS, serviceAgreement, praise;
    private TextView tvVersionCode, tvEmail;
    /**
     * Starts the screen with a plain intent that carries no extras.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AboutUsActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        initViews();
    }

    private void initViews() {
        initTitle("关于我们", true);
        tvVersionCode = (TextView) findViewById(R.id.tv_versionCode);
        contactUS = _findViewById(R.id.contact_us);
        serviceAgreement = _findViewById(R.id.service_agreement);
        praise = _findViewById(R.id.give_us_praise);
        tvEmail = _findViewById(R.id.email);
        // The version text comes from VersionUtils and uses the application context rather than
        // this activity.
        tvVersionCode.setText(VersionUtils.getVersion(App.context));
        tvEmail.setText("support@company.example");
        contactUS.setOnClickListener(this);
        serviceAgreement.setOnClickListener(this);
        praise.setOnClickListener(this);
    }

    @Override
    public void onSessionCreated(boolean success) {

    }

    @Override
    public void onClick(View v) {
        // Rows are told apart by their view id; a click from any other id does nothing.
        switch (v.getId()) {
            case R.id.contact_us:
                // The mailto URI sets the recipient, and the same address is also passed as CC
                // below.
                Uri uri = Uri.parse("mailto:support@company.example");
                String[] email = {"support@company.example"};
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri); // 只有发送邮件才能匹配到
                intent.putExtra(Intent.EXTRA_CC, email); // 抄送人
                // The send intent is wrapped in a chooser titled with a prompt to pick a mail app.
                startActivity(Intent.createChooser(intent, "请选择邮件类应用"));
                break;
            case R.id.service_agreement:
                UserAgreementAvtivity.start(this, "https://www.company.example/about/alicense");
                break;
            case R.id.give_us_praise:
                // If no app handles the market scheme, startActivity throws; the catch shows a
                // toast saying no app market is installed and prints the stack trace.
                try {
                    String packageName = "com.jalbenia.im.wemeeting";
                    Intent i = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName));
                    startActivity(i);
                } catch (Exception e) {
                    Toaster.shortToast("您的手机没有安装应用市场");
                    ThrowableExtension.printStackTrace(e);
                }
                break;
        }
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }
}
