/*
 * Thin gateway for dialog requests to the server. Every method follows one pattern: build a
 * request object from the arguments, start it with performAsync and the caller's callback, and
 * return a QBRequestCanceler wrapping it. Results therefore arrive only through the callback.
 * syncDialogs and getDialogsById are static; the rest are reached through a lazily created,
 * synchronized singleton that holds no state of its own.
 */
package com.jalbenia.im.dialog;

import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.request.CancelDialogMuteRequest;
import com.jalbenia.im.dialog.request.CancelDialogTopRequest;
import com.jalbenia.im.dialog.request.CreateDialogRequest;
import com.jalbenia.im.dialog.request.GetDialogsByIdRequest;
import com.jalbenia.im.dialog.request.HideDialogRequest;
import com.jalbenia.im.dialog.request.LeaveDialogRequest;
import com.jalbenia.im.dialog.request.MarkDialogReadRequest;
import com.jalbenia.im.dialog.request.SetDialogMuteRequest;
import com.jalbenia.im.dialog.request.SetDialogTopRequest;
import com.jalbenia.im.dialog.request.SyncDialogsRequest;
import com.jalbenia.im.dialog.request.UpdateDialogRequest;

import com.jalbenia.im.appInternet.QBRequestCanceler;
import internet.callback.QBEntityCallback;
import internet.request.QBRequestGetBuilder;
import internet.request.QBRequestUpdateBuilder;

public class DialogRemoteService {
    private static DialogRemoteService instance;

    /**
     * Synchronized so that concurrent first callers share one instance.
     */
    public static synchronized DialogRemoteService getInstance() {
        if (instance == null) {
            instance = new DialogRemoteService();
        }

        return instance;
    }

    /**
     * 从服务器同步多个会话
     */
    public static QBRequestCanceler syncDialogs(QBEntityCallback callback) {
        // Takes no arguments; WeMeetingDialogManager.getSynsDialogList treats a successful result
        // as an ArrayList of dialog id strings.
        SyncDialogsRequest dialog = new SyncDialogsRequest();
        dialog.performAsync(callback);
        return new QBRequestCanceler(dialog);
    }

    /**
     * 从服务器获取某个会话
     */
    @Deprecated
    public static QBRequestCanceler getDialogsById(String ids, QBRequestGetBuilder customObjectRequestBuilder, QBEntityCallback callback) {
        GetDialogsByIdRequest Dialogs = new GetDialogsByIdRequest(ids);
        // The builder is attached before performAsync starts the request;
        // WeMeetingDialogManager.getDialogById passes one limited to 100 items.
        Dialogs.setRequestBuilder(customObjectRequestBuilder);
        Dialogs.performAsync(callback);
        return new QBRequestCanceler(Dialogs);
    }

    public QBRequestCanceler createDialog(QBChatDialog dialog, QBEntityCallback callback) {
        // Receives the dialog built by QbDialogUtils.createDialog in DialogOperations; success
        // goes through the CreateDialogCallback wrapper given there.
        CreateDialogRequest createDialogRequest = new CreateDialogRequest(dialog);
        createDialogRequest.performAsync(callback);
        return new QBRequestCanceler(createDialogRequest);
    }

    @Deprecated
    public QBRequestCanceler leaveDialog(QBChatDialog dialog, QBEntityCallback callback) {
        LeaveDialogRequest leaveDialogRequest = new LeaveDialogRequest(dialog);
        leaveDialogRequest.performAsync(callback);
        return new QBRequestCanceler(leaveDialogRequest);
    }

    @Deprecated
    public QBRequestCanceler updateDialog(
            QBChatDialog dialog,
            QBRequestUpdateBuilder requestBuilder,
            QBEntityCallback callback) {

        // DialogOperations.leaveGroup, updateDialogName and updateDialogUsers all route through
        // this deprecated method, each with its own builder contents and callback wrapper.
        UpdateDialogRequest updateDialogRequest = new UpdateDialogRequest(dialog, requestBuilder);
        updateDialogRequest.performAsync(callback);
        return new QBRequestCanceler(updateDialogRequest);
    }

    public QBRequestCanceler markDialogRead(QBChatDialog dialog, QBEntityCallback callback) {
        // Marks the dialog read on the server only; no local data changes here.
        // WeMeetingDialogManager.dialogMessageRead is the caller shown.
        MarkDialogReadRequest leaveDialogRequest = new MarkDialogReadRequest(dialog);
        leaveDialogRequest.performAsync(callback);
        return new QBRequestCanceler(leaveDialogRequest);
    }


    public QBRequestCanceler hideDialog(QBChatDialog dialog, QBEntityCallback callback) {
        // Server-side only, as with markDialogRead; the local store is not touched here.
        HideDialogRequest leaveDialogRequest = new HideDialogRequest(dialog);
        leaveDialogRequest.performAsync(callback);
        return new QBRequestCanceler(leaveDialogRequest);
    }

    public QBRequestCanceler setDialogTop(QBChatDialog dialog, QBEntityCallback callback) {
        // The top and mute methods form set/cancel pairs; WeMeetingDialogManager writes each
        // success into the local database as true or false.
        SetDialogTopRequest setDialogTopRequest = new SetDialogTopRequest(dialog);
        setDialogTopRequest.performAsync(callback);
        return new QBRequestCanceler(setDialogTopRequest);
    }

    public QBRequestCanceler cancelDialogTop(QBChatDialog dialog, QBEntityCallback callback) {
        CancelDialogTopRequest cancelDialogTopRequest = new CancelDialogTopRequest(dialog);
        cancelDialogTopRequest.performAsync(callback);
        return new QBRequestCanceler(cancelDialogTopRequest);
    }

    public QBRequestCanceler setDialogMute(QBChatDialog dialog, QBEntityCallback callback) {
        SetDialogMuteRequest setDialogMuteRequest = new SetDialogMuteRequest(dialog);
        setDialogMuteRequest.performAsync(callback);
        return new QBRequestCanceler(setDialogMuteRequest);
    }

    public QBRequestCanceler cancelDialogMute(QBChatDialog dialog, QBEntityCallback callback) {
        CancelDialogMuteRequest cancelDialogMuteRequest = new CancelDialogMuteRequest(dialog);
        cancelDialogMuteRequest.performAsync(callback);
        return new QBRequestCanceler(cancelDialogMuteRequest);
    }
}
