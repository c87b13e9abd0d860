/*
 * Screen where the user reviews the people picked for a new meeting, adds more, and confirms to
 * create the meeting's dialog. The picked users live in the shared SelectedUsersHolder. The add
 * button opens a picker that changes the holder, the grid is rebuilt from it on return, and
 * cancel, back and a full swipe-back clear it. Confirming passes the picked users through
 * createDialog to WeMeetingDialogManager, whose callback stores the new dialog in qbDialog and
 * starts the call. Listener and callback classes in the same package reach back into the
 * package-private fields and methods.
 */
package com.jalbenia.im.wemeeting.dialog.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.WMClient;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.dialog.adapter.GridEditUsersAdapter;
import com.jalbenia.im.wemeeting.dialog.util.SelectedUsersHolder;
import com.jalbenia.im.wemeeting.services.CallingService;
import com.jalbenia.im.wemeeting.ui.activity.PermissionsActivity;
import com.jalbenia.im.wemeeting.utils.CollectionsUtils;
import com.jalbenia.im.wemeeting.utils.Consts;
import com.jalbenia.im.core.utils.PermissionsChecker;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.List;

public class CreateMeetingActivity extends SwipeBackBaseActivity {

    /**
     * Request code that onActivityResult matches in order to rebuild the grid after the picker
     * returns.
     */
    static final int REQUEST_SELECT_PEOPLE = 174;
    static final String TAG = CreateMeetingActivity.class.getSimpleName();
    public static final String ACTION_CREATE_DIALOG = "action_create_dialog";
    private GridView gridView;
    TextView textConfirm;
    QBChatDialog qbDialog;
    PermissionsChecker checker;
    /**
     * Static handle to the most recently created instance, set in onCreate and cleared in
     * onDestroy.
     */
    public static CreateMeetingActivity createMeetingActivity;


    public static void start(Context context) {
        Intent intent = new Intent(context, CreateMeetingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enabled on each return to the foreground, because confirm disables the button and
        // re-enables it only when the selection count is rejected.
        textConfirm.setEnabled(true);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
        // A fractionAnchor of 1.0 is taken as the swipe having dismissed the screen, so the
        // selection is dropped, as on cancel or back.
        if (fractionAnchor == 1.0f) {
            SelectedUsersHolder.getInstance().clear();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_meeting);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        createMeetingActivity = this;
        checker = new PermissionsChecker(getApplicationContext());
        initView();
    }

    @Override
    protected void onDestroy() {
        // Clears the static only if it still points at this instance. Destroying an old instance
        // after a newer one was created therefore leaves the newer reference in place.
        if (createMeetingActivity == this) {
            createMeetingActivity = null;
        }
        super.onDestroy();
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the selection so the next meeting starts with no one picked.
        SelectedUsersHolder.getInstance().clear();
        this.finish();
    }

    private void initView() {
        initTitle("成员列表", false);
        setLeftCancel(new CreateMeetingCancelListener(this));
        gridView = (GridView) _findViewById(R.id.grid_opponents);
        List<QBUser> qbUsers = new ArrayList<>();
        // The current user is shown first in the grid, ahead of the picked users, but is not part
        // of the holder's list that confirm validates and sends.
        qbUsers.add(IMManager.getCurrentUser());
        List<QBUser> users =  SelectedUsersHolder.getInstance().getSelectedUsers();
        qbUsers.addAll(users);
        GridEditUsersAdapter adapter = new GridEditUsersAdapter(CreateMeetingActivity.this, qbUsers);
        adapter.setOnAddClickListener(new CreateMeetingAddListener(this));
        gridView.setAdapter(adapter);
        textConfirm = (TextView) _findViewById(R.id.text_confirm);
        textConfirm.setEnabled(true);
        textConfirm.setOnClickListener(new CreateMeetingConfirmListener(this));
    }


    /**
     * Only users whose id does not start with "phone:" are put into the new dialog; the rest are
     * dropped here.
     */
    final void createDialog(List<QBUser> qbUsers) {
        List<QBUser> selectedUsers = new ArrayList<>();
        for (QBUser user: qbUsers) {
            if(!user.getId().startsWith("phone:")) {
                selectedUsers.add(user);
            }
        }
        WeMeetingDialogManager.getInstance().createDialogWithSelectedUsers(selectedUsers, new CreateMeetingDialogCallback(CreateMeetingActivity.this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker changed SelectedUsersHolder; the grid is rebuilt from it.
        if (requestCode == REQUEST_SELECT_PEOPLE) {
            initView();
        }
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean b) {

    }

    /**
     * Opens the permissions screen for Consts.PERMISSIONS, passing checkOnlyAudio through.
     */
    final void startPermissionsActivity(boolean checkOnlyAudio) {
        PermissionsActivity.startActivity(this, checkOnlyAudio, Consts.PERMISSIONS);
    }

    /**
     * When the client is not logged in, returns false after a toast and a re-login attempt, and
     * the caller then skips starting the call.
     */
    final boolean isLoggedInChat() {
        if (!WMClient.getInstance().isLoggedIn()) {
            Toaster.shortToast(R.string.dlg_signal_error);
            tryReLoginToChat();
            return false;
        }
        return true;
    }


    private void tryReLoginToChat() {
        // Re-login is tried only when a user was saved in shared preferences, by starting the call
        // service with that user.
        if (sharedPrefsHelper.hasQbUser()) {
            QBUser qbUser = sharedPrefsHelper.getQbUser();
            WeMeetingRTCManager.getInstance().startCallService(qbUser);
        }
    }
    /**
     * With null selectedUsers, the opponents are all occupants of qbDialog, which must already be
     * set; otherwise they are the ids of the given users.
     */
    private void startCall(boolean isVideoCall,ArrayList<QBUser> selectedUsers) {
        ArrayList<String> opponentsIds = new ArrayList<>();
        if(selectedUsers == null){
            opponentsIds.addAll(qbDialog.getOccupants());
        }else {
            opponentsIds.addAll(CollectionsUtils.getIdsSelectedOpponents(selectedUsers));
        }
        // The current user's id is removed so the caller is not among the people being called.
        opponentsIds.remove(IMManager.getCurrentUser().getId());
        WeMeetingRTCManager.getInstance().startCall(opponentsIds,isVideoCall,qbDialog);
        CallingService.start(this, false, isVideoCall,null,false);
    }
}
