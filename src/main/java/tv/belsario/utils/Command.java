package tv.belsario.utils;

/**
 * An asynchronous action whose failure is retried a set number of times before the callback
 * hears of it.
 */
public abstract class Command<T> {
    public static final String LOG_TAG = "VZBSDK_Command";

    private int retries = 0;

    /**
     * Does the work and reports to the callback exactly once.
     */
    protected abstract void action(ICommandCallback<T> callback);

    /**
     * Zero or less means a single attempt. With 2, action runs up to three times.
     */
    public Command<T> setRetries(int retries) {
        this.retries = retries;
        return this;
    }

    public void execute(ICommandCallback<T> callback) {
        attempt(callback, retries);
    }

    /**
     * Each failure starts a new action call at once, on the thread that reported it, with one
     * fewer retry. The outer callback hears only the final result.
     */
    private void attempt(final ICommandCallback<T> callback, final int retriesLeft) {
        action(new ICommandCallback<T>() {
            @Override
            public void onSuccess(T result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(BelsarioError error) {
                // retriesLeft is fixed per attempt, so calling setRetries during a run does not
                // change it.
                if (retriesLeft > 0) {
                    // The error may be null, so the log guards before reading it.
                    Logger.v(LOG_TAG, "Retrying " + Command.this.getClass().getName() + " after " + (error != null ? error.getMessage() : null));
                    attempt(callback, retriesLeft - 1);
                } else {
                    callback.onFailure(error);
                }
            }
        });
    }
}
