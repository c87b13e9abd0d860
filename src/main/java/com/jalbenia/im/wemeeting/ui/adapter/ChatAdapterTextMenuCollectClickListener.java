/*
 * Saves the long-pressed chat message to the current user's favorites. On a tap it builds a list
 * of search keys, and what goes into that list depends on the message type. If the list is not
 * empty it calls WMUser.saveUserFavorites with a ChatAdapterTextMenuCollectCallback; if it is
 * empty it shows a failure toast instead. Either way the adapter's popup closes at the end of the
 * same tap, before any server answer arrives. It reads the message, adapter and position held by
 * the enclosing long-click listener.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.text.TextUtils;
import android.view.View;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.server.user.model.WMUserFavoritesData;

import java.util.ArrayList;
import java.util.List;

/**
 * Collect action. It builds search keys from the message type and saves the message to the current
 * user's favorites.
 */
class ChatAdapterTextMenuCollectClickListener implements View.OnClickListener {
	/**
	 * The long-click listener that opened the menu. It supplies the message, the adapter and its
	 * context, and the callback reaches that context back through this field.
	 */
	final ChatAdapterTextLongClickListener outer;

	ChatAdapterTextMenuCollectClickListener(ChatAdapterTextLongClickListener outer) {
		this.outer = outer;
	}

	/**
	 * Each name check looks the sender up again with getUserById1, and so does each add. One tap
	 * can therefore do up to four lookups for the names alone, and the added value comes from its
	 * own lookup, not from the one that was checked.
	 */
	public void onClick(View v) {
		WMUserFavoritesData data = new WMUserFavoritesData();
		data.setMessage(outer.chatMessage);
		List<String> searchKey =  new ArrayList<>();
		// For most types the sender's stored record is checked for a non-empty full name or
		// nickname. The key added is the sender's matching name.
		switch (outer.chatMessage.getType()){
			// Example for type 1: full name "Ann", empty nickname and body "hi" give the keys
			// ["Ann", "hi"].
			case 1:
				if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getFullName())){
					searchKey.add(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getFullName());
				}
				if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getNickName())){
					searchKey.add(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getNickName());
				}
				// Type 1 adds the body unchecked; types 4 and 9 add it only when non-empty.
				searchKey.add(outer.chatMessage.getBody());
				break;
			// Types 2, 3, 5 and 8 use only the sender's names and never the body. A sender with
			// neither name therefore leaves the list empty, and the save is skipped.
			case 2:

				if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getFullName())){
					searchKey.add(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getFullName());
				}
				if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getNickName())){
					searchKey.add(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getNickName());
				}
				break;
			case 3:
				if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getFullName())){
					searchKey.add(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getFullName());
				}
				if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getNickName())){
					searchKey.add(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getNickName());
				}
				break;

			// Type 4 matches type 1, except that an empty body is left out.
			case 4:
				if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getFullName())){
					searchKey.add(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getFullName());
				}
				if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getNickName())){
					searchKey.add(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getNickName());
				}
				if (!TextUtils.isEmpty(outer.chatMessage.getBody())) {
					searchKey.add(outer.chatMessage.getBody());
				}
				break;

			case 5:
				if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getFullName())){
					searchKey.add(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getFullName());
				}
				if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getNickName())){
					searchKey.add(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getNickName());
				}
				break;
			//定位
			case 9:
				if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getFullName())){
					searchKey.add(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getFullName());
				}
				if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getNickName())){
					searchKey.add(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getNickName());
				}
				if (!TextUtils.isEmpty(outer.chatMessage.getBody())) {
					searchKey.add(outer.chatMessage.getBody());
				}
				// The address detail is added only when extra data exists.
				if (outer.chatMessage.getExtra() != null && !TextUtils.isEmpty(outer.chatMessage.getExtra().getAddressDetail())) {
					searchKey.add(outer.chatMessage.getExtra().getAddressDetail());
				}
				break;
			// Type 10 uses the article title and description in place of the body.
			case 10:
				if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getFullName())){
					searchKey.add(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getFullName());
				}
				if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getNickName())){
					searchKey.add(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getNickName());
				}
				// Type 10 dereferences getExtra directly, so type 10 messages must carry extra
				// data.
				if (!TextUtils.isEmpty(outer.chatMessage.getExtra().getArticleTitle())) {
					searchKey.add(outer.chatMessage.getExtra().getArticleTitle());
				}
				if (!TextUtils.isEmpty(outer.chatMessage.getExtra().getArticleDescription())) {
					searchKey.add(outer.chatMessage.getExtra().getArticleDescription());
				}
				break;
			case 8:
				if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getFullName())){
					searchKey.add(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getFullName());
				}
				if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getNickName())){
					searchKey.add(QbUsersDbManager.getInstance(outer.adapter.context).getUserById1(outer.chatMessage.getSenderId()).getNickName());
				}
				break;
			// Type 7 collects no keys, so this toast is followed by the failure toast below.
			// Unlisted types behave the same way.
			case 7:
				Toaster.shortToast("名片收藏无法展示");
				break;
		}


		// The save runs only with at least one key. Its key is "message" plus the message id; for
		// example, id "abc" gives "messageabc".
		if (searchKey != null && searchKey.size() > 0) {
			// The callback is given this listener so that, on success, it can reach the adapter's
			// context through outer.outer and store the returned record in the local database.
			WMUser.saveUserFavorites(IMManager.getCurrentUser().getId(),
					outer.chatMessage, outer.chatMessage.getType(), searchKey, "message" + outer.chatMessage.getId(), new ChatAdapterTextMenuCollectCallback(this));


		} else {
			// Reached for type 7, for any unlisted type, and for a listed type whose names, body
			// and extra text gave no key.
			Toaster.shortToast("收藏失败！");
		}
		// The popup closes before the save answers; results arrive only as toasts.
		outer.adapter.popupWindow.dismiss();
	}
}
