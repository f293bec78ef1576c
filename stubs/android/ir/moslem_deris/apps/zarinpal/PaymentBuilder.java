package ir.moslem_deris.apps.zarinpal;

import ir.moslem_deris.apps.zarinpal.models.Payment;

/**
 * Stand-in for the payment SDK's builder of a payment request.
 */
public class PaymentBuilder {
    private String merchantID;
    private long amount;
    private String description;
    private String email;
    private String mobile;

    public PaymentBuilder setMerchantID(String merchantID) {
        this.merchantID = merchantID;
        return this;
    }

    public PaymentBuilder setAmount(long amount) {
        this.amount = amount;
        return this;
    }

    public PaymentBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public PaymentBuilder setEmail(String email) {
        this.email = email;
        return this;
    }

    public PaymentBuilder setMobile(String mobile) {
        this.mobile = mobile;
        return this;
    }

    public Payment create() {
        return new Payment(merchantID, amount, description, email, mobile);
    }
}
