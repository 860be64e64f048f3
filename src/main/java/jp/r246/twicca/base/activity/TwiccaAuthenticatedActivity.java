/*
 * On each resume, checks three things in order: the licence agreement, then pending PIN entry,
 * then whether an account exists. It opens the matching screen for the first check that fails, and
 * onActivityResult closes the activity when any of those screens returns without OK. It also
 * stores agreement acceptance. When an account exists, it shows notifications and may open the
 * about popup first.
 */
package jp.r246.twicca.base.activity;

import android.content.Intent;

import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.login.ManualLoginInputPIN;
import jp.r246.twicca.popup.PopupAboutApi11;
import jp.r246.twicca.settings.SettingsAccount;
import jp.r246.twicca.setup.EndUserLicenceAgreement;
import jp.r246.twicca.notification.Notifications;

public abstract class TwiccaAuthenticatedActivity extends BaseActivity {
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if ( requestCode == 1000002 ) {
			if ( resultCode != RESULT_OK ) {
				finish();
			}
		} else if ( requestCode == 1000001 ) {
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
		} else if ( needsPinInput() ) {
			this.startActivityForResult( new Intent( this, ManualLoginInputPIN.class ), 1000002 );
		} else if ( hasAccount() ) {
			int version = ((TwiccaApplication)getApplication()).versionCode;
			// The popup opens only while the stored popup version is below 1200, and the current
			// versionCode is stored before it opens, so later resumes skip it once versionCode is
			// 1200 or more.
			if ( this.prefs.getInt( "popup.version", 0 ) < 1200 ) {
				prefsEditor.putInt( "popup.version", version );
				prefsEditor.commit();
				this.startActivity( new Intent( this, PopupAboutApi11.class ) );
			}
			Notifications.show( this, 0 );
		} else {
			// The version is recorded here too, before the account screen opens, so the popup
			// check sees the current versionCode after setup.
			int version = ((TwiccaApplication)getApplication()).versionCode;
			prefsEditor.putInt( "popup.version", version );
			prefsEditor.commit();
			this.startActivityForResult( new Intent( this, SettingsAccount.class ), 1000002 );
		}
	}
	
}
