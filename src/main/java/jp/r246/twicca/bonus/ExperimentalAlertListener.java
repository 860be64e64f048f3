/*
 * Records that the experimental-features warning was acknowledged: when the dialog button is
 * pressed, it writes true under alert.experimentals_features through the activity's preferences
 * editor and commits, so onCreate skips the dialog from then on.
 */
package jp.r246.twicca.bonus;

import android.content.DialogInterface;

/**
 * 試験的機能の警告ダイアログでOKが押されたとき、以後表示しないよう記録するリスナ
 *
 */
final class ExperimentalAlertListener implements DialogInterface.OnClickListener {

	/**
	 * 試験的機能の設定画面
	 */
	final ExperimentalFeatures features;

	/**
	 * インスタンス化
	 * @param opt 試験的機能の設定画面
	 */
	ExperimentalAlertListener(ExperimentalFeatures opt) {
		this.features = opt;
	}

	/**
	 * はいを選択したときに実行
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		features.prefsEditor.putBoolean("alert.experimentals_features", true);
        features.prefsEditor.commit();
	}

}
