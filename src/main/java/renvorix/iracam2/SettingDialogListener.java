/*
 * Stores the chosen row index directly as the activity's sensitivity level and closes the dialog.
 */
package renvorix.iracam2;

import android.content.DialogInterface;

class SettingDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	SettingDialogListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.level = which;
		dialog.dismiss();
	}
}
