package callback;

/**
 * Reports the outcome of a piece of work: the result on success, the reason on failure.
 */
public interface ResultCallback {

    void onSuccess(Object resultObj);

    void onFailure(Object resultObj);
}
