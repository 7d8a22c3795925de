/*
 * Hosts the camera game: it opens a portrait, full-width camera preview, stacks the effect overlay
 * on it and keeps the shared state that the preview callback, the overlay and the dialogs read and
 * write. Frames are decoded into the pixel buffer and the centre colour is classified. A
 * main-button press with green at the centre moves the state from 1 to 2, onSuccess or onFailure
 * move it to 3 or 4, and resetState returns it to 1. Sound effects and three looping background
 * tracks are created in onResume and released in onPause.
 */
package renvorix.iracam2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class MainActivity extends Activity implements View.OnClickListener {
	SurfaceView cameraView;
	SurfaceHolder surfaceHolder;
	EffectView effectView;
	final int previewWidth = 640;
	final int previewHeight = 480;
	final int frameRate = 30;
	Camera camera = null;
	/**
	 * ARGB copy of the latest preview frame, filled by decodeYuv and read by detectColor from both
	 * the preview callback and the overlay's draw.
	 */
	int[] pixels = new int[previewWidth * previewHeight];
	private SoundPool soundPool;
	private int[] soundIds = new int[4];
	private MediaPlayer[] bgmPlayers = new MediaPlayer[3];
	/**
	 * Cycles 1, 2, 3 to pick which background track startTimer plays; 0 means none has played yet.
	 */
	private int bgmIndex = 0;
	final int vibrateDuration = 500;
	/**
	 * Sensitivity choice 0, 1 or 2, selecting the low, mid or high colour threshold; it is also
	 * the preselected item in the settings dialog.
	 */
	int level = 1;

	final int lowThreshold = 18;
	final int midThreshold = 36;
	final int highThreshold = 72;

	/**
	 * 1 waits for a start, 2 runs the timer, 3 shows success and 4 shows failure; the preview
	 * callback returns 3 and 4 to 1 after 3000 ms.
	 */
	int state = 1;
	/**
	 * Set on entering state 3 or 4, while shootStartTime is set on entering state 2.
	 */
	long stateStartTime = 0;
	long shootStartTime = 0;

	/**
	 * Any value outside 1 to 9, including 0, maps to the zero image.
	 */
	public int digitDrawable(int val) {
		if (val == 1) {
			return R.drawable.time1;
		} else if (val == 2) {
			return R.drawable.time2;
		} else if (val == 3) {
			return R.drawable.time3;
		} else if (val == 4) {
			return R.drawable.time4;
		} else if (val == 5) {
			return R.drawable.time5;
		} else if (val == 6) {
			return R.drawable.time6;
		} else if (val == 7) {
			return R.drawable.time7;
		} else if (val == 8) {
			return R.drawable.time8;
		} else if (val == 9) {
			return R.drawable.time9;
		} else {
			return R.drawable.time0;
		}
	}

	public void startTimer() {
		state = 2;
		shootStartTime = System.currentTimeMillis();
		
		bgmIndex++;
		// Wraps after 3 so consecutive runs cycle through the three tracks; each track is rewound
		// before it starts, because pausing keeps its position.
		if (bgmIndex == 4) {
			bgmIndex = 1;
		}
		if (bgmIndex == 1) {
			bgmPlayers[0].seekTo(0);
			bgmPlayers[0].start();
		}
		if (bgmIndex == 2) {
			bgmPlayers[1].seekTo(0);
			bgmPlayers[1].start();
		}
		if (bgmIndex == 3) {
			bgmPlayers[2].seekTo(0);
			bgmPlayers[2].start();
		}
		
		soundPool.play(soundIds[0], 1.0f, 1.0f, 0, 0, 1.0f);
	}

	// Converts an NV21 preview frame into ARGB pixels.
	public void decodeYuv(int[] argb, byte[] yuv, int width, int height) {
		final int frameSize = width * height;

		for (int j = 0, yp = 0; j < height; j++) {
			// NV21 stores the full luma plane followed by one interleaved V/U row for every two
			// luma rows, so rows j and j+1 share chroma row j >> 1.
			int uvp = frameSize + (j >> 1) * width;
			int u = 0, v = 0;
			for (int i = 0; i < width; i++, yp++) {
				int y = (0xff & yuv[yp]) - 16;
				if (y < 0)
					y = 0;
				// Each V/U pair covers two horizontal pixels, so it is read only on even columns
				// and reused on the odd one.
				if ((i & 1) == 0) {
					v = 0xff & yuv[uvp++];
					u = 0xff & yuv[uvp++];
					u -= 128;
					v -= 128;
				}
				// Fixed-point conversion scaled by 1024: 1192 is about 1.164 × 1024, so results
				// fall in an 18-bit range that is clamped to 0..262143 below.
				int y1192 = 1192 * y;
				int r = (y1192 + 1634 * v);
				int g = (y1192 - 833 * v - 400 * u);
				int b = (y1192 + 2066 * u);
				if (r < 0)
					r = 0;
				else if (r > 262143)
					r = 262143;
				if (g < 0)
					g = 0;
				else if (g > 262143)
					g = 262143;
				if (b < 0)
					b = 0;
				else if (b > 262143)
					b = 262143;
				// The top 8 bits of each clamped channel go into its own byte, and r << 6 moves
				// bits 10 to 17 up to 16 to 23; luma 235 with neutral chroma gives 1192 × 219 =
				// 261048, which is 254 per channel.
				argb[yp] = 0xff000000 | ((r << 6) & 0xff0000)
						| ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
	}

	public void onSuccess() {
		state = 3;
		stateStartTime = System.currentTimeMillis();

		// Whichever background track is playing is paused; the next startTimer rewinds its own
		// track.
		if (bgmPlayers[0].isPlaying()) {
			bgmPlayers[0].pause();
		}
		if (bgmPlayers[1].isPlaying()) {
			bgmPlayers[1].pause();
		}
		if (bgmPlayers[2].isPlaying()) {
			bgmPlayers[2].pause();
		}
		
		soundPool.play(soundIds[1], 1.0f, 1.0f, 0, 0, 1.0f);
	}

	public void onFailure() {
		state = 4;
		stateStartTime = System.currentTimeMillis();

		if (bgmPlayers[0].isPlaying()) {
			bgmPlayers[0].pause();
		}
		if (bgmPlayers[1].isPlaying()) {
			bgmPlayers[1].pause();
		}
		if (bgmPlayers[2].isPlaying()) {
			bgmPlayers[2].pause();
		}
		
		soundPool.play(soundIds[2], 1.0f, 1.0f, 0, 0, 1.0f);

		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(vibrateDuration);
	}

	public void resetState() {
		state = 1;
	}

	public void showHelp() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setMessage(getString(R.string.app_help));
		dlg.show();
	}

	public void openHomepage() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_hp))));
	}

	public void showSettings() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.setting_title)
		.setSingleChoiceItems(R.array.setting_names, level, new SettingDialogListener(this))
		.show();
	}

	// Samples the centre of the frame: 1 = red, 2 = green, 3 = blue, 0 = none.
	public int detectColor() {
		// Level 0 uses 18, level 1 uses 36 and level 2 uses 72; any other level falls back to 18.
		int th = lowThreshold;
		if (level == 1) th = midThreshold;
		if (level == 2) th = highThreshold;

		// Tests the centre pixel (320, 240) and then its diagonal neighbour (319, 239); the first
		// one that shows a colour decides the result.
		for (int d = 0; d <= 1; d++) {
			int x = previewWidth / 2 - d;
			int y = previewHeight / 2 - d;
			int r = Color.red(pixels[y * previewWidth + x]);
			int g = Color.green(pixels[y * previewWidth + x]);
			int b = Color.blue(pixels[y * previewWidth + x]);

			// A channel must exceed both others by the threshold, but green needs only half of it:
			// at level 1, r 100, g 120, b 90 counts as green because 120 > 118 and 120 > 108.
			if (r > g + th && r > b + th)
				return 1;
			if (g > r + (th / 2) && g > b + (th / 2))
				return 2;
			if (b > r + th && b > g + th)
				return 3;
		}

		return 0;
	}

	/**
	 * The single callback instance that SurfaceCallback registers with the camera.
	 */
	public Camera.PreviewCallback previewCallback = new FramePreviewCallback(this);

	public void configureCamera() {
		// Requests 640×480 NV21 frames at 30 fps, the layout decodeYuv expects, and rotates the
		// preview 90 degrees for the portrait screen.
		Camera.Parameters params = camera.getParameters();
		params.setPreviewSize(previewWidth, previewHeight);
		params.setPreviewFrameRate(frameRate);
		params.setPreviewFormat(ImageFormat.NV21);
		camera.setParameters(params);
		camera.setDisplayOrientation(90);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonMain) {
			int color = detectColor();
			// A run starts only from the idle state, and only while green is at the centre at the
			// moment of the press.
			if (state == 1 && color == 2) {
				startTimer();
			}
		}
		
		if (v.getId() == R.id.buttonHelp) {
			soundPool.play(soundIds[3], 1.0f, 1.0f, 0, 0, 1.0f);
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setItems(R.array.info_names, new InfoDialogListener(this))
			.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Orientation and keep-screen-on are requested before the layout is inflated.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		cameraView = findViewById(R.id.cameraView);
		Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
									.getDefaultDisplay();
		Point p = new Point();
		disp.getSize(p);
		ViewGroup.LayoutParams layoutParams = cameraView.getLayoutParams();
		layoutParams.width = p.x;
		// The rotated preview is 480 wide by 640 tall, so the height is width × 640 / 480; a
		// 1080-pixel-wide screen gives 1440.
		layoutParams.height = (layoutParams.width * previewWidth) / previewHeight;
		cameraView.setLayoutParams(layoutParams);

		// The overlay is added to the container last, so it draws above the children already in
		// it.
		effectView = new EffectView(this, this);
		RelativeLayout container = findViewById(R.id.container);
		container.addView(effectView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		surfaceHolder = cameraView.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
		// The camera is opened and started from the surface callbacks, not here.
		surfaceHolder.addCallback(new SurfaceCallback(this));

		findViewById(R.id.buttonMain).setOnClickListener(this);
		findViewById(R.id.buttonHelp).setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Everything released here is recreated in onResume, which runs again before the activity
		// returns to the foreground.
		soundPool.release();
		bgmPlayers[0].release();
		bgmPlayers[1].release();
		bgmPlayers[2].release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		soundIds[0] = soundPool.load(this, R.raw.s0, 1);
		soundIds[1] = soundPool.load(this, R.raw.s1, 1);
		soundIds[2] = soundPool.load(this, R.raw.s2, 1);
		soundIds[3] = soundPool.load(this, R.raw.s3, 1);

		bgmPlayers[0] = MediaPlayer.create(this, R.raw.b0);
		bgmPlayers[0].setLooping(true);

		bgmPlayers[1] = MediaPlayer.create(this, R.raw.b1);
		bgmPlayers[1].setLooping(true);

		bgmPlayers[2] = MediaPlayer.create(this, R.raw.b2);
		bgmPlayers[2].setLooping(true);
	}

}
