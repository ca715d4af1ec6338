/*
 * Runs a SafetyNet attestation for a nonce and reports to a BBCC: the JWS result goes to A on
 * success, an error text goes to B otherwise, and nothing is reported if the callback is null. The
 * callback is stored in a field first because notifySuccess and notifyError read it from there.
 * The request is awaited synchronously, so A blocks its calling thread for up to the timeout.
 */
package jp.co.zenvanex.b;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AABB {
    private BBCC callback;
    private int lastStatus = ConnectionResult.SUCCESS;

    private void notifySuccess(String jwsResult) {
        if (callback != null) {
            callback.A(jwsResult);
        }
    }

    private void notifyError(String message) {
        if (callback != null) {
            callback.B(message);
        }
    }

    public void A(Activity activity, String apiKey, String nonce, BBCC callback, int timeout) {
        A(activity, apiKey, nonce.getBytes(), callback, timeout);
    }

    public void A(Activity activity, String apiKey, byte[] nonce, BBCC callback, int timeout) {
        this.callback = callback;
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        final int status = googleApi.isGooglePlayServicesAvailable(activity);
        // Without usable Play Services no request is made, and B gets a fixed message.
        if (status != ConnectionResult.SUCCESS) {
            if (this.callback != null) {
                callback.B("GooglePlayServicesAvailable Error");
            }
            return;
        }

        Task<SafetyNetApi.AttestationResponse> task = SafetyNet.getClient(activity)
            .attest(nonce, apiKey);
        String errorString = "";
        boolean success = false;
        try {
            // 指定秒数まで結果を待つ
            SafetyNetApi.AttestationResponse result = Tasks.await(task, timeout, TimeUnit.SECONDS);
            String jwsResult = result.getJwsResult();
            Log.d("AABB", "SafetyNetAwait: " + jwsResult);

            // The flag keeps the error callback from firing after success, so each call reports at
            // most once.
            success = true;
            notifySuccess(jwsResult);
        } catch (ExecutionException e) {
            Log.d("AABB", "SafetyNetAwait: ExecutionException " + e.getMessage());
            Throwable throwable = e.getCause();
            Log.d("AABB", "SafetyNetAwait: ExecutionException cause " + throwable.toString());
            errorString = e.getMessage();

            if (throwable instanceof ApiException) {
                ApiException apiException = (ApiException) throwable;
                int code = apiException.getStatusCode();
                String text = CommonStatusCodes.getStatusCodeString(code);

                errorString = apiException.getMessage();
                // An ApiException with an empty message reads as just the code, so the status name
                // is appended: a message of "7: " becomes "7: NETWORK_ERROR".
                if (errorString.equals(code + ": ")) { // message:"code: "の場合、setStatusCodeする
                    errorString = code + ": " + text;
                }
            }
        } catch (InterruptedException e) {
            Log.d("AABB", "SafetyNetAwait: InterruptedException " + e.getMessage());
            errorString = e.getMessage();
        } catch (TimeoutException e) {
            Log.d("AABB", "SafetyNetAwait: TimeoutException " + e.getMessage());
            // Timeouts are prefixed so B can tell them apart from API failures.
            errorString = "TimeOut Error: " + e.getMessage();
        }
        if (success == false) {
            notifyError(errorString);
        }
    }
}
