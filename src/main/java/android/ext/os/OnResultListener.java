package android.ext.os;

/**
 * Outcome of an asynchronous user operation: a result, a failure or a cancellation.
 */
public interface OnResultListener<T> {

    void onSuccess(T result);

    void onFailure(Throwable e);

    void onCancel();
}
