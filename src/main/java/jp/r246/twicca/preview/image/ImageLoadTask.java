/*
 * Background task that prepares a local content or file URI for preview. It reads the image's
 * orientation from the media store, resolves the URI to a file path, copies that file into the
 * cache directory, decodes it downsampled toward targetSize, rotates it and writes a PNG copy
 * beside it. doInBackground does all of this and leaves the type and both files in fields.
 * onPostExecute passes them to the listener with the status, 200 on success and 999 on any
 * failure.
 */
package jp.r246.twicca.preview.image;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class ImageLoadTask extends AsyncTask<String, Integer, Integer> {
    private Integer loadImage(final String... parms) {
        // A null URI or a missing cache directory fails at once with 999, before any file is
        // touched.
        if (parms[0] == null) {
            return 999;
        }

        if (cacheDir == null) {
            return 999;
        }

        final File cacheFile;
        final File resizedFile;
        try {
            cacheFile = new File(cacheDir, "preview.cache.img");
            resizedFile = new File(cacheDir, "preview.resized.img");
        } catch (Exception e) {
            return 999;
        }

        /* Load image */
        final ContentResolver resolver = viewer.getContentResolver();
        if (resolver == null) {
            return 999;
        }

        final Uri image = Uri.parse(parms[0]);

        mimeType = parms[1];

        // Orientation from the media store, in degrees; it stays 0 when the query returns no
        // cursor, returns no row or throws SQLiteException.
        int orientation = 0;
        Cursor c = null;
        try {
            c = resolver.query(image, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
            if (c != null) {
                if (c.moveToNext()) {
                    orientation = c.getInt(0);
                } else {
                    // ファイルがDBに無い。何もしない。
                }
                c.close();
            }
        } catch (final SQLiteException x) {
            // orientation stays 0
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            // URIからsystem _data列を取得する
            final String[] projection = new String[] { MediaStore.Images.ImageColumns.DATA };
            // Second query, for the file path. A null cursor is accepted only for file: URIs that
            // point at an existing file; anything else throws and ends in 999.
            c = viewer.managedQuery(image, projection, null, null, null);

            if (c == null) {
                if ("file".equals(image.getScheme())) {
                    final File f = new File(image.getPath());
                    if (f.exists()) {
                        in = new FileInputStream(f);
                    } else {
                        throw new FileNotFoundException();
                    }
                } else {
                    throw new FileNotFoundException();
                }
            } else {
                final int dataColumn = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                c.moveToFirst();
                final String path = c.getString(dataColumn);

                // データ転送処理
                in = new FileInputStream(path);
            }

            // Copies the source into the cache file 1024 bytes at a time, so the decoding below
            // reads only from the cache.
            final byte[] buf = new byte[1024];
            out = new FileOutputStream(cacheFile);
            while (true) {
                final int len = in.read(buf);
                if (len < 0) {
                    break;
                }
                out.write(buf, 0, len);
            }

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the dimensions; no pixels are allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
            // The sample size is the smaller of the two whole-number ratios, so neither side drops
            // below targetSize unless it started smaller. Example: 3000 by 2000 with targetSize
            // 1280 gives min(2, 1) = 1, a full-size decode; BitmapFactory treats a result of 0
            // like 1.
            options.inSampleSize = Math.min(
                    (int) Math.floor((double) options.outWidth / (double) targetSize),
                    (int) Math.floor((double) options.outHeight / (double) targetSize));

            options.inJustDecodeBounds = false;
            // PNG keeps an alpha channel in ARGB_4444; every other type decodes to RGB_565 with no
            // alpha. The choice follows the caller's type in parms[1], not the file's content.
            if (mimeType.endsWith("png")) {
                options.inPreferredConfig = Bitmap.Config.ARGB_4444;
            } else {
                options.inPreferredConfig = Bitmap.Config.RGB_565;
            }
            Bitmap result = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);

            // A positive orientation rotates the decoded bitmap into a new one and recycles the
            // unrotated copy.
            if (orientation > 0) {
                final Matrix m = new Matrix();
                m.postRotate(orientation);
                final Bitmap tmp = result;
                result = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), m, true);
                tmp.recycle();
            }

            OutputStream	os = null;
                try {
                    os = new FileOutputStream(resizedFile);
                    result.compress(Bitmap.CompressFormat.PNG, 100, os);
                } catch (final FileNotFoundException x) {
                    // ignored; the load is still reported as successful
                } finally {
                    try {
                        os.close();
                    } catch (final Exception e) {
                        // not opened
                    }
                }
            // The result fields are set only on this path, just before reporting 200.
            cachedSource = cacheFile;
            this.resizedFile = resizedFile;

            return 200;
        } catch (final Exception e) {
            // reported as a failure below
        } finally {
            try {
                out.close();
            } catch (final Exception e) {
                // not opened
            }
            try {
                in.close();
            } catch (final Exception e) {
                // not opened
            }
        }

        // Any exception above lands here, so every result field is cleared and the listener gets a
        // null type and null files with 999.
        mimeType = null;
        cachedSource = null;
        this.resizedFile = null;

        return 999;
    }

    /**
     * Supplies the content resolver and the path query used by loadImage.
     */
    final DefaultImageViewer viewer;

    private ImageLoadListener	listener;

    private File		cacheDir;

    private int			targetSize;

    private String		mimeType;

    private File		cachedSource;
    private File		resizedFile;

    /**
     * targetSize bounds the sample-size computation; a null cacheDir makes every load fail with
     * 999.
     */
    public ImageLoadTask(final DefaultImageViewer viewer, final ImageLoadListener obj,
            final File cacheDir, final int targetSize) {
        this.viewer = viewer;
        listener = obj;
        this.cacheDir = cacheDir;
        this.targetSize = targetSize;
    }

    @Override
    protected final Integer doInBackground(final String... parms) {
        return loadImage(parms);
    }

    @Override
    protected final void onPostExecute(final Integer result) {
        // Runs on the UI thread after doInBackground and hands the listener whatever loadImage
        // left in the fields.
        listener.onImageLoaded(result, mimeType, cachedSource, resizedFile);
    }
}
