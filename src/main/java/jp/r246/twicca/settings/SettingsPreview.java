/*
 * Lets the user switch each built-in image-preview activity on or off. onCreate sets each checkbox
 * from whether its previewer component is currently enabled. On save, saveCheck compares each box
 * with the component's current state and records only the differences in changedPrefs, mapping the
 * previewer class to the new Boolean. If anything changed, PreviewApplyTask is handed that map;
 * otherwise, or on cancel, the activity simply finishes. Each checkbox is paired with one
 * previewer class, and that pairing must match in both the load list and the save list.
 */
package jp.r246.twicca.settings;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import java.util.HashMap;
import java.util.Map;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.net.ComponentUtils;
import jp.r246.twicca.preview.image.FlickrImageViewer;
import jp.r246.twicca.preview.image.FxCameraImageViewer;
import jp.r246.twicca.preview.image.HatenaImageViewer;
import jp.r246.twicca.preview.image.ImgLyImageViewer;
import jp.r246.twicca.preview.image.InstagramPreviewer;
import jp.r246.twicca.preview.image.MobyPictureImageViewer;
import jp.r246.twicca.preview.image.MolomeImageViewer;
import jp.r246.twicca.preview.image.MovapicImageViewer;
import jp.r246.twicca.preview.image.OwLyImageViewer;
import jp.r246.twicca.preview.image.PhotozouImageViewer;
import jp.r246.twicca.preview.image.TwippleImageViewer;
import jp.r246.twicca.preview.image.TwitgooImageViewer;
import jp.r246.twicca.preview.image.TwitpicPreviewer;
import jp.r246.twicca.preview.image.VinePreviewer;
import jp.r246.twicca.preview.image.YfrogImageViewer;

public class SettingsPreview extends BaseActivity implements View.OnClickListener {

    /* GUI */
    private ImageButton saveButton;

    /* プレビュー系 */
    private CheckBox twitpicCheck;
    private CheckBox yfrogCheck;
    private CheckBox flickrCheck;
    private CheckBox twitgooCheck;
    private CheckBox imgLyCheck;
    private CheckBox mobyPictureCheck;
    private CheckBox owLyCheck;
    private CheckBox instagramCheck;
    private CheckBox hatenaCheck;
    private CheckBox movapicCheck;
    private CheckBox photozouCheck;
    private CheckBox twippleCheck;
    private CheckBox molomeCheck;
    private CheckBox fxCameraCheck;
    private CheckBox vineCheck;

    /* 変更したコンポーネントの有効状態 */
    Map changedPrefs;

    /**
     * CheckBox のチェック状態が変更されたかどうかを調べて、変更されていれば変更されたアクティビティを記憶する。
     *
     * @param checkBox
     * @param clazz
     */
    private void saveCheck(CheckBox checkBox, Class clazz) {
        // The state is compared again at save time rather than with the value loaded in onCreate,
        // so changedPrefs holds only real changes. Because it is keyed by class, a repeated save
        // overwrites the entry instead of adding a duplicate.
        boolean checked = checkBox.isChecked();
        // The third argument, true, is passed the same way in loadCheck, so loading and saving
        // read the component state identically.
        if (checked != ComponentUtils.isComponentEnabled(this, clazz, true)) {
            changedPrefs.put(clazz, checked);
        }
    }

    /**
     * コンポーネントの有効状態から CheckBox のチェック状態をロードする。
     *
     * @param checkBox
     * @param clazz
     */
    private void loadCheck(CheckBox checkBox, Class clazz) {
        // The checkbox starts from the component's actual enabled state, so with no user edits
        // every saveCheck comparison is equal.
        boolean enabled = ComponentUtils.isComponentEnabled(this, clazz, true);
        checkBox.setChecked(enabled);
    }

    /**
     * GUI イベントハンドラ。
     */
    @Override
    public void onClick(View v) {
        // The cancel button is also wired to this listener, so both buttons are handled by their
        // view id.
        switch (v.getId()) {

            //保存ボタン
            case R.id.SettingsSave:

                PackageManager pm = getPackageManager();

                // Each call pairs a checkbox with the previewer class whose enabled state it
                // controls; adding a previewer needs a matching line here and in onCreate.
                saveCheck(twitpicCheck, TwitpicPreviewer.class);
                saveCheck(yfrogCheck, YfrogImageViewer.class);
                saveCheck(flickrCheck, FlickrImageViewer.class);
                saveCheck(twitgooCheck, TwitgooImageViewer.class);
                saveCheck(imgLyCheck, ImgLyImageViewer.class);
                saveCheck(mobyPictureCheck, MobyPictureImageViewer.class);
                saveCheck(owLyCheck, OwLyImageViewer.class);
                saveCheck(instagramCheck, InstagramPreviewer.class);
                saveCheck(hatenaCheck, HatenaImageViewer.class);
                saveCheck(movapicCheck, MovapicImageViewer.class);
                saveCheck(photozouCheck, PhotozouImageViewer.class);
                saveCheck(twippleCheck, TwippleImageViewer.class);
                saveCheck(molomeCheck, MolomeImageViewer.class);
                saveCheck(fxCameraCheck, FxCameraImageViewer.class);
                saveCheck(vineCheck, VinePreviewer.class);

                // An empty map means nothing differs from the current component states, so no task
                // is started.
                if (changedPrefs.size() > 0) {
                    // The task receives the live changedPrefs map built by the saveCheck calls
                    // above.
                    PreviewApplyTask task = new PreviewApplyTask(this, changedPrefs);
                    task.execute();
                } else {
                    finish();
                }

                break;

            //キャンセルボタン
            case R.id.SettingsCancel:
                // Leaves without touching any component state; unsaved checkbox changes are
                // dropped.
                finish();
                break;
        }
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_preview);

        /* UI をインスタンス化 */
        this.twitpicCheck = (CheckBox) findViewById(R.id.CheckTwitpic);
        this.yfrogCheck = (CheckBox) findViewById(R.id.CheckYfrog);
        this.flickrCheck = (CheckBox) findViewById(R.id.CheckFlickr);
        this.twitgooCheck = (CheckBox) findViewById(R.id.CheckTwitgoo);
        this.imgLyCheck = (CheckBox) findViewById(R.id.CheckImgLy);
        this.mobyPictureCheck = (CheckBox) findViewById(R.id.CheckMobyPicture);
        this.owLyCheck = (CheckBox) findViewById(R.id.CheckOwLy);
        this.instagramCheck = (CheckBox) findViewById(R.id.CheckInstagram);
        this.hatenaCheck = (CheckBox) findViewById(R.id.CheckHatenaFotolife);
        this.movapicCheck = (CheckBox) findViewById(R.id.CheckKeitaiHyakkei);
        this.photozouCheck = (CheckBox) findViewById(R.id.CheckPhotozou);
        this.twippleCheck = (CheckBox) findViewById(R.id.CheckTwipplePhoto);
        this.molomeCheck = (CheckBox) findViewById(R.id.CheckMolome);
        this.fxCameraCheck = (CheckBox) findViewById(R.id.CheckFxCamera);
        this.vineCheck = (CheckBox) findViewById(R.id.CheckVine);

        this.saveButton = (ImageButton) findViewById(R.id.SettingsSave);
        ImageButton previewButton = (ImageButton) findViewById(R.id.SettingsCancel);

        this.saveButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);

        // Created before any click can reach saveCheck, which writes into it.
        this.changedPrefs = new HashMap();

        /* 各プレビューの有効状態をロード */
        PackageManager pm = getPackageManager();

        // Both buttons are already wired above, but the boxes get their states here, after
        // changedPrefs exists.
        loadCheck(this.twitpicCheck, TwitpicPreviewer.class);
        loadCheck(this.yfrogCheck, YfrogImageViewer.class);
        loadCheck(this.flickrCheck, FlickrImageViewer.class);
        loadCheck(this.imgLyCheck, ImgLyImageViewer.class);
        loadCheck(this.twitgooCheck, TwitgooImageViewer.class);
        loadCheck(this.mobyPictureCheck, MobyPictureImageViewer.class);
        loadCheck(this.owLyCheck, OwLyImageViewer.class);
        loadCheck(this.instagramCheck, InstagramPreviewer.class);
        loadCheck(this.hatenaCheck, HatenaImageViewer.class);
        loadCheck(this.movapicCheck, MovapicImageViewer.class);
        loadCheck(this.photozouCheck, PhotozouImageViewer.class);
        loadCheck(this.twippleCheck, TwippleImageViewer.class);
        loadCheck(this.molomeCheck, MolomeImageViewer.class);
        loadCheck(this.fxCameraCheck, FxCameraImageViewer.class);
        loadCheck(this.vineCheck, VinePreviewer.class);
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
