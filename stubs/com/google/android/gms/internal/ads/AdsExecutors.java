// Stand-in for the background executors of the Google Mobile Ads SDK
// (com.google.android.gms.internal.ads), which no registry used here serves.
package com.google.android.gms.internal.ads;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public final class AdsExecutors {

    public static final Executor BACKGROUND = AsyncTask.THREAD_POOL_EXECUTOR;

    private AdsExecutors() {
    }
}
