// Stand-in for the in-app billing helper (net.dalmevia.android.billing, Google Play billing v3; not
// available here): the result of a billing operation, a response code and a message.
package net.dalmevia.android.billing;

public class IabResult {
    public final int response;
    public final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
