/*
 * Checks the binder base classes in-process. A proxy writes its interface token and a string, then
 * transacts on the stub's own binder, and the stub's dispatch hands non-system calls with a
 * matching token to onTransactCustom. Both sides share one descriptor, which the stub answers on
 * INTERFACE_TRANSACTION and checks on every custom call.
 */
package app.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinderProxyTest {
    private static final String DESCRIPTOR = "app.ipc.BinderProxyTest";

    /**
     * Records each custom call as code, string and flags. It reads the string directly, so the
     * base class has already consumed the interface token.
     */
    static class Stub extends BinderStub {
        final List<String> calls = new ArrayList<>();

        Stub() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean onTransactCustom(int code, Parcel data, Parcel reply, int flags) {
            calls.add(code + ":" + data.readString() + ":" + flags);
            return true;
        }
    }

    static class Proxy extends BinderProxy {
        Proxy(IBinder binder) {
            super(binder, DESCRIPTOR);
        }

        /**
         * obtainParcelWithToken starts the parcel with the descriptor token, which the stub
         * requires before the value.
         */
        void send(int code, String value, boolean oneway) throws RemoteException {
            Parcel parcel = obtainParcelWithToken();
            parcel.writeString(value);
            if (oneway) {
                transactOneway(code, parcel);
            } else {
                transact(code, parcel);
            }
        }
    }

    @Test
    public void transactionsReachOnTransactCustomWithTheirCode() throws Exception {
        Stub stub = new Stub();
        Proxy proxy = new Proxy(stub.asBinder());
        proxy.send(7, "two-way", false);
        proxy.send(9, "one-way", true);
        // A two-way call carries flags 0, and a one-way call carries FLAG_ONEWAY.
        assertEquals(Arrays.asList("7:two-way:0", "9:one-way:" + IBinder.FLAG_ONEWAY), stub.calls);
    }

    @Test
    public void systemCodeSkipsCustomAndWrongTokenIsRefused() throws Exception {
        Stub stub = new Stub();
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The base class answers the interface query with the descriptor and does not record it as
        // a custom call.
        assertTrue(stub.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0));
        assertEquals(DESCRIPTOR, reply.readString());

        Parcel wrong = Parcel.obtain();
        // A token for another descriptor, followed by a value as a real call would send it.
        wrong.writeInterfaceToken("other.Descriptor");
        wrong.writeString("x");
        try {
            stub.transact(3, wrong, null, 0);
        } catch (SecurityException expected) {
            // enforceInterface refuses a foreign token before onTransactCustom runs
        }
        // Neither the query nor the refused call reached onTransactCustom.
        assertTrue(stub.calls.isEmpty());
    }
}
