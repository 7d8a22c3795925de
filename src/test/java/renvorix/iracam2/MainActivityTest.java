/*
 * Shared helpers for the activity tests. launch resolves the launcher intent through the package
 * manager and builds MainActivity with Robolectric. openSurface replays the surface callbacks that
 * open the camera. frame builds single-colour NV21 buffers, and show hands one to the camera's
 * preview callback. music and sounds reach the private bgmPlayers and soundPool fields by
 * reflection. The test checks layout, camera parameters, and that destroying the surface releases
 * the camera while recreating it opens a new one.
 */
package renvorix.iracam2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** The start: launches the app as Android would and runs the camera preview (jobs 1 and 2). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The preview size the activity configures, as asserted below. frame() and the centre-pixel
	 * index arithmetic in JobsTest depend on it.
	 */
	static final int W = 640, H = 480;

	/** Resolves the launcher intent and drives MainActivity through create, start and resume. */
	static ActivityController<MainActivity> launch() {
		// Gives every media source a default MediaInfo, so the shadow players the activity creates
		// can be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(launcher, 0);
		// Fails if the manifest routes the launcher intent to any other activity.
		assertEquals(MainActivity.class.getName(), info.activityInfo.name);
		Intent start = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
		return Robolectric.buildActivity(MainActivity.class, start).create().start().resume().visible();
	}

	/** The surface's callbacks as Android calls them when the surface is made. */
	static void openSurface(MainActivity activity) {
		for (SurfaceHolder.Callback callback : callbacks(activity)) {
			callback.surfaceCreated(activity.surfaceHolder);
			// The 1080 by 1440 size matches a 4:3 portrait preview at 1080 wide.
			callback.surfaceChanged(activity.surfaceHolder, 0, 1080, 1440);
		}
	}

	static Iterable<SurfaceHolder.Callback> callbacks(MainActivity activity) {
		return shadowOf(activity.cameraView).getFakeSurfaceHolder().getCallbacks();
	}

	/** An NV21 frame of the preview size in one colour (video-range Y, U, V). */
	static byte[] frame(int y, int u, int v) {
		// NV21 holds a full Y plane followed by one interleaved V,U pair per 2x2 block: 307,200 +
		// 153,600 = 460,800 bytes for 640x480.
		byte[] frame = new byte[W * H * 3 / 2];
		Arrays.fill(frame, 0, W * H, (byte) y);
		// Even offsets take V and odd offsets take U, because NV21 stores chroma as V then U.
		for (int i = W * H; i < frame.length; i += 2) {
			frame[i] = (byte) v;
			frame[i + 1] = (byte) u;
		}
		return frame;
	}

	static final byte[] RED = frame(82, 90, 240), GREEN = frame(145, 54, 34),
			BLUE = frame(41, 240, 110), GREY = frame(126, 128, 128);

	static void show(MainActivity activity, byte[] frame) {
		shadowOf(activity.camera).invokePreviewCallback(frame);
	}

	static MediaPlayer music(MainActivity activity, int i) {
		// Reads the private player array by name; indexes 0 to 2 hold the three looping tracks.
		return ReflectionHelpers.<MediaPlayer[]>getField(activity, "bgmPlayers")[i];
	}

	static ShadowSoundPool sounds(MainActivity activity) {
		return shadowOf(ReflectionHelpers.<android.media.SoundPool>getField(activity, "soundPool"));
	}

	@Test
	public void launchesAndRunsThePreview() {
		MainActivity activity = launch().get();
		assertNotNull(activity.findViewById(R.id.imageTime1));
		int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		assertEquals(screenWidth, activity.cameraView.getLayoutParams().width);
		// The view keeps the camera's 4:3 ratio turned upright; for example, a width of 1080 gives
		// 1080 * 640 / 480 = 1440.
		assertEquals(screenWidth * 640 / 480, activity.cameraView.getLayoutParams().height);
		ViewGroup container = activity.findViewById(R.id.container);
		// effectView must be the last child so it draws above the preview.
		assertSame(activity.effectView, container.getChildAt(container.getChildCount() - 1));
		assertTrue(activity.findViewById(R.id.buttonMain).isClickable());
		assertTrue(activity.findViewById(R.id.buttonHelp).isClickable());
		for (int i = 0; i < 3; i++) {
			assertTrue(music(activity, i).isLooping());
		}

		openSurface(activity);
		Camera camera = activity.camera;
		assertSame(activity.surfaceHolder, shadowOf(camera).getPreviewDisplay());
		Camera.Parameters params = camera.getParameters();
		assertEquals(W, params.getPreviewSize().width);
		assertEquals(H, params.getPreviewSize().height);
		assertEquals(ImageFormat.NV21, params.getPreviewFormat());
		assertEquals(30, params.getPreviewFrameRate());
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		assertTrue(shadowOf(camera).isPreviewing());
		show(activity, GREEN);
		assertEquals(2, activity.detectColor());

		// Destroying the surface must release the camera and null the field; a fresh openSurface
		// must then open a different camera and preview again.
		for (SurfaceHolder.Callback callback : callbacks(activity)) {
			callback.surfaceDestroyed(activity.surfaceHolder);
		}
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(null, activity.camera);
		openSurface(activity);
		assertNotSame(camera, activity.camera);
		assertTrue(shadowOf(activity.camera).isPreviewing());
	}
}
