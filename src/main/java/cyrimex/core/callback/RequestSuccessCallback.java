/*
 * Success-only request callback passing the requester and one result parameter.
 */
package cyrimex.core.callback;

/**
 * 请求成功后调用
 */
public interface RequestSuccessCallback<X, T> {

    public void onResponse(X who, T param);
}
