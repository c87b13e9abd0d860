package com.jalbenia.im;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

/**
 * Records what a query delivers; await() runs the main looper until it has.
 */
public class TestCallback<T> implements WMEntityCallback<T>, QBEntityCallback<T> {

    public T result;
    public Exception error;
    public int code;
    public boolean done;

    @Override
    public void onSuccess(T result, Bundle params) {
        this.result = result;
        done = true;
    }

    @Override
    public void onError(WMResponseException e, Bundle params) {
        error = e;
        code = e.getErrorCode();
        done = true;
    }

    @Override
    public void onError(QBResponseException e, Bundle params) {
        error = e;
        code = e.getErrorCode();
        done = true;
    }

    /** Runs the main looper for up to five seconds, until an answer came. */
    public TestCallback<T> await() throws InterruptedException {
        for (int i = 0; i < 500 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer", done);
        return this;
    }

    /** Starts a query with a fresh callback. */
    public interface Call<T> {
        void start(TestCallback<T> callback);
    }

    /** Runs the query and returns its result, failing on an error. */
    public static <T> T ok(Call<T> call) throws InterruptedException {
        TestCallback<T> callback = new TestCallback<T>();
        call.start(callback);
        return callback.ok();
    }

    /** Runs the query and returns the callback once it has answered. */
    public static <T> TestCallback<T> run(Call<T> call) throws InterruptedException {
        TestCallback<T> callback = new TestCallback<T>();
        call.start(callback);
        return callback.await();
    }

    /** Fails with the error unless the call succeeded. */
    public T ok() throws InterruptedException {
        await();
        if (error != null) {
            throw new AssertionError("failed: " + error);
        }
        return result;
    }
}
