/*
 * Contract for a cancellable operation that runs synchronously, asynchronously with an entity
 * callback, or as a file operation, and that offers a conversion through a PerformProcessor.
 */
package com.jalbenia.im.appInternet.server;

import com.jalbenia.im.appInternet.PerformProcessor;
import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.interfaces.QBCancelable;

public interface Performer extends QBCancelable{

    public Object convertTo(PerformProcessor performProcessor);

    public Object perform();

    public void performAsync(WMEntityCallback quickBloxEntityCallback);

    public void performFileAsync(final WMEntityCallback quickBloxEntityCallback);

    public boolean isCanceled();
}
