/*
 * Runs off the UI thread to shrink and rotate an image chosen by the Send screen, then hands the
 * result back for upload. The orientation and pixel size are read first, and a bitmap is decoded
 * only when the image must change. The changed image is written as a new media store entry. On the
 * UI thread, onPostExecute closes the resize dialog, stores the entry's Uri (or null when nothing
 * was written or anything failed) in the sender's tempMediaUri, and calls uploadMedia.
 */
package jp.r246.twicca.statuses;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.InputStream;
import java.io.OutputStream;

final class ImageResizeTask extends AsyncTask {
	final Send sender;
	private Uri uri;
	private String mimeType;
	private int maxSize;
	
	public ImageResizeTask(Send sender, Uri uri, String mimeType, int maxSize) {
		this.sender = sender;
		this.uri = uri;
		this.mimeType = mimeType;
		this.maxSize = maxSize;
	}
	
	private Uri createTempImage() {
		Uri tempImageUri = null;
		
		// 画像をリサイズして一時ファイルに保存
		try
		{
			ContentResolver resolver = sender.getContentResolver();
			int orientation = 0;
			
			// Exifデータ読み込み
			Cursor exif = resolver.query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
			// The orientation column holds the rotation in degrees; it stays 0 if the query
			// returns no row.
			if (exif.moveToNext())
			{
				orientation = exif.getInt(0);
			}
			exif.close();
			
			// サイズだけ読み込み
			BitmapFactory.Options options = new BitmapFactory.Options();
			InputStream image = null;
			// Bounds-only decoding fills outWidth and outHeight without allocating pixels, so huge
			// images can be measured cheaply.
			options.inJustDecodeBounds = true;
			image = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(image, null, options);
			image.close();
			
			// 縮小率を算出
			int width = options.outWidth;
			int height = options.outHeight;
			
			Matrix matrix = null;
			Bitmap rawimage = null;

			if (maxSize > 0 && (width > maxSize || height > maxSize)) {
				// 画像のサイズを縮小
				int ratio = 1;
				// The ratio is the integer downsampling step from the larger axis. For 4000x3000
				// with maxSize 1000 it is max(4,3)=4, which decodes to about 1000x750, so no
				// further scaling is needed.
				ratio = Math.max((int)Math.floor((double)width/maxSize),(int)Math.floor((double)height/maxSize));
				options.inSampleSize = ratio;
				options.inJustDecodeBounds = false;
				// リサイズして読み込み
				image = resolver.openInputStream(uri);
				rawimage = BitmapFactory.decodeStream(image, null, options);
				image.close();
				
				width = rawimage.getWidth();
				height = rawimage.getHeight();
				
				// Downsampling only gets close, so a matrix scales the longer side to exactly
				// maxSize. For 2500x1000 with maxSize 1000, ratio 2 gives 1250x500, and scale 0.8
				// gives 1000x400.
				if (width > maxSize || height > maxSize)
				{
					float scale = 1.0f;
					if (width > height)
					{
						scale = (float)((double)maxSize/(double)rawimage.getWidth());
					}
					else
					{
						scale = (float)((double)maxSize/(double)rawimage.getHeight());
					}
					
					// 画像の縮小
					matrix = new Matrix();
					matrix.postScale(scale, scale);
				}
			}
			
			// 画像の回転
			if (maxSize > 0 && orientation > 0) {
				if (matrix == null)
					matrix = new Matrix();
				matrix.postRotate(orientation);
			}
		
			if (matrix != null) {
				// Rotation alone needs a full-size decode; width and height are then still the
				// bounds values read above.
				if (rawimage == null)
				{
					image = resolver.openInputStream(uri);
					rawimage = BitmapFactory.decodeStream(image);
					image.close();
				}
			
				Bitmap resized = Bitmap.createBitmap(rawimage, 0, 0, width, height, matrix, true);
				
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.ImageColumns.TITLE, mimeType.endsWith("png")?"twiccauploadfiletmp.png":"twiccauploadfiletmp.jpg");
				values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "twicca upload temporary file.");
				values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
				// The result goes to a new media store row, named by whether mimeType ends in
				// "png", and its Uri is what this method returns.
				tempImageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				
				OutputStream outTemp = null;
				try
				{
					outTemp = resolver.openOutputStream(tempImageUri);
					if (mimeType.endsWith("png"))
						resized.compress(Bitmap.CompressFormat.PNG, 100, outTemp);
					else
						resized.compress(Bitmap.CompressFormat.JPEG, 75, outTemp);
				}
				catch (Exception ex)
				{
				}
				finally
				{
					try {
						outTemp.flush();
						outTemp.close();
					} catch(Exception ex) {}
				}
				resized.recycle();
			}
		}
		catch(Exception ex)
		{
			// Any failure, including a null cursor or stream, yields null, so the upload goes
			// ahead with no temporary image.
			tempImageUri = null;
		}
		
		// リサイズ結果を返す
		return tempImageUri;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return createTempImage();
	}

	@Override
	public final void onPostExecute(Object result) {
		Uri resizedImage = (Uri)result;
		
		if (sender.resizeDialog != null)
		{
			sender.resizeDialog.dismiss();
			sender.updateAttachIcon();
		}
		
		// After cancellation the upload is not started, though the dialog is still dismissed
		// above.
		if (!isCancelled())
		{
			if (resizedImage == null)
			{
				sender.tempMediaUri = null;
				sender.uploadMedia();
			}
			else {
				sender.tempMediaUri = resizedImage;
				sender.uploadMedia();
			}
		}
	}
}
