/*
 * Makes a result callback Parcelable. Writing it puts the Binder of a ResultStub into the parcel,
 * and reading it back in a receiving process wraps that Binder as an IResultReceiver. Results that
 * arrive at the stub reach onReceiveResult, posted to handler when one is set or run on the
 * calling thread.
 */
package ipc.result;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public class ResultReceiver implements Parcelable {
    public static final Creator<ResultReceiver> CREATOR = new Creator<ResultReceiver>() {

        public ResultReceiver createFromParcel(Parcel in) {
            return new ResultReceiver(in);
        }

        public ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };
    public final boolean isLocal;
    /**
     * Null until the first writeToParcel creates a stub; otherwise it holds the binder read by the
     * Parcel constructor.
     */
    public IResultReceiver receiver;
    public final Handler handler;

    public class ResultStub extends IResultReceiver.Stub {
        @Override
        public void onResult(int resultCode, Bundle resultData) {
            Handler handler = ResultReceiver.this.handler;
            if (handler != null) {
                // DeliverRunnable carries both values to the handler's thread; the constructor
                // shown sets handler to null, so results run directly on the thread that called
                // onResult.
                handler.post(new DeliverRunnable(resultCode, resultData));
            } else {
                ResultReceiver.this.onReceiveResult(resultCode, resultData);
            }
        }
    }

    /**
     * Does nothing by default; subclasses override it to consume results.
     */
    public void onReceiveResult(int resultCode, Bundle resultData) {
    }

    public int describeContents() {
        return 0;
    }

    public ResultReceiver(Parcel in) {
        this.isLocal = false;
        this.handler = null;
        // A binder from the same process resolves to the original ResultStub, and one from another
        // process resolves to a Proxy.
        this.receiver = IResultReceiver.Stub.asInterface(in.readStrongBinder());
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Locked so that concurrent writes create and share a single stub, and every later write
        // sends the same Binder.
        synchronized (this) {
            if (this.receiver == null) {
                this.receiver = new ResultStub();
            }

            dest.writeStrongBinder(this.receiver.asBinder());
        }
    }

    public class DeliverRunnable implements Runnable {
        public final int resultCode;
        public final Bundle resultData;

        public DeliverRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        public void run() {
            ResultReceiver.this.onReceiveResult(this.resultCode, this.resultData);
        }
    }


}
