package ir.moslem_deris.apps.zarinpal;

import android.content.Context;

import ir.moslem_deris.apps.zarinpal.enums.ZarinPalError;
import ir.moslem_deris.apps.zarinpal.listeners.OnPaymentListener;
import ir.moslem_deris.apps.zarinpal.models.Payment;

/**
 * Billing stand-in for the payment SDK: there is no gateway here, so a payment with its data
 * is answered unpaid (INVALID_PAYMENT) and one without it NOT_ENOUGH_DATA. Only a test's own
 * call to answerPaidForTest makes the next payment succeed, with that reference id.
 */
public class ZarinPal {
    private static String testRefID;

    public static void answerPaidForTest(String refID) {
        testRefID = refID;
    }

    public static void pay(Context context, Payment payment, OnPaymentListener listener) {
        if (payment.merchantID == null || payment.amount <= 0 || payment.description == null) {
            listener.onFailure(ZarinPalError.NOT_ENOUGH_DATA);
        } else if (testRefID == null) {
            listener.onFailure(ZarinPalError.INVALID_PAYMENT);
        } else {
            String refID = testRefID;
            testRefID = null;
            listener.onSuccess(refID);
        }
    }
}
