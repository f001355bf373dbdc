// Stand-in for a flag of the Google Mobile Ads SDK (com.google.android.gms.internal.ads), which no
// registry used here serves. A flag of the stand-in keeps the value it was declared with.
package com.google.android.gms.internal.ads;

public final class AdsFlag {

    private final Object value;

    AdsFlag(Object value) {
        this.value = value;
    }

    public Object get() {
        return value;
    }
}
