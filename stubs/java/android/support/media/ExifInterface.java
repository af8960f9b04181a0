/*
 * Stands in for the support library's ExifInterface (com.android.support:exifinterface), which
 * subsampling-scale-image-view 3.10.0 still names and which the build's repositories don't hold; an
 * Android build rewrites that name to AndroidX (jetifier). The image view reads a picked picture's
 * orientation through it (CropAvatar, DisplayAvatar); this hands the work to AndroidX's class.
 */
package android.support.media;

import java.io.IOException;
import java.io.InputStream;

public class ExifInterface extends androidx.exifinterface.media.ExifInterface {
	public ExifInterface(String filename) throws IOException {
		super(filename);
	}

	public ExifInterface(InputStream in) throws IOException {
		super(in);
	}
}
