/*
 * Reacts to chat socket events on behalf of a CallService. It keeps the service's connecting flag
 * current, posts message 1 to the service handler two seconds after a connection failure, and
 * starts an AuthCheckThread after authentication succeeds.
 */
package com.jalbenia.im.videochat.webrtc;

import android.os.Message;

import com.jalbenia.im.dialog.listeners.SocketConnectionListener;

class CallSocketListener implements SocketConnectionListener {

    final CallService callService;


    CallSocketListener(CallService callService){
        this.callService = callService;
    }

    @Override
    public void onConnectSuccess() {

    }

    @Override
    public void onAuthSuccess() {
        // A successful authentication starts no thread unless the chat service also reports its
        // socket ready.
        if(!this.callService.chatService.isSocketReady()){
            return;
        }
        AuthCheckThread authCheckThread  =new AuthCheckThread(this);
        // 开启认证线程
        authCheckThread .start();
    }

    @Override
    public void singleSignOn() {

    }

    @Override
    public void onConnectFailure() {
        this.callService.connecting=false;

        Message message=this.callService.handler.obtainMessage();
        message.what=1;
        this.callService.handler.sendMessageDelayed(message,2000L);
    }

    @Override
    public void onConnecting() {
        this.callService.connecting=true;
    }
}
