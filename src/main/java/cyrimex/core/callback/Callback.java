/*
 * Generic callback that hands a view and a typed object to a listener.
 */
package cyrimex.core.callback;

import android.view.View;

public interface Callback<T> {

    public void call(View who, T obj);
}
