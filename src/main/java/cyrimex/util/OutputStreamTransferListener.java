/*
 * Callback interface whose one method receives a count of transferred bytes.
 */
package cyrimex.util;

public interface OutputStreamTransferListener {
	public void transferred(long bytes);
}
