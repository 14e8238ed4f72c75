// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult (not available here).
// The in-process data layer (see Wearable) does its work at once, so the result is already known.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
