/*
 * Stand-in shadow of MediaStore for Robolectric runs, in place of the device's media scanner (there
 * is no media provider here): scanFile gives back the file's own Uri, so a camera intent keeps its
 * file:// output. Robolectric's ShadowMediaStore keeps the rest.
 */
package cyrimex.stub;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaStore.class)
public class ShadowMediaStore extends org.robolectric.shadows.ShadowMediaStore {

	@Implementation
	protected static Uri scanFile(ContentResolver resolver, File file) {
		return Uri.fromFile(file);
	}
}
