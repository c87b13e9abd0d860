/*
 * Callback taking only a dialog id, for presence events in that dialog.
 */
package com.jalbenia.im.dialog.listeners;

public interface QBChatDialogParticipantListener {

  void processPresence(String dialogId);
}
