/*
 * Edits the signed-in user's profile: display name, location, web address, bio and icon. onCreate
 * builds a progress dialog and a location-choice dialog, then starts a UserLookupTask for the
 * current screen name. onUsersLoaded fills the fields and shows the icon from the cache directory
 * or starts a DownloadTask, whose onComplete displays it. An icon picked through the gallery and
 * the optional crop step is held in newIcon. On save, a pending icon is uploaded first, and
 * onImageUploaded then chains the ProfileUpdateTask; without one, the update runs directly.
 * onProfileUpdated returns the updated tweet to the caller and finishes.
 */
package jp.r246.twicca.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import jp.r246.twicca.R;
import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.map.MapLocationPicker;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.profile.ImageUploadCallback;
import jp.r246.twicca.profile.ImageUploadTask;
import jp.r246.twicca.profile.ProfileUpdateCallback;
import jp.r246.twicca.profile.ProfileUpdateTask;
import jp.r246.twicca.profile.session.CurrentUser;
import jp.r246.twicca.timelines.image.BitmapCache;
import jp.r246.twicca.timelines.image.DownloadTask;
import jp.r246.twicca.timelines.image.ProgressListener;
import jp.r246.twicca.timelines.model.StringTriple;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.users.UserLookupListener;
import jp.r246.twicca.users.UserLookupTask;

public class SettingsProfile extends BaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener, ImageUploadCallback, ProfileUpdateCallback, ProgressListener, UserLookupListener {

    /**
     * Null until onUsersLoaded stores the looked-up account; the icon-restore and download paths
     * read its file name and thumbnail URL.
     */
    private Tweet profile;
    /**
     * Non-null means an icon has been picked but not yet uploaded; save uses this to decide
     * whether to upload before updating the profile.
     */
    private Bitmap newIcon;

    /* プロフィール変更系 */
    private UserLookupTask profileLoadTask;
    /**
     * Each task field holds the running task and is cleared in its callback, so a non-null value
     * means that request is in flight.
     */
    private DownloadTask iconLoadTask;
    private ImageUploadTask iconUploadTask;
    private ProfileUpdateTask profileUpdateTask;

    /* GUI */
    private EditText nameEdit;    //名前
    private EditText locationEdit;//場所
    private EditText webEdit; //ウェブ
    private EditText bioEdit;  //自己紹介
    private ImageButton gpsButton;

    private ImageView iconView;
    private Button iconSelectButton;
    private Button iconCancelButton;
    private AlertDialog progressDialog;
    private TextView progressText;

    private RadioButton latLngRadio;
    private RadioButton addressRadio;
    private AlertDialog locationDialog;

    protected int timelineIconResolution;

    /**
     * Decodes the whole image at the given URI into newIcon and previews it. Callers pass either
     * an image no larger than 512 pixels on each side or the crop result. Any failure while
     * opening or decoding reports error code 999 through showError.
     */
    private void setIconFromUri(Uri uri) {
        ContentResolver contentResolver = getContentResolver();

        if (contentResolver != null) {
            try {
                this.iconCancelButton.setEnabled(true);
                // The returned stream comes from the content provider; it can throw for a URI that
                // cannot be opened, which the catch below handles.
                InputStream is = contentResolver.openInputStream(uri);

                this.newIcon = BitmapFactory.decodeStream(is);

                this.iconView.setImageBitmap(this.newIcon);
                this.iconCancelButton.setEnabled(true);
            } catch (Exception e) {
                showError(999);
            }
        }
    }

    /*
     * (非 Javadoc)
     * @see ImageUploadCallback#onImageUploaded(int, Tweet)
     */
    @Override
    public final void onImageUploaded(int responseCode, Tweet tweet) {
        // Cleared first so that the field reflects that no upload is running, whatever the
        // outcome.
        iconUploadTask = null;

        // Both 200 and 201 are treated as a successful upload.
        if (responseCode == 200 || responseCode == 201) {
            /* キャッシュアカウントを更新 */
            CurrentUser.getInstance(this).setAccount(tweet);

            /* アイコンを保存したことにする */
            newIcon = null;
            // With newIcon cleared and the cancel button disabled, a later save will not upload
            // the icon again.
            iconCancelButton.setEnabled(false);

            String name = nameEdit.getText().toString();
            String webstr = webEdit.getText().toString();
            String locationStr = locationEdit.getText().toString();
            String descriptionStr = bioEdit.getText().toString();

            // The field values are read at this moment, after the upload, and sent in the same
            // order the direct-save path uses: name, web, location, description.
            profileUpdateTask = new ProfileUpdateTask(this, OAuthSigner.create());
            profileUpdateTask.execute(new String[]{name, webstr, locationStr, descriptionStr});
        } else {
            // The progress dialog was shown by the save click and is not cancelable, so it must be
            // dismissed here or the screen stays blocked.
            showError(responseCode);
            progressDialog.dismiss();
        }
    }

    /*
     * (非 Javadoc)
     * @see ProgressListener#onProgress()
     */
    @Override
    public final void onProgress() {
    }

    /*
     * (非 Javadoc)
     * @see ProfileUpdateCallback#onProfileUpdated(int, Tweet)
     */
    @Override
    public final void onProfileUpdated(int responseCode, Tweet tweet) {
        // Whatever the result, the save flow ends here, so the dialog shown by the save click is
        // dismissed before branching.
        profileUpdateTask = null;

        progressDialog.dismiss();

        // Unlike the upload callback, only 200 counts as success here.
        if (responseCode == 200) {
            Toast.makeText(this, getString(R.string.YOUR_PROFILE_WAS_UPDATED), Toast.LENGTH_SHORT).show();

            /* キャッシュアカウントを更新 */
            CurrentUser.getInstance(this).setAccount(tweet);

            Intent intent = new Intent();
            // The caller receives the updated account under this extra with RESULT_OK; on failure
            // no result is set and the screen stays open.
            intent.putExtra("jp.r246.twicca.STATUS", tweet);
            setResult(Activity.RESULT_OK, intent);

            finish();
        } else {
            showError(responseCode);
        }
    }

    /*
     * (非 Javadoc)
     * @see ProgressListener#onComplete()
     */
    @Override
    public final void onComplete() {
        // Called when a DownloadTask started by this screen finishes. It looks in the cache
        // directory for the profile's iconFileName, shows it if present, and otherwise shows a
        // toast; a null cache directory leaves the view unchanged.
        File dir = TwiccaApplication.getCacheDirectory();

        if (dir != null) {
            File file = new File(dir, this.profile.iconFileName);

            if (file.exists()) {
                Bitmap bitmap = BitmapCache.getInstance().getBitmap(file);
                this.iconView.setImageBitmap(bitmap);
            } else {
                Toast.makeText(this, getString(R.string.FAILED_TO_LOAD_ICON), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /*
     * (非 Javadoc)
     * @see UserLookupListener#onUsersLoaded(int, Tweet)
     */
    @Override
    public final void onUsersLoaded(int responseCode, Tweet account) {
        // The load dialog was cancelable, and onCancel also clears this field; clearing it here
        // stops a later cancel from acting on a finished task.
        profileLoadTask = null;
        progressDialog.dismiss();

        // A null account means the lookup failed, and the screen closes because there is nothing
        // to edit.
        if (account == null) {
            /* ロードが失敗したので閉じる */
            Toast.makeText(this, getString(R.string.FAILED_TO_LOAD_YOUR_PROFILE), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            this.profile = account;

            /* UI をセット */
            this.nameEdit.setText(this.profile.displayName);
            this.locationEdit.setText(this.profile.location);

            // Each key of profile.properties that appears in the description is replaced by the
            // first value of its StringTriple, so the bio box shows the substituted text instead
            // of the raw key.
            String desc = this.profile.description;

            /* プロパティを置き換え */
            for (Object key : this.profile.properties.keySet()) {
                StringTriple value = (StringTriple) this.profile.properties.get(key);
                desc = desc.replace((String) key, value.first);
            }
            this.bioEdit.setText(desc);

            // The same substitution is applied to the web address when the profile URL itself is a
            // properties key.
            if (this.profile.properties.containsKey(this.profile.profileUrl)) {
                StringTriple value = (StringTriple) this.profile.properties.get(this.profile.profileUrl);
                this.webEdit.setText(value.first);
            } else {
                this.webEdit.setText(this.profile.profileUrl);
            }

            /* アイコンを取得 */
            File dir = TwiccaApplication.getCacheDirectory();

            // With no cache directory, the icon is neither read nor downloaded and the view keeps
            // its layout default.
            if (dir != null) {
                File file = new File(dir, account.iconFileName);

                if (file.exists()) {
                    Bitmap bitmap = BitmapCache.getInstance().getBitmap(file);
                    this.iconView.setImageBitmap(bitmap);
                } else {
                    // The download map goes from the thumbnail URL to a file-safe name derived
                    // from it; completion is reported to onComplete.
                    HashMap urls = new HashMap();
                    String url = this.profile.thumbnailUrl;
                    urls.put(url, TweetParser.toFileSafeName(url));

                    this.iconLoadTask = new DownloadTask(this, dir);
                    this.iconLoadTask.execute(new HashMap[]{urls});
                }
            }

            /* 現在のユーザであればキャッシュアカウントを更新 */
            if (getScreenName().equals(this.profile.screenName)) {
                // The cached account is refreshed only when the loaded profile belongs to the
                // active screen name.
                CurrentUser.getInstance(this).setAccount(account);
            }
        }
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results other than RESULT_OK are ignored. Request codes: 1 is the map location picker, 2
        // the image picker, 3 the crop step.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                /* 位置情報選択結果 */
                case 1:
                    if (intent == null) {
                        Toast.makeText(this, getString(R.string.UNKNOWN_ERROR), Toast.LENGTH_SHORT).show();
                    } else {
                        // Every "/" is removed from the returned URI path, so a path of
                        // "/35.0,139.0" becomes "35.0,139.0" as the lat/long choice.
                        this.latLngRadio.setText(intent.getData().getPath().replace("/", ""));

                        // Without a place name in EXTRA_TEXT, the address choice is disabled so it
                        // cannot be copied into the location field.
                        if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                            this.addressRadio.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
                            this.addressRadio.setEnabled(true);
                        } else {
                            this.addressRadio.setText(R.string.COULD_NOT_LOAD_LOCATION_NAME);
                            this.addressRadio.setEnabled(false);
                        }

                        // The user finishes by tapping one of the two radio buttons, which onClick
                        // copies into the location field.
                        this.locationDialog.show();
                    }
                    break;

                /* イメージ選択結果 */
                case 2:
                    // The picker's data URI is read twice, once for bounds and once again later
                    // for the full decode or the crop.
                    Uri uri = intent.getData();
                    ContentResolver contentResolver = getContentResolver();

                    if (contentResolver == null) {
                        showError(999);
                    } else {
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Only the dimensions are decoded here, so a large picture is measured
                            // without allocating its pixels.
                            options.inJustDecodeBounds = true;
                            InputStream is = contentResolver.openInputStream(uri);
                            BitmapFactory.decodeStream(is, null, options);

                            // Larger than 512 on either side goes to cropping: 800x400 is cropped,
                            // 512x512 is used as is.
                            if (options.outWidth > 512 || options.outHeight > 512) {
                                /* 画像を切り抜く */
                                Intent cropIntent = new Intent("com.android.camera.action.CROP");
                                cropIntent.setData(uri);

                                cropIntent.putExtra("aspectX", 1);
                                cropIntent.putExtra("aspectY", 1);
                                cropIntent.putExtra("outputX", 512);
                                cropIntent.putExtra("outputY", 512);
                                cropIntent.putExtra("scale", true);
                                cropIntent.putExtra("noFaceDetection", true);

                                cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                // The crop asks for a square 512x512 result and comes back as
                                // request code 3.
                                startActivityForResult(cropIntent, 3);
                            } else {
                                /* そのまま設定 */
                                setIconFromUri(uri);
                            }
                        } catch (Exception e) {
                            // Any failure while measuring the image abandons the selection
                            // silently, with no error shown.
                            return;
                        }
                    }
                    break;

                /* 画像切り抜き結果 */
                case 3:
                    // The crop activity may return the result location as the action string or as
                    // the data URI; the action is tried first.
                    String url = intent.getAction();
                    Uri croppedUri = null;

                    if (url == null) {
                        croppedUri = intent.getData();
                        if (croppedUri == null)
                            break;
                    } else {
                        try {
                            croppedUri = Uri.parse(url);
                        } catch (Exception e) {
                            break;
                        }
                    }

                    // Reached only with a non-null URI; a missing or unparsable result leaves the
                    // current icon unchanged.
                    setIconFromUri(croppedUri);
                    break;
            }
        }
    }

    /*
     * (非 Javadoc)
     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Only the load dialog can be cancelled, because saving makes it non-cancelable.
        // Cancelling stops the profile lookup and closes the screen, since nothing has been loaded
        // to edit.
        if (this.profileLoadTask != null) {
            this.profileLoadTask.cancel(true);
            this.profileLoadTask = null;
        }
        finish();
    }

    /*
     * (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            /* 保存ボタン */
            case R.id.SettingsSave:

                this.progressText.setText(R.string.UPDATING_);
                // Set to false so the user cannot dismiss the dialog while the upload and update
                // run; it is dismissed only by the callbacks.
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();

                // Without a pending icon, the profile update runs directly; otherwise it runs from
                // onImageUploaded after the upload succeeds.
                if (this.newIcon == null) {
                    /* アイコンの変更はない */
                    String name = this.nameEdit.getText().toString();
                    String webstr = this.webEdit.getText().toString();
                    String locationStr = this.locationEdit.getText().toString();
                    String descriptionStr = this.bioEdit.getText().toString();

                    this.profileUpdateTask = new ProfileUpdateTask(this, OAuthSigner.create());
                    this.profileUpdateTask.execute(new String[]{name, webstr, locationStr, descriptionStr});
                } else {
                    /* アイコンをアップロード */
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // The picked bitmap is re-encoded as PNG at quality 100, and those bytes are
                    // uploaded with the image/png type.
                    this.newIcon.compress(Bitmap.CompressFormat.PNG, 100, os);

                    this.iconUploadTask = new ImageUploadTask(this, os.toByteArray(), "image/png", OAuthSigner.create());
                    this.iconUploadTask.execute();
                }

                break;

            /* キャンセルボタン */
            case R.id.SettingsCancel:
                finish();
                break;

            /* 緯度経度ラジオボタン */
            case R.id.LocationLatLng:
            case R.id.LocationAddress:
                // Both radio buttons share this case: the text of the one tapped becomes the
                // location.
                this.locationEdit.setText(((RadioButton) v).getText().toString());
                this.locationDialog.dismiss();
                break;

            /* 位置情報選択ボタン */
            case R.id.SettingsTwitterGPSButton:
                // Its result arrives in onActivityResult as request code 1.
                startActivityForResult(new Intent(this, MapLocationPicker.class), 1);
                break;

            /* アイコン選択ボタン */
            case R.id.SettingsTwitterIconSelect:
                Intent selectIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
                selectIntent.setType("image/*");
                selectIntent.addCategory(Intent.CATEGORY_OPENABLE);

                // Request code 2; the result may then go through the crop step as code 3.
                startActivityForResult(selectIntent, 2);
                break;

            /* アイコン選択キャンセルボタン */
            case R.id.SettingsTwitterIconCancel:
                // Drops the pending icon so that save will not upload it, then restores the saved
                // icon the same way onUsersLoaded does.
                this.iconCancelButton.setEnabled(false);
                this.newIcon = null;

                File dir = TwiccaApplication.getCacheDirectory();
                if (dir != null) {
                    File file = new File(dir, this.profile.iconFileName);
                    if (file.exists()) {
                        Bitmap bitmap = BitmapCache.getInstance().getBitmap(file);
                        this.iconView.setImageBitmap(bitmap);
                    } else {
                        // A missing cache file is fetched again from the thumbnail URL, and
                        // onComplete shows it.
                        this.iconLoadTask = new DownloadTask(this, dir);

                        HashMap urls = new HashMap();
                        String url = this.profile.thumbnailUrl;
                        urls.put(url, TweetParser.toFileSafeName(url));
                        this.iconLoadTask.execute(new HashMap[]{urls});
                    }
                }
                break;
        }
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceStatus) {
        super.onCreate(savedInstanceStatus);
        setContentView(R.layout.settings_profile);

    	/* UI をインスタンス化 */
        nameEdit = (EditText) findViewById(R.id.SettingsTwitterName);
    	// Input limits are 20 characters for the name, 30 for the location, 100 for the web
    	// address and 160 for the bio.
    	nameEdit.setFilters((new InputFilter[] {new InputFilter.LengthFilter(20)}));
        locationEdit = (EditText) findViewById(R.id.SettingsTwitterLocation);
    	locationEdit.setFilters((new InputFilter[] {new InputFilter.LengthFilter(30)}));
        webEdit = (EditText) findViewById(R.id.SettingsTwitterWeb);
    	webEdit.setFilters((new InputFilter[] {new InputFilter.LengthFilter(100)}));
        bioEdit = (EditText) findViewById(R.id.SettingsTwitterBio);
    	bioEdit.setFilters((new InputFilter[] {new InputFilter.LengthFilter(160)}));
        gpsButton = (ImageButton) findViewById(R.id.SettingsTwitterGPSButton);
        this.iconView = (ImageView) findViewById(R.id.SettingsTwitterIcon);
        this.iconSelectButton = (Button) findViewById(R.id.SettingsTwitterIconSelect);
        this.iconSelectButton.setOnClickListener(this);
        this.iconCancelButton = (Button) findViewById(R.id.SettingsTwitterIconCancel);
        this.iconCancelButton.setOnClickListener(this);
        // Disabled until an icon is actually picked in setIconFromUri.
        this.iconCancelButton.setEnabled(false);

        ImageButton saveButton = (ImageButton) findViewById(R.id.SettingsSave);
        ImageButton cancelButton = (ImageButton) findViewById(R.id.SettingsCancel);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        gpsButton.setOnClickListener(this);

        /* プログレスダイアログ */
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_progress, null);
        ImageView progressImage = (ImageView) layout.findViewById(R.id.ProgressImage);
        this.progressText = (TextView) layout.findViewById(R.id.ProgressText);

        progressImage.startAnimation(anim);

        builder.setView(layout);
        // Back or outside-touch cancel on the progress dialog goes to onCancel, which stops the
        // load and finishes.
        builder.setOnCancelListener(this);
        this.progressDialog = builder.create();

        /* 位置情報選択ダイアログ */
        builder = new AlertDialog.Builder(this);

        layout = (LinearLayout) inflater.inflate(R.layout.dialog_location, null);
        this.latLngRadio = (RadioButton) layout.findViewById(R.id.LocationLatLng);
        this.latLngRadio.setOnClickListener(this);
        this.addressRadio = (RadioButton) layout.findViewById(R.id.LocationAddress);
        this.addressRadio.setOnClickListener(this);

        builder.setView(layout);
        // The location dialog is only created here; onActivityResult fills in its radio texts and
        // shows it.
        this.locationDialog = builder.create();

        /* プロフィール情報を取得 */
        if (profile == null) {
            // The lookup always runs on creation because profile starts out null; its result
            // arrives in onUsersLoaded.
            this.progressText.setText(R.string.LOADING_);
            this.progressDialog.show();

            this.profileLoadTask = new UserLookupTask(this, OAuthSigner.create());
            this.profileLoadTask.execute(new String[]{getScreenName()});
        }

        /* タイムラインのアイコン解像度を取得 */
        this.timelineIconResolution = this.prefs.getInt("timeline.icon.resolution", 1);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
    }
}
