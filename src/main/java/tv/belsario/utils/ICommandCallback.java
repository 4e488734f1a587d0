/*
 * Receives a command's outcome, either its result or, once any retries are spent, the error.
 */
package tv.belsario.utils;

public interface ICommandCallback<T> {
    void onSuccess(T result);

    void onFailure(BelsarioError error);
}
