/*
 * Wraps an HTTP entity so that writing its body reports percent complete to a ProgressListener:
 * writeTo sends the bytes through a CountingOutputStream, whose callback turns the transferred
 * count into a percentage of the total the caller supplied.
 */
package cyrimex.util;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import cyrimex.core.listener.ProgressListener;

/**
 * display http post entity progress
 *
 */
public class ProgressableInputStreamEntity extends HttpEntityWrapper {

    private ProgressListener progressListener;
    
    private long total = 0;

    public ProgressableInputStreamEntity(HttpEntity entity, long total, ProgressListener listener) {
    	super(entity);
        this.progressListener = listener;
        this.total = total;
    }

    private OutputStreamTransferListener transferListener = new OutputStreamTransferListener() {
		@Override
		public void transferred(long transferedBytes) {
			// For example, 512 of 2048 bytes reports 25, since float division comes before the int
			// cast.
			progressListener.progress((int)((float)transferedBytes / total * 100));
		}
    };

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        CountingOutputStream out = new CountingOutputStream(outstream, transferListener);
        wrappedEntity.writeTo(out);
    }
}
