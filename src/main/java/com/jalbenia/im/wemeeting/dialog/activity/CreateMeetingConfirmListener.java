/*
 * When confirm is tapped, checks the number of picked users and starts dialog creation if that
 * number is in range.
 */
package com.jalbenia.im.wemeeting.dialog.activity;

import android.view.View;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.wemeeting.dialog.util.SelectedUsersHolder;

import java.util.List;

class CreateMeetingConfirmListener implements View.OnClickListener {

    final CreateMeetingActivity activity;

    CreateMeetingConfirmListener( CreateMeetingActivity createMeetingActivity) {
        activity = createMeetingActivity;
    }

    @Override
    public void onClick(View v) {
        // Disabled at once so repeated taps cannot start a second creation. It is re-enabled here
        // only when the count is rejected, and otherwise by onResume.
        activity.textConfirm.setEnabled(false);
        List<QBUser> users = SelectedUsersHolder.getInstance().getSelectedUsers();
        // Accepts 2 to 14 picked users inclusive, not counting the current user. A count of 1
        // shows the too-few toast and a count of 15 shows the too-many toast.
        if(users.size()>=2&&users.size()<=14) {
            activity.createDialog(users);
        }else{
            if(users.size()<2) {
                activity.textConfirm.setEnabled(true);
                Toaster.shortToast("请选择至少二位联系人");
            }else{
                activity.textConfirm.setEnabled(true);
                Toaster.shortToast("人数超过限制，最多可选择14人");
            }
        }
    }
}
