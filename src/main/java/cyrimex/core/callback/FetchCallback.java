/*
 * Reports a fetch outcome for source X: data received, unauthorized, or an exception.
 */
package cyrimex.core.callback;

public interface FetchCallback<X, T> {

    public void onReceive(X who, T data);

    public void unauthorized(X who);

    public void onException(X who, Exception e);
}
