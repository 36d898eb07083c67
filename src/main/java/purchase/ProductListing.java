package purchase;

/**
 * One product of the store: its id, title and price (amount, ISO 4217 currency code and the
 * formatted text shown to the user).
 */
public class ProductListing {

    public String skuId, title, currencyCode, priceText;
    public double priceAmount;

    public ProductListing(String skuId, String title, String currencyCode, String priceText,
                          double priceAmount) {
        this.skuId = skuId;
        this.title = title;
        this.currencyCode = currencyCode;
        this.priceText = priceText;
        this.priceAmount = priceAmount;
    }
}
