// Stand-in for the background executors of the Google Mobile Ads SDK (shrunk to internal.ads.dl0 in
// this project), which no registry used here serves.
package com.google.android.gms.internal.ads;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public final class dl0 {

    public static final Executor b = AsyncTask.THREAD_POOL_EXECUTOR;

    private dl0() {
    }
}
