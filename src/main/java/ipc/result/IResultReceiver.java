/*
 * Defines a one-way Binder interface that carries an int result code and an optional Bundle. Stub
 * is the receiving side and unpacks transaction 1 into onResult, while Proxy is the sending side
 * and packs the same fields in the same order. asInterface picks between the local Stub and a
 * Proxy. ParcelHelper reads the Bundle using the int presence flag that Proxy writes.
 */
package ipc.result;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {
    /**
     * Replacing each '$' with '.' yields the dotted token that both sides must write and check
     * identically.
     */
    String DESCRIPTOR = "android$support$v4$os$IResultReceiver".replace('$', '.');

    void onResult(int resultCode, Bundle resultData);

    public static abstract class Stub extends Binder implements IResultReceiver {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the object itself when the binder lives in this process and implements this
         * interface, so calls skip parceling; otherwise it wraps the binder in a Proxy, and a null
         * binder gives null.
         */
        public static IResultReceiver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IResultReceiver)) {
                return new Proxy(obj);
            }
            return (IResultReceiver) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Transaction codes 1 through 16777215 must start with the interface token, and
            // enforceInterface throws SecurityException on a mismatch.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(descriptor);
            }
            // This code is answered with the descriptor string without a token check.
            if (code == 1598968902) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case 1:
                    // Reads in the order Proxy writes: the result code, then the flagged Bundle.
                    // Unknown codes fall through to Binder's default handling.
                    onResult(data.readInt(), (Bundle) ParcelHelper.readParcelable(data, Bundle.CREATOR));
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy implements IResultReceiver {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * The mirror of Stub.onTransact: transaction 1 with the interface token, the result
             * code and the nullable Bundle, sent one-way.
             */
            @Override
            public void onResult(int resultCode, Bundle resultData) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(resultCode);
                    // 1 marks a following Bundle and 0 marks null; readNullableParcelable reads
                    // this flag before deciding whether to create one.
                    if (resultData != null) {
                        data.writeInt(1);
                        resultData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // No reply parcel is passed, since FLAG_ONEWAY returns without waiting for the
                    // receiver.
                    remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    // onResult declares no checked exception, so a transport failure surfaces as
                    // an unchecked exception.
                    throw e.rethrowAsRuntimeException();
                } finally {
                    // Recycled in finally so the pooled parcel is returned even when transact
                    // throws.
                    data.recycle();
                }
            }
        }
    }

    class ParcelHelper {
        public static Object readParcelable(Parcel in, Parcelable.Creator c) {
            return readNullableParcelable(in, c);
        }

        public static <T> T readNullableParcelable(Parcel in, Parcelable.Creator<T> c) {
            if (in.readInt() != 0) {
                return c.createFromParcel(in);
            }
            return null;
        }
    }
}
