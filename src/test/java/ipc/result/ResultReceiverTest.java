/*
 * Checks the ipc.result binder classes within one process under Robolectric. A Proxy wrapped
 * around a Stub must pass each onResult call's code and bundle straight to the Stub, including a
 * null bundle. A ResultReceiver written to a Parcel and read back must pass calls on its receiver
 * field on to the original's onReceiveResult.
 */
package ipc.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResultReceiverTest {
    /**
     * This list collects what the callbacks saw, in call order, so one list checks both result
     * codes and payloads.
     */
    private final List<Object> received = new ArrayList<>();

    @Test
    public void proxyDeliversCodeAndBundleToTheStub() {
        IResultReceiver.Stub stub = new IResultReceiver.Stub() {
            @Override
            public void onResult(int resultCode, Bundle resultData) {
                received.add(resultCode);
                received.add(resultData == null ? null : resultData.getString("key"));
            }
        };
        Bundle bundle = new Bundle();
        bundle.putString("key", "value");
        new IResultReceiver.Stub.Proxy(stub).onResult(7, bundle);
        // A null bundle must arrive as null, which the stub records as a null entry after code 8.
        new IResultReceiver.Stub.Proxy(stub).onResult(8, null);
        assertEquals(List.of(7, "value"), received.subList(0, 2));
        assertEquals(8, received.get(2));
        assertNull(received.get(3));
    }

    @Test
    public void parcelledReceiverReachesItsOriginal() {
        Parcel empty = Parcel.obtain();
        ResultReceiver original = new ResultReceiver(empty) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                received.add(resultCode);
            }
        };
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        // Rewinding to position 0 lets createFromParcel read what writeToParcel wrote, instead of
        // reading from the end of the data.
        parcel.setDataPosition(0);
        ResultReceiver copy = ResultReceiver.CREATOR.createFromParcel(parcel);
        // This calls the receiver that was read back from the parcel. The assertion expects
        // exactly one entry, code 3, recorded by the original's override.
        copy.receiver.onResult(3, null);
        assertEquals(List.of(3), received);
    }
}
