/*
 * Dispatches a tap in the info list: row 0 shows help, row 1 opens the homepage and row 2 opens
 * settings, and the dialog closes for any row.
 */
package renvorix.iracam2;

import android.content.DialogInterface;

class InfoDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	InfoDialogListener(MainActivity activity) { this.activity = activity; }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == 0)
			activity.showHelp();
		else if (which == 1)
			activity.openHomepage();
		else if (which == 2)
			activity.showSettings();
		dialog.dismiss();
	}
}
