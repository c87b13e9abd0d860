/*
 * Callbacks for socket connection stages: connecting, success, failure, authentication success and
 * single sign-on.
 */
package com.jalbenia.im.dialog.listeners;

public interface SocketConnectionListener {

  void onConnectSuccess();

  void onConnectFailure();

  void singleSignOn();

  void onConnecting();

  void onAuthSuccess();
}
