package com.jalbenia.im.appInternet;

import com.jalbenia.im.appInternet.interfaces.QBCancelable;

/**
 * QBRequestCanceler provide functionality to stop sending prepared request
 */
public class QBRequestCanceler implements QBCancelable{
    private QBCancelable query;

    public QBRequestCanceler(QBCancelable query) {
        this.query = query;
    }

    /**
     * Cancel request
     */
    @Override
    public void cancel(){
        // Only delegates; a null query passed to the constructor fails here, not at construction.
        query.cancel();
    }
}
