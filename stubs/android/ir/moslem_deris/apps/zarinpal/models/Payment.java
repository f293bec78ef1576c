package ir.moslem_deris.apps.zarinpal.models;

/**
 * Stand-in for the payment SDK's payment request: merchant, amount, description and payer.
 */
public class Payment {
    public final String merchantID;
    public final long amount;
    public final String description;
    public final String email;
    public final String mobile;

    public Payment(String merchantID, long amount, String description, String email, String mobile) {
        this.merchantID = merchantID;
        this.amount = amount;
        this.description = description;
        this.email = email;
        this.mobile = mobile;
    }
}
