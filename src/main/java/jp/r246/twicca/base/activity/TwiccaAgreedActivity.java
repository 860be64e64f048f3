/*
 * Holds an activity behind the licence agreement: each resume opens the agreement screen until it
 * is accepted, and its result either stores acceptance in preferences or closes the activity.
 */
package jp.r246.twicca.base.activity;

import android.content.Intent;

import jp.r246.twicca.setup.EndUserLicenceAgreement;

public abstract class TwiccaAgreedActivity extends BaseActivity {
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if ( requestCode == 1000001 ) {
			if ( resultCode != RESULT_OK ) {
				finish();
			} else {
				prefsEditor.putInt( "eula.version", 1 );
				prefsEditor.commit();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if ( !isEulaAccepted() ) {
			this.startActivityForResult( new Intent( this, EndUserLicenceAgreement.class ), 1000001 );
			return;
		}
	}
	
}
