/*
 * Handles each camera preview frame: it converts the frame into the activity's pixel buffer,
 * samples the centre colour and advances the activity's state from it. While timing, it updates a
 * four-digit elapsed-time display, and red or blue at the centre ends the run as failure or
 * success. Success and failure return to the idle state after three seconds. It then redraws the
 * effect overlay and sets the visibility of the guide images and the start button to match the
 * state.
 */
package renvorix.iracam2;

import android.hardware.Camera;
import android.widget.ImageButton;
import android.widget.ImageView;

class FramePreviewCallback implements Camera.PreviewCallback {
	final MainActivity activity;

	FramePreviewCallback(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (camera == null) {
			return;
		}
		// The callback is detached while the frame is processed and reattached on the last line,
		// so no frame is delivered to it in between.
		camera.setPreviewCallback(null);

		activity.decodeYuv(activity.pixels, data, activity.previewWidth, activity.previewHeight);
		int color = activity.detectColor();

		if (activity.state == 2) {
			// Elapsed tenths of a second, capped at 9999 so the four digits show at most 999.9 s;
			// for 1234 the images read 1, 2, 3, 4 from imageTime1 to imageTime4.
			long tenths = (System.currentTimeMillis() - activity.shootStartTime) / 100;
			if (tenths > 9999) tenths = 9999;
			ImageView imageView1 = activity.findViewById(R.id.imageTime1);
			ImageView imageView2 = activity.findViewById(R.id.imageTime2);
			ImageView imageView3 = activity.findViewById(R.id.imageTime3);
			ImageView imageView4 = activity.findViewById(R.id.imageTime4);
			imageView4.setImageResource(activity.digitDrawable((int) (tenths / 1) % 10));
			imageView3.setImageResource(activity.digitDrawable((int) (tenths / 10) % 10));
			imageView2.setImageResource(activity.digitDrawable((int) (tenths / 100) % 10));
			imageView1.setImageResource(activity.digitDrawable((int) (tenths / 1000) % 10));
		}

		// Red is checked first; once onFailure sets state 4, the blue check below cannot also fire
		// on the same frame.
		if (activity.state == 2 && color == 1) {
			activity.onFailure();
		}
		if (activity.state == 2 && color == 3) {
			activity.onSuccess();
		}

		if (activity.state == 3 && System.currentTimeMillis() - activity.stateStartTime >= 3000)
			activity.resetState();
		if (activity.state == 4 && System.currentTimeMillis() - activity.stateStartTime >= 3000)
			activity.resetState();

		// Requests one overlay redraw per processed frame, which is what drives EffectView's
		// animation.
		activity.effectView.invalidate();

		ImageView imageView1 = activity.findViewById(R.id.imageExp1);
		if (activity.state == 1)
			imageView1.setAlpha(1.0f);
		else
			imageView1.setAlpha(0.5f);

		ImageView imageView2 = activity.findViewById(R.id.imageExp2);
		if (activity.state == 2 || activity.state == 4)
			imageView2.setAlpha(1.0f);
		else
			imageView2.setAlpha(0.5f);

		ImageView imageView3 = activity.findViewById(R.id.imageExp3);
		if (activity.state == 2 || activity.state == 3)
			imageView3.setAlpha(1.0f);
		else
			imageView3.setAlpha(0.5f);

		if (activity.state == 1) {
			ImageView imageArrowView = activity.findViewById(R.id.imageArrow);
			imageArrowView.setAlpha(1.0f);

			// In the idle state the start button is visible only while green is at the centre, and
			// the hint image takes its place otherwise.
			if (color == 2) {
				ImageView imageExpbView = activity.findViewById(R.id.imageExpb);
				imageExpbView.setAlpha(0.0f);
				ImageButton imageButton = activity.findViewById(R.id.buttonMain);
				imageButton.setAlpha(1.0f);
			} else {
				ImageView imageExpbView = activity.findViewById(R.id.imageExpb);
				imageExpbView.setAlpha(1.0f);
				ImageButton imageButton = activity.findViewById(R.id.buttonMain);
				imageButton.setAlpha(0.0f);
			}
		} else {
			ImageView imageArrowView = activity.findViewById(R.id.imageArrow);
			imageArrowView.setAlpha(0.0f);
			ImageView imageExpbView = activity.findViewById(R.id.imageExpb);
			imageExpbView.setAlpha(0.0f);
			ImageButton imageButton = activity.findViewById(R.id.buttonMain);
			imageButton.setAlpha(0.0f);
		}

		camera.setPreviewCallback(this);
	}
}
