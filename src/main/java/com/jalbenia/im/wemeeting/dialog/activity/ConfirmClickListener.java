/*
 * Handles the confirm tap of the member picker. It merges the users already in the meeting into
 * the adapter's selection. It then checks the total against a cap of 15 for video or 14 otherwise.
 * In range, it hands the result back through the activity; otherwise it re-enables the confirm
 * text and shows a toast.
 */
package com.jalbenia.im.wemeeting.dialog.activity;

import android.view.View;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.wemeeting.R;

import java.util.List;

@SuppressWarnings("unchecked")
class ConfirmClickListener implements View.OnClickListener {

	final SelectDialogMemberActivity activity;

	ConfirmClickListener(SelectDialogMemberActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {

		if (activity.usersAdapter != null) {
			List<QBUser> selectedUsers = activity.usersAdapter.getSelectedUsers();
			// 因为可能在会议中已经有成员，所以，要把会议中已有的成员加到选中的成员中
			if (activity.hasInMeetingIds != null && selectedUsers != null) {

				// 按会议中已有成员的id从数据库取出对应的QBUser
				List<QBUser> tempUser = activity.qbUsersDbManager.getUsersByIds(activity.hasInMeetingIds);
				// Drops from tempUser every user whose id is already selected, so no one is added
				// twice; i-- revisits the element that shifts into the removed slot. Example:
				// meeting ids [3,5] and selected [5] give tempUser [3] and a final selection
				// [5,3].
				for (QBUser user : selectedUsers) {
					for (int i = 0; i < tempUser.size(); i++)
						if (tempUser.get(i).getId().equals(user.getId())) {
							tempUser.remove(i);
							i--;
						}
				}
				selectedUsers.addAll(tempUser);

			}
			// The caps count the merged list, so existing meeting members use up places too.
			if (activity.isVideo) {
				if (selectedUsers.size() >= 1 && selectedUsers.size() <= 15) {
					activity.passResultToCallerActivity();
				} else if (selectedUsers.size() < 1) {
					// Re-enabling confirm lets the user fix the selection and tap again.
					activity.textConfirm.setEnabled(true);
					Toaster.shortToast(R.string.select_users_choose_users);
				} else if (selectedUsers.size() > 15) {
					activity.textConfirm.setEnabled(true);
					Toaster.shortToast("人数超过限制，最多可选择15人");
				}
			} else {
				if (selectedUsers.size() >= 1 && selectedUsers.size() <= 14) {
					activity.passResultToCallerActivity();
				} else if (selectedUsers.size() < 1) {
					activity.textConfirm.setEnabled(true);
					Toaster.shortToast(R.string.select_users_choose_users);
				} else if (selectedUsers.size() > 14) {
					activity.textConfirm.setEnabled(true);
					Toaster.shortToast("人数超过限制，最多可选择14人");
				}
			}
		}
	}
}
