/*
 * Reports a request result as a success flag with an optional exception, plus unauthorized.
 */
package cyrimex.core.callback;

/**
 * 完整的对请求的响应回调接口，通常用来在请求这个环节给用户有关当前请求状态的提示
 */
public interface RequestCallback<T> {

    public void onResponse(T who, boolean success, Exception e);

    public void unauthorized(T who);
}
