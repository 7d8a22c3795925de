/*
 * Draws the animated overlay on top of the camera preview, reading the activity's state, timers
 * and detected colour on each redraw. A fixed marker and a rotating, pulsing marker are drawn at
 * the centre in every state. State 2 adds an expanding ripple. States 3 and 4 add a fading
 * full-screen tint, a burst image and a caption that grows and then squashes flat. Redraws come
 * from the preview callback's invalidate call once per processed frame, so the angle advances once
 * per redraw rather than per unit of time.
 */
package renvorix.iracam2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

public class EffectView extends View {
	final MainActivity activity;

	private Paint paint = new Paint();
	private Matrix matrix = new Matrix();
	private Bitmap maker1Bitmap = null;
	private Bitmap maker2Bitmap = null;
	private Bitmap finish3Bitmap = null;
	private Bitmap finish4Bitmap = null;
	private Bitmap effect1Bitmap = null;
	private Bitmap effect2Bitmap = null;
	private Bitmap waveBitmap = null;

	/**
	 * Rotation in degrees of the second marker, kept in [0, 360); it also drives that marker's
	 * alpha pulse.
	 */
	private float angle = 0.0f;

	public EffectView(MainActivity activity, Context context) {
		super(context);
		this.activity = activity;

		// All seven images are decoded once here and reused on every draw.
		maker1Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.maker1);
		maker2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.maker2);
		finish3Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.finish3);
		finish4Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.finish4);
		effect1Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.effect1);
		effect2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.effect2);
		waveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wave);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The angle advances 2 degrees per redraw while the idle state sees green, during timing,
		// and during success, and is frozen otherwise; at the requested 30 fps a full turn takes
		// 180 frames, six seconds.
		if (activity.state == 1 && activity.detectColor() == 2) angle += 2.0f;
		if (activity.state == 2) angle += 2.0f;
		if (activity.state == 3) angle += 2.0f;
		// One subtraction is enough because the state checks above are exclusive, so each redraw
		// adds at most 2 degrees.
		if (angle >= 360.0f) angle -= 360.0f;

		paint.reset();
		paint.setAlpha(255);
		matrix.reset();
		// Each draw moves the image centre to the origin, rotates or scales about it, then moves
		// it to the target point; in another order the image would turn about its corner.
		matrix.postTranslate(-maker1Bitmap.getWidth()/2, -maker1Bitmap.getHeight()/2);
		matrix.postRotate(0.0f);
		matrix.postTranslate(canvas.getWidth() * 0.5f, canvas.getHeight() * 0.5f);
		canvas.drawBitmap(maker1Bitmap, matrix, paint);

		paint.reset();
		// Alpha swings between 80 and 240 around 160, with five pulses per turn: angle 18 gives
		// sin(90°) = 1 and alpha 240.
		paint.setAlpha(160 + (int)(80.0 * Math.sin(5.0f * angle * Math.PI / 180.0)));
		matrix.reset();
		matrix.postTranslate(-maker2Bitmap.getWidth()/2, -maker2Bitmap.getHeight()/2);
		matrix.postRotate(angle);
		matrix.postTranslate(canvas.getWidth() * 0.5f, canvas.getHeight() * 0.5f);
		canvas.drawBitmap(maker2Bitmap, matrix, paint);

		if (activity.state == 2) {
			// Seconds since the timer started; the ripple plays only during the first second.
			float t = (System.currentTimeMillis() - activity.shootStartTime) / 1000.0f;
			if (0.0f <= t && t <= 1.0f) {
				// The square root makes the ripple grow fast and then slow down: t = 0.25 gives
				// scale 0.5 and alpha 191.
				float s = (float) Math.sqrt(t);
				paint.reset();
				paint.setAlpha((int) (255.0f * (1.0f - t)));
				matrix.reset();
				matrix.postTranslate(-waveBitmap.getWidth()/2, -waveBitmap.getHeight()/2);
				matrix.postScale(s, s);
				matrix.postTranslate(canvas.getWidth() * 0.5f, canvas.getHeight() * 0.5f);
				canvas.drawBitmap(waveBitmap, matrix, paint);
		 	}
		}

		if (activity.state == 3) {
			// Elapsed time in hundredths of a second; the result states last until t = 300, when
			// the preview callback calls resetState after 3000 ms.
			int t = (int) (System.currentTimeMillis() - activity.stateStartTime) / 10;

			if (t <= 260) {
				paint.reset();
				// The yellow tint fades from alpha 130 at t = 0 to 0 at t = 260.
				paint.setARGB(130 - t / 2, 255, 255, 0);
				canvas.drawRect(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(), paint);
			}

			if (t <= 255) {
				// Scale is relative to the canvas width: the burst starts at half the width and
				// reaches 3.05 widths at t = 255, while alpha falls to 0 and rotation reaches 204
				// degrees.
				float s = (0.5f + 0.01f * t) * canvas.getWidth() / effect2Bitmap.getWidth();
				paint.reset();
				paint.setAlpha(255 - t);
				matrix.reset();
				matrix.postTranslate(-effect2Bitmap.getWidth()/2, -effect2Bitmap.getHeight()/2);
				matrix.postScale(s, s);
				matrix.postRotate(0.8f * t);
				matrix.postTranslate(canvas.getWidth() * 0.5f, canvas.getHeight() * 0.5f);
				canvas.drawBitmap(effect2Bitmap, matrix, paint);
			}

			if (t <= 250) {
				// The caption grows from 1.0 to 1.25 by t = 250, which matches the 1.25 start of
				// the next branch, so there is no jump.
				float s = 1.0f + 0.001f * t;
				paint.reset();
				paint.setAlpha(255);
				matrix.reset();
				matrix.postTranslate(-finish3Bitmap.getWidth()/2, -finish3Bitmap.getHeight()/2);
				matrix.postScale(s, s);
				// Captions sit at 35% of the canvas height, above the centre markers.
				matrix.postTranslate(canvas.getWidth() * 0.5f, canvas.getHeight() * 0.35f);
				canvas.drawBitmap(finish3Bitmap, matrix, paint);
			}
			else if (t <= 281) {
				paint.reset();
				paint.setAlpha(255 - (t - 250) * 8);
				matrix.reset();
				matrix.postTranslate(-finish3Bitmap.getWidth()/2, -finish3Bitmap.getHeight()/2);
				// Over 31 more steps the caption widens and flattens while it fades: at t = 281
				// the scale is 2.49 by 0.01 and alpha is 7, and after that it is no longer drawn.
				matrix.postScale(1.25f + (t - 250) * 0.04f, 1.25f - (t - 250) * 0.04f);
				matrix.postTranslate(canvas.getWidth() * 0.5f, canvas.getHeight() * 0.35f);
				canvas.drawBitmap(finish3Bitmap, matrix, paint);
			}
		}

		if (activity.state == 4) {
			int t = (int) (System.currentTimeMillis() - activity.stateStartTime) / 10;

			if (t <= 300) {
				paint.reset();
				// The red tint fades from 150 and reaches 0 at t = 300, the moment the state is
				// reset.
				paint.setARGB(150 - t / 2, 255, 0, 0);
				canvas.drawRect(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(), paint);
			}

			if (t <= 85) {
				// The failure burst starts at 1.5 canvas widths and fades three times faster than
				// the success burst, reaching alpha 0 and 3.2 widths at t = 85.
				float s = (1.5f + 0.02f * t) * canvas.getWidth() / effect1Bitmap.getWidth();
				paint.reset();
				paint.setAlpha(255 - 3 * t);
				matrix.reset();
				matrix.postTranslate(-effect1Bitmap.getWidth()/2, -effect1Bitmap.getHeight()/2);
				matrix.postScale(s, s);
				matrix.postTranslate(canvas.getWidth() * 0.5f, canvas.getHeight() * 0.5f);
				canvas.drawBitmap(effect1Bitmap, matrix, paint);
			}

			// Uses the same grow-then-squash caption timing as state 3, with the failure image.
			if (t <= 250) {
				float s = 1.0f + 0.001f * t;
				paint.reset();
				paint.setAlpha(255);
				matrix.reset();
				matrix.postTranslate(-finish4Bitmap.getWidth()/2, -finish4Bitmap.getHeight()/2);
				matrix.postScale(s, s);
				matrix.postTranslate(canvas.getWidth() * 0.5f, canvas.getHeight() * 0.35f);
				canvas.drawBitmap(finish4Bitmap, matrix, paint);
			}
			else if (t <= 281) {
				paint.reset();
				paint.setAlpha(255 - (t - 250) * 8);
				matrix.reset();
				matrix.postTranslate(-finish4Bitmap.getWidth()/2, -finish4Bitmap.getHeight()/2);
				matrix.postScale(1.25f + (t - 250) * 0.04f, 1.25f - (t - 250) * 0.04f);
				matrix.postTranslate(canvas.getWidth() * 0.5f, canvas.getHeight() * 0.35f);
				canvas.drawBitmap(finish4Bitmap, matrix, paint);
			}
		}
	}
}
