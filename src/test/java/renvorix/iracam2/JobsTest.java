/*
 * Each test launches MainActivity with an open camera surface, feeds solid-colour NV21 frames
 * through the camera's preview callback, then reads back the activity's state, view alphas, digit
 * images, sounds and overlay drawing. The state field goes from 1 to 2 when the main button is
 * clicked on a green centre, then to 3 on blue or 4 on red. It returns to 1 on a later frame once
 * stateStartTime has been moved back 3000 ms. Tests shift shootStartTime and stateStartTime
 * backwards instead of waiting, so the next frame shown sees that much elapsed time. Frame and
 * playback helpers come statically from MainActivityTest.
 */
package renvorix.iracam2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renvorix.iracam2.MainActivityTest.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.widget.ImageView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 3 to 14 of jobs.md, each driven through the launched MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	/** Green by a margin of about 22: green at level 1 (mid), not at level 2 (high). */
	static final byte[] FAINT_GREEN = frame(126, 120, 120);

	/**
	 * Kept as a field so a test can drive pause and resume on the same activity later.
	 */
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void setUp() {
		controller = launch();
		activity = controller.get();
		// The surface callbacks create activity.camera, and show() calls into that camera, so
		// every test needs this before its first frame.
		openSurface(activity);
	}

	/**
	 * Shows green first because the main button starts a run only while the centre reads green in
	 * state 1. After a grey frame the click does nothing.
	 */
	void startRun() {
		show(activity, GREEN);
		activity.findViewById(R.id.buttonMain).performClick();
	}

	float alpha(int id) {
		return activity.findViewById(id).getAlpha();
	}

	/**
	 * Identifies the digit an ImageView shows by the resource id its drawable was created from, so
	 * tests compare against R.drawable.time0 to time9.
	 */
	int digit(int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Draws effectView into an offscreen canvas and returns Robolectric's text description of the
	 * draw calls. When any rectangle was drawn, the last one's paint colour is appended in hex as
	 * "tint ...", so tests can match it as a substring.
	 */
	String drawOverlay() {
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 426, Bitmap.Config.ARGB_8888));
		activity.effectView.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		return shadow.getDescription() + (shadow.getRectPaintHistoryCount() > 0
				? "\ntint " + Integer.toHexString(shadow.getLastDrawnRect().paint.getColor()) : "");
	}

	/**
	 * The help button opens an AlertDialog, and the newest dialog Robolectric has seen is that
	 * menu.
	 */
	AlertDialog openInfoMenu() {
		activity.findViewById(R.id.buttonHelp).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void colourAtTheCentre() {
		// The array order matches detectColor's return codes: 0 grey, 1 red, 2 green, 3 blue.
		byte[][] frames = {GREY, RED, GREEN, BLUE};
		for (int color = 0; color < frames.length; color++) {
			show(activity, frames[color]);
			assertEquals(color, activity.detectColor());
		}
	}

	@Test
	public void idleScreenFollowsTheCentre() {
		// On a green centre while idle, the main button and arrow show, imageExpb hides, and exp1
		// is lit while exp2 and exp3 stay half dimmed.
		show(activity, GREEN);
		assertEquals(1f, alpha(R.id.buttonMain), 0);
		assertEquals(0f, alpha(R.id.imageExpb), 0);
		assertEquals(1f, alpha(R.id.imageArrow), 0);
		assertEquals(1f, alpha(R.id.imageExp1), 0);
		assertEquals(0.5f, alpha(R.id.imageExp2), 0);
		assertEquals(0.5f, alpha(R.id.imageExp3), 0);
		// Grey swaps them: the button hides and imageExpb shows.
		show(activity, GREY);
		assertEquals(0f, alpha(R.id.buttonMain), 0);
		assertEquals(1f, alpha(R.id.imageExpb), 0);
		// A result colour while idle neither starts nor ends anything.
		show(activity, RED);
		show(activity, BLUE);
		assertEquals(1, activity.state);
		assertFalse(sounds(activity).wasResourcePlayed(R.raw.s1));
		assertFalse(sounds(activity).wasResourcePlayed(R.raw.s2));
	}

	@Test
	public void startButtonStartsOnlyWhenIdleOnGreen() {
		show(activity, GREY);
		activity.findViewById(R.id.buttonMain).performClick();
		assertEquals(1, activity.state);
		assertFalse(sounds(activity).wasResourcePlayed(R.raw.s0));

		startRun();
		assertEquals(2, activity.state);
		assertTrue(music(activity, 0).isPlaying());
		assertTrue(sounds(activity).wasResourcePlayed(R.raw.s0));
		show(activity, GREEN);
		assertEquals(0f, alpha(R.id.buttonMain), 0);
		assertEquals(0f, alpha(R.id.imageArrow), 0);
		assertEquals(1f, alpha(R.id.imageExp2), 0);
		assertEquals(1f, alpha(R.id.imageExp3), 0);

		// A second click during a run must not restart it, so shootStartTime is unchanged and the
		// second track never starts.
		long started = activity.shootStartTime;
		activity.findViewById(R.id.buttonMain).performClick();
		assertEquals(started, activity.shootStartTime);
		assertFalse(music(activity, 1).isPlaying());
	}

	@Test
	public void timerShowsTenthsUpTo999point9() {
		startRun();
		// 12,345 ms elapsed must show as the digits 0, 1, 2, 3, so the last image is tenths of a
		// second.
		activity.shootStartTime = System.currentTimeMillis() - 12_345;
		show(activity, GREY);
		assertEquals(R.drawable.time0, digit(R.id.imageTime1));
		assertEquals(R.drawable.time1, digit(R.id.imageTime2));
		assertEquals(R.drawable.time2, digit(R.id.imageTime3));
		assertEquals(R.drawable.time3, digit(R.id.imageTime4));

		// 2,000,000 ms is 2000 s, more than four digits hold, so every digit must read 9 rather
		// than wrap.
		activity.shootStartTime = System.currentTimeMillis() - 2_000_000;
		show(activity, GREY);
		for (int id : new int[] {R.id.imageTime1, R.id.imageTime2, R.id.imageTime3, R.id.imageTime4}) {
			assertEquals(R.drawable.time9, digit(id));
		}
	}

	@Test
	public void blueEndsInSuccessThenIdleAndTheNextTrack() {
		startRun();
		show(activity, BLUE);
		assertEquals(3, activity.state);
		assertFalse(music(activity, 0).isPlaying());
		assertTrue(sounds(activity).wasResourcePlayed(R.raw.s1));
		// After success exp3 is lit and exp2 returns to half.
		assertEquals(1f, alpha(R.id.imageExp3), 0);
		assertEquals(0.5f, alpha(R.id.imageExp2), 0);

		// A green frame during success must not end it early; only after stateStartTime is moved
		// back 3000 ms does the next frame return to state 1.
		show(activity, GREEN);
		assertEquals(3, activity.state);
		activity.stateStartTime -= 3000;
		show(activity, GREEN);
		assertEquals(1, activity.state);

		// This click plays track 1, not 0, so each new run moves on to the next background track.
		activity.findViewById(R.id.buttonMain).performClick();
		assertEquals(2, activity.state);
		assertTrue(music(activity, 1).isPlaying());
	}

	@Test
	public void redEndsInFailureBeforeBlue() {
		// A blue frame whose centre pixel gets red values: Y at row 240, column 320, and the V, U
		// pair at chroma row 120. The result must still be failure, so only the centre decides the
		// colour.
		byte[] blueWithRedCentre = frame(41, 240, 110);
		blueWithRedCentre[240 * W + 320] = (byte) 82;
		blueWithRedCentre[W * H + 120 * W + 320] = (byte) 240;
		blueWithRedCentre[W * H + 120 * W + 321] = (byte) 90;

		startRun();
		show(activity, blueWithRedCentre);
		assertEquals(4, activity.state);
		assertFalse(music(activity, 0).isPlaying());
		assertTrue(sounds(activity).wasResourcePlayed(R.raw.s2));
		assertFalse(sounds(activity).wasResourcePlayed(R.raw.s1));
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// Failure also vibrates for 500 ms.
		assertEquals(500, shadowOf(vibrator).getMilliseconds());

		show(activity, GREY);
		assertEquals(4, activity.state);
		activity.stateStartTime -= 3000;
		show(activity, GREY);
		assertEquals(1, activity.state);
	}

	@Test
	public void overlayAnimatesByState() {
		show(activity, GREY);
		// Only a substring of the description is matched, so the rest of the matrix chain and any
		// other draws may change without failing the test.
		assertTrue(drawOverlay().contains("maker2 transformed by Matrix[pre=[], set={}, post=[translate -48.0 -48.0, rotate 0.0"));
		show(activity, GREEN);
		assertTrue(drawOverlay().contains("rotate 2.0"));

		startRun();
		String timing = drawOverlay();
		assertTrue(timing.contains("rotate 4.0"));
		assertTrue(timing.contains("drawable/wave"));
		// Moving the run start back 1500 ms removes the wave drawable, so it is drawn only early
		// in a run.
		activity.shootStartTime -= 1500;
		assertFalse(drawOverlay().contains("drawable/wave"));

		show(activity, BLUE);
		String success = drawOverlay();
		assertTrue(success.contains("drawable/effect2"));
		assertTrue(success.contains("drawable/finish3"));
		// The tint is the paint's ARGB colour in the hex form drawOverlay builds.
		assertTrue(success.contains("tint 82ffff00"));

		// Ages the success state so that startRun's green frame first returns to idle, and its
		// click then starts a second run.
		activity.stateStartTime -= 3000;
		startRun();
		show(activity, RED);
		String failure = drawOverlay();
		assertTrue(failure.contains("drawable/effect1"));
		assertTrue(failure.contains("drawable/finish4"));
		assertTrue(failure.contains("tint 96ff0000"));
		assertTrue(failure.contains("rotate 8.0"));
	}

	@Test
	public void infoMenuListsItsItemsWithAClick() {
		AlertDialog menu = openInfoMenu();
		assertTrue(sounds(activity).wasResourcePlayed(R.raw.s3));
		// The menu's items are exactly the info_names string array, in order.
		assertArrayEquals(activity.getResources().getStringArray(R.array.info_names), shadowOf(menu).getItems());
	}

	@Test
	public void helpShowsTheHelpText() {
		AlertDialog menu = openInfoMenu();
		// Item 0 closes the menu and opens a new dialog whose message is the help text.
		shadowOf(menu).clickOnItem(0);
		assertFalse(menu.isShowing());
		assertEquals(activity.getString(R.string.app_help),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void homepageOpensTheLink() {
		// Item 1 starts an ACTION_VIEW intent carrying the link_hp string as its data.
		shadowOf(openInfoMenu()).clickOnItem(1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(activity.getString(R.string.link_hp), intent.getDataString());
	}

	@Test
	public void infoIndexOutsideTheMenuOnlyDismisses() {
		AlertDialog menu = openInfoMenu();
		// Index 3 is passed straight to a new listener. It must close the menu without opening a
		// dialog or starting an activity.
		new InfoDialogListener(activity).onClick(menu, 3);
		assertFalse(menu.isShowing());
		assertSame(menu, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void sensitivityChoiceBecomesTheLevel() {
		// FAINT_GREEN reads as green at the starting level 1.
		show(activity, FAINT_GREEN);
		assertEquals(2, activity.detectColor());

		shadowOf(openInfoMenu()).clickOnItem(2);
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.setting_title), shadowOf(settings).getTitle().toString());
		assertArrayEquals(activity.getResources().getStringArray(R.array.setting_names), shadowOf(settings).getItems());
		// The preselected choice is the current level, 1.
		assertEquals(1, settings.getListView().getCheckedItemPosition());
		shadowOf(settings).clickOnItem(2);
		assertEquals(2, activity.level);
		// detectColor reads the last frame shown, so without a new frame the same faint green now
		// counts as grey at level 2.
		assertEquals(0, activity.detectColor());

		// Since the centre no longer reads green, the click leaves the state at 1.
		activity.findViewById(R.id.buttonMain).performClick();
		assertEquals(1, activity.state);
	}

	@Test
	public void pauseReleasesAndResumeRebuildsTheSound() {
		// Pausing must release the players, leaving this one in END. Resuming must build new ones
		// that still play when a run starts.
		android.media.MediaPlayer before = music(activity, 0);
		controller.pause();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());
		controller.resume();
		assertNotSame(before, music(activity, 0));

		startRun();
		assertEquals(2, activity.state);
		assertTrue(music(activity, 0).isPlaying());
		assertTrue(sounds(activity).wasResourcePlayed(R.raw.s0));
	}
}
