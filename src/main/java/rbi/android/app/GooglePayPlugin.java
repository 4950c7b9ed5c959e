/*
 * Bridges Google Pay to the web layer, taking each request object from the call as Google Pay API
 * JSON. isReadyToPay answers straight from the PaymentsClient task. requestPayment saves the call
 * and has AutoResolveHelper start the payment sheet under LOAD_PAYMENT_DATA_REQUEST_CODE; the
 * sheet's activity result then reaches handleOnActivityResult, which answers the saved call. load
 * builds the single client, set to the Wallet test environment, that both methods use.
 */
package rbi.android.app;

import android.app.Activity;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import org.json.JSONException;

/**
 * Google Pay for the web layer: the request objects are Google Pay API JSON, passed through as
 * they are.
 */
@CapacitorPlugin(name = "GooglePayPlugin", requestCodes = {GooglePayPlugin.LOAD_PAYMENT_DATA_REQUEST_CODE})
public class GooglePayPlugin extends Plugin {

    // Listed in the plugin annotation, so the bridge routes activity results with this code to
    // this plugin.
    static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 991;

    private PaymentsClient paymentsClient;

    @Override
    public void load() {
        paymentsClient = Wallet.getPaymentsClient(getActivity(),
                new Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_TEST).build());
    }

    @PluginMethod
    public void isReadyToPay(PluginCall call) {
        // A missing request object becomes an empty JSON object before parsing, never null.
        IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(call.getObject("request", new JSObject()).toString());
        paymentsClient.isReadyToPay(request).addOnCompleteListener(task -> {
            try {
                JSObject result = new JSObject();
                // getResult rethrows the task's ApiException, which the catch turns into a
                // rejection. Otherwise the result is the readiness boolean.
                result.put("isReady", task.getResult(ApiException.class));
                call.resolve(result);
            } catch (ApiException e) {
                call.reject("isReadyToPay failed", e);
            }
        });
    }

    @PluginMethod
    public void requestPayment(PluginCall call) {
        // The saved call is answered when the payment sheet's result arrives.
        saveCall(call);
        PaymentDataRequest request = PaymentDataRequest.fromJson(call.getObject("request", new JSObject()).toString());
        // resolveTask delivers the task's outcome as an activity result under this request code,
        // which handleOnActivityResult picks up.
        AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(request), getActivity(), LOAD_PAYMENT_DATA_REQUEST_CODE);
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);
        PluginCall savedCall = getSavedCall();
        // Results with another request code, or with no saved call to answer, are ignored.
        if (requestCode != LOAD_PAYMENT_DATA_REQUEST_CODE || savedCall == null) {
            return;
        }
        PaymentData paymentData = PaymentData.getFromIntent(data);
        if (resultCode != Activity.RESULT_OK || paymentData == null) {
            // Only RESULT_CANCELED is reported as a cancellation. Any other non-OK code, or OK
            // without PaymentData, is reported as a failure.
            savedCall.reject(resultCode == Activity.RESULT_CANCELED ? "Payment cancelled" : "Payment failed");
            return;
        }
        try {
            JSObject result = new JSObject();
            // The payment data's JSON text is parsed into an object for the web layer. If it
            // cannot be parsed, the call is rejected.
            result.put("paymentData", new JSObject(paymentData.toJson()));
            savedCall.resolve(result);
        } catch (JSONException e) {
            savedCall.reject("Payment data unreadable", e);
        }
    }
}
