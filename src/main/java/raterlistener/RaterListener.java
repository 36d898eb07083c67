package raterlistener;

/**
 * How the rate dialog ended: closed without a rating, a low rating, or a good rating.
 */
public interface RaterListener {
    void onCancel();

    void onNo();

    void onYes();
}
