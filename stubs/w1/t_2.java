// Stand-in for the Google Mobile Ads SDK's client singleton (shrunk to w1.t_2 in this project),
// which no registry used here serves. c() gives the reader of the ads flags.
package w1;

import com.google.android.gms.internal.ads.AdsFlag;

public final class t_2 {

    private static final t_2 INSTANCE = new t_2();

    private t_2() {
    }

    public static t_2 c() {
        return INSTANCE;
    }

    /** Reads a flag. */
    public Object b(AdsFlag flag) {
        return flag.e();
    }
}
