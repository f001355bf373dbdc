// Stand-in for the argument checks of Google Play services (shrunk to p2.o_2 in this project),
// which no registry used here serves.
package p2;

import android.os.Looper;

public final class o_2 {

    private o_2() {
    }

    /** Throws NullPointerException with the message when the reference is null. */
    public static <T> T j(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }

    /** Throws IllegalStateException with the message when not called on the main thread. */
    public static void d(String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(message);
        }
    }
}
