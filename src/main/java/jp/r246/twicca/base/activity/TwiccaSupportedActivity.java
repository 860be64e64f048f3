/*
 * Runs the same agreement, PIN and account checks as the authenticated base on each resume, and
 * then also requires a licence. An unlicensed account is sent to the shopping screen and this
 * activity finishes. A result other than OK from the agreement, PIN or account screen also closes
 * the activity.
 */
package jp.r246.twicca.base.activity;

import android.content.Intent;

import jp.r246.twicca.billing.Shopping;
import jp.r246.twicca.billing.license.LicenseChecker;
import jp.r246.twicca.login.ManualLoginInputPIN;
import jp.r246.twicca.settings.SettingsAccount;
import jp.r246.twicca.setup.EndUserLicenceAgreement;
import jp.r246.twicca.notification.Notifications;

public abstract class TwiccaSupportedActivity extends BaseActivity {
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
			if ( LicenseChecker.isLicensed() ) {
				Notifications.show( this, 0 );
			} else {
				this.startActivity( new Intent( this, Shopping.class ) );
				// Finishing right after startActivity puts the shopping screen in place of this
				// one, so going back does not land on an unlicensed screen.
				finish();
			}
		} else {
			this.startActivityForResult( new Intent( this, SettingsAccount.class ), 1000002 );
		}
	}
	
}
