package jp.r246.twicca.setup;

import android.os.Bundle;
import android.view.View;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;

/**
 * Shows the licence agreement. Accepting returns RESULT_OK; declining or backing out does not,
 * and the caller then closes.
 */
public class EndUserLicenceAgreement extends BaseActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        applyTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.end_user_licence_agreement);

        findViewById(R.id.ButtonAccept).setOnClickListener(this);
        findViewById(R.id.ButtonDecline).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any button other than Accept counts as declining.
        if (v.getId() == R.id.ButtonAccept) {
            // Backing out leaves the activity's default RESULT_CANCELED, which the caller treats
            // as a refusal.
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
