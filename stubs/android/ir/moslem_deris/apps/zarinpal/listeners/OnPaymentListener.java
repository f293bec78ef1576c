package ir.moslem_deris.apps.zarinpal.listeners;

import ir.moslem_deris.apps.zarinpal.enums.ZarinPalError;

/**
 * Stand-in for the payment SDK's result callback.
 */
public interface OnPaymentListener {
    void onSuccess(String refID);

    void onFailure(ZarinPalError error);
}
