package purchase;

/**
 * Result of a product query: onSuccess gets an ArrayList of ProductListing, onFailure the reason.
 */
public interface SkuQueryCallback {

    void onSuccess(Object data);

    void onFailure(Object data);
}
