// Stand-in for the desugar runtime that the Android build tools bundle with an app (no registry
// serves it): only the member the app calls, doing what it does on a current runtime.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
