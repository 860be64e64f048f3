/*
 * Downloads one image URL in the background into a new temp file and hands the file's path back to
 * the dialog that started the task. doInBackground passes the URL array to downloadProfileImage,
 * which returns the absolute path on a 200 or 201 response and null on any other status or any
 * exception. Unless the task was cancelled, onPostExecute sets RESULT_OK with a "path" extra only
 * when a path came back, and finishes the dialog either way.
 */
package jp.r246.twicca.shortcuts;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;

final class ProfileImageDownloadTask extends AsyncTask<String, Void, String> {

    final ProfileImageDialog dialog;

    ProfileImageDownloadTask(ProfileImageDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    protected final String doInBackground(String... args) {
        return downloadProfileImage(args);
    }

    /**
     * Only args[0] is read. The temp file is created in ProfileImageDialog.getTempDirectory()
     * before the request is sent.
     */
    private static String downloadProfileImage(String[] args) {
        try {
            File imageFile =
                    File.createTempFile("profile_image", "",
                                        ProfileImageDialog.getTempDirectory());
            HttpClient client = new HttpClient();
            HttpResponse2 res = client.get2(args[0]);
            if (res.statusCode == 200 || res.statusCode == 201) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                OutputStream output = new FileOutputStream(imageFile);
                // The body is copied in chunks of up to 1024 bytes until read returns a negative
                // count at end of stream.
                while (true) {
                    bytesRead = res.content.read(buffer);
                    if (bytesRead < 0) {
                        break;
                    }
                    output.write(buffer, 0, bytesRead);
                }
                return imageFile.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected final void onPostExecute(String fileName) {
        // A cancelled task leaves the dialog's result and lifecycle alone.
        if (!isCancelled()) {
            if (fileName != null) {
                Intent ret = new Intent();
                ret.putExtra("path", fileName);
                dialog.setResult(Activity.RESULT_OK, ret);
            }
            dialog.finish();
        }
    }
}
