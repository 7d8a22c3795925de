/*
 * Ties the camera's lifetime to the preview surface: the camera is opened and bound when the
 * surface is created, configured and started whenever the surface changes, and released when it is
 * destroyed.
 */
package renvorix.iracam2;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

class SurfaceCallback implements SurfaceHolder.Callback {
	final MainActivity activity;

	SurfaceCallback(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (activity.camera == null)
			return;
		activity.camera.setPreviewCallback(null);
		activity.camera.stopPreview();
		// Preview only ever starts here, after configureCamera has set the frame size and format
		// that decodeYuv depends on.
		activity.configureCamera();
		activity.camera.setPreviewCallback(activity.previewCallback);
		activity.camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (activity.camera == null)
			activity.camera = Camera.open();
		if (activity.camera != null) {
			try {
				activity.camera.setPreviewDisplay(activity.surfaceHolder);
			} catch (IOException e) {
				// On failure the camera is released and set to null, so surfaceChanged returns
				// early instead of using it.
				activity.camera.setPreviewCallback(null);
				activity.camera.stopPreview();
				activity.camera.release();
				activity.camera = null;
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (activity.camera != null) {
			activity.camera.setPreviewCallback(null);
			activity.camera.stopPreview();
			activity.camera.release();
			activity.camera = null;
		}
	}
}
