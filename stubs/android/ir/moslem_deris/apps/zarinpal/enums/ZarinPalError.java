package ir.moslem_deris.apps.zarinpal.enums;

/**
 * Stand-in for the payment SDK's error kinds (the real SDK and its gateway can't be had here).
 */
public enum ZarinPalError {
    INVALID_PAYMENT, USER_CANCELED, NOT_ENOUGH_DATA, UNKNOWN
}
