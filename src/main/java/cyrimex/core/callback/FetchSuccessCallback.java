/*
 * Success-only variant of the fetch callback, receiving the source and its data.
 */
package cyrimex.core.callback;

/**
 * 请求成功后调用，其它情况不调用
 */
public interface FetchSuccessCallback<X, T> {

    public void onReceive(X who, T data);
}
