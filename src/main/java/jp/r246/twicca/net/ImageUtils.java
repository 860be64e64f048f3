/*
 * Shrinks an image file to fit a size limit and sniffs an image file's type from its first bytes.
 * resizeImageTo reads only the bounds first and returns the source unchanged when it fits.
 * Otherwise it decodes a subsampled bitmap and writes it as PNG to dest. The resizeImage overloads
 * pass the source as dest, so they overwrite it.
 */
package jp.r246.twicca.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ImageUtils {
	private static Bitmap.CompressFormat OUTPUT_FORMAT = Bitmap.CompressFormat.PNG;
	private static Bitmap.Config DEFAULT_CONFIG = Bitmap.Config.ARGB_4444;

	public static File resizeImage(File image, int maxSize) {
		return resizeImageTo(image, image, maxSize, DEFAULT_CONFIG);
	}

	public static File resizeImage(File image, int maxSize, Bitmap.Config config) {
		return resizeImageTo(image, image, maxSize, config);
	}

	public static File resizeImageTo(File image, File dest, int maxSize, Bitmap.Config config) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		String path = image.getAbsolutePath();
		OutputStream os = null;

		BitmapFactory.decodeFile(path, options);
		// Example: an 800x600 image with maxSize 1024 comes back as the same File and nothing is
		// written.
		if(options.outWidth <= maxSize && options.outHeight <= maxSize) {
			return image;
		}

		// Sample factor is the smaller whole ratio of side to limit: 3000x2000 with maxSize 1000
		// gives min(3, 2) = 2, about 1500x1000, so one side may still exceed maxSize.
		options.inSampleSize = (int)Math.min(Math.floor((double)options.outWidth/maxSize), Math.floor((double)options.outHeight/maxSize));
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = config;

		Bitmap resized = BitmapFactory.decodeFile(path, options);
		try {
			os = new FileOutputStream(dest);
			resized.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch(FileNotFoundException e) {
		} finally {
			try { os.close(); } catch(Exception e) {}
		}
		return dest;
	}

	public static String detectImageMimeType(File file) {
		// An empty file gives null before any stream is opened.
		if(file.length() == 0) return null;

		byte[] header = new byte[8];
		InputStream is = null;
		int read;
		try {
			is = new FileInputStream(file);
			read = is.read(header);
		} catch(IOException e) {
			return null;
		} finally {
			try { is.close(); } catch(Exception e) {}
		}
		if(read == 0) return null;

		StringBuffer hex = new StringBuffer();
		// All eight slots are formatted even if fewer bytes were read; unread ones stay zero, so a
		// file under eight bytes can match only the FFD8 check.
		for(int i = 0; i < 8; i++) {
			hex.append(String.format("%02X", header[i] & 0xff));
		}
		String hexStr = hex.toString().toUpperCase();
		String mimeType = null;

		if(hexStr.equals("89504E470D0A1A0A")) {
			mimeType = "image/png";
		} else if(hexStr.matches("^FFD8.*")) {
			mimeType = "image/jpeg";
		}
		return mimeType;
	}
}
