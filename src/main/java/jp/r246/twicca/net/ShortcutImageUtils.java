package jp.r246.twicca.net;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Builds home-screen shortcut icons from downloaded profile images.
 */
public final class ShortcutImageUtils {
	private ShortcutImageUtils() {
	}

	/**
	 * Crops the image to its centred square and scales it to the launcher's icon size.
	 */
	public static Bitmap createIcon(Context context, Bitmap image) {
		// The launcher icon size in pixels, truncated to int.
		int size = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
		int side = Math.min(image.getWidth(), image.getHeight());
		// The offsets centre the square; for a 300x200 image the crop starts at x=50, y=0.
		Bitmap square = Bitmap.createBitmap(image, (image.getWidth() - side) / 2,
				(image.getHeight() - side) / 2, side, side);
		return Bitmap.createScaledBitmap(square, size, size, true);
	}
}
