/*
 * Chooses a BitmapFactory sample size from decoded bounds and a requested size.
 */
package sdk.adenda.modules;

import android.graphics.BitmapFactory;

public class BitmapUtils {
	protected static final String TAG = BitmapUtils.class.getSimpleName();

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			// Takes the smaller rounded ratio: width 1000 and height 2000 against 500x500 give
			// ratios 2 and 4, so 2.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}
}
