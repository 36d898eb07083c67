package listener;

/**
 * Told by the billing manager when its connection changes, a subscription is bought or a
 * purchase fails.
 */
public interface BillingListener {

    /** error is null when the change was not caused by an error. */
    void onBillingStateChanged(boolean connected, String error);

    void onSubscriptionPurchased(String productId);

    void onPurchaseFailed(int errorCode);
}
