/*
 * Robolectric tests for MainActivity's presentation timer, driving the real screen through its
 * buttons and number pickers and checking the results on shadowed Android services. Each test
 * opens a fresh activity, sets the minute and second pickers, clicks buttons, then advances the
 * main looper clock to run the scheduled once-a-second clock updates. Assertions read the vibrator
 * pattern, played sound resources, recorder and player states, toasts and MediaStore inserts. The
 * DeviceRecorder shadow makes MediaRecorder throw where a device would, so start/end handling of a
 * failed recorder is exercised too.
 */
package com.lanririo.presentationtimer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.NumberPicker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DeviceRecorder.class)
public class MainActivityTest {
	/** Fails as a device's recorder does: start() with the microphone busy, stop() unless recording. */
	@Implements(MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {
		/**
		 * Static, so it is shared by every recorder and survives between tests; openScreen resets
		 * it before each one.
		 */
		static boolean microphoneBusy;

		@Implementation
		protected void start() {
			if (microphoneBusy) {
				throw new RuntimeException("start failed.");
			}
			super.start();
		}

		@Implementation
		protected void stop() {
			// Stopping a recorder that was never started or already stopped throws, so a test
			// fails if the activity stops one out of order.
			if (getState() != STATE_RECORDING) {
				throw new IllegalStateException();
			}
			super.stop();
		}
	}

	private static final String RECORDED_FILE = "/sdcard/recorded.mp4";
	private static final String REFUSED = "현재 사용할 수 없는 버튼 입니다.";

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void openScreen() {
		DeviceRecorder.microphoneBusy = false;
		// setup() runs create, start and resume, so the wake lock and first recorder already exist
		// when each test begins.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private void setTimes(int minute, int second, int midMinute, int midSecond) {
		activity.presentationMinute.setValue(minute);
		activity.presentationSecond.setValue(second);
		activity.midMinute.setValue(midMinute);
		activity.midSecond.setValue(midSecond);
	}

	private void idleSeconds(int seconds) {
		// Runs every main-looper task due within the span, so a test can step the clock second by
		// second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private ShadowSoundPool sounds() throws Exception {
		// The sound pool is read by reflection, unlike the fields the other helpers use.
		Field field = MainActivity.class.getDeclaredField("timeSoundPool");
		field.setAccessible(true);
		return shadowOf((SoundPool) field.get(activity));
	}

	private ShadowVibrator vibrator() {
		return shadowOf(activity.timeVibrator);
	}

	private List<ShadowContentResolver.InsertStatement> inserts() {
		return shadowOf(activity.getContentResolver()).getInsertStatements();
	}

	private ShadowMediaPlayer playRecording() {
		// Registers a 60000 ms clip with no preparation delay for the recorded path, so the shadow
		// player can prepare and start it at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RECORDED_FILE),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		activity.playButton.performClick();
		return shadowOf(activity.mediaPlayer);
	}

	@Test
	public void screenOpensWithPickersButtonsWakeLockAndCoinSound() throws Exception {
		NumberPicker[] pickers = { activity.presentationMinute, activity.presentationSecond,
				activity.midMinute, activity.midSecond };
		// Minutes go up to 99 and seconds to 59; none of the pickers wraps.
		int[] maxValues = { 99, 59, 99, 59 };
		for (int i = 0; i < pickers.length; i++) {
			assertEquals(0, pickers[i].getMinValue());
			assertEquals(maxValues[i], pickers[i].getMaxValue());
			assertFalse(pickers[i].getWrapSelectorWheel());
		}
		for (Button button : new Button[] { activity.startButton, activity.endButton,
				activity.playButton, activity.stopButton, activity.restartButton }) {
			assertFalse(button.getText().toString().isEmpty());
		}
		assertTrue(activity.wakeLock.isHeld());

		// Sound index 0 maps to the coin resource.
		activity.PlaySound(0);
		assertTrue(sounds().wasResourcePlayed(R.raw.coin));
	}

	@Test
	public void startWithoutMidAlarmVibratesPlaysCoinCountsAndRecords() throws Exception {
		setTimes(1, 30, 0, 0);
		activity.startButton.performClick();

		// A one-shot pattern (repeat -1) whose first entry is the full time as a delay: 1 min 30 s
		// gives 90000 ms before the end buzz.
		assertArrayEquals(new long[] { 90000, 1000, 2000, 500, 2000 }, vibrator().getPattern());
		assertEquals(-1, vibrator().getRepeat());
		assertTrue(sounds().wasResourcePlayed(R.raw.coin));
		ShadowMediaRecorder recorder = shadowOf(activity.mediaRecorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(RECORDED_FILE, recorder.getOutputPath());
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		idleSeconds(1);
		assertEquals("00:01", activity.recordTimerText.getText().toString());
	}

	@Test
	public void startWithMidAlarmBuzzesAtMidTimeAndAtEnd() {
		setTimes(5, 0, 4, 0);
		activity.startButton.performClick();

		// Worked example: 4 min wait is 240000, then three 100 ms steps, then 300000 - 240000 -
		// 300 = 59700 to reach the 5 min end, then a 500 ms buzz.
		assertArrayEquals(new long[] { 240000, 100, 100, 100, 59700, 500 }, vibrator().getPattern());
	}

	@Test
	public void startIsRefusedWithoutTimeOrWithMidAlarmTooCloseToEnd() throws Exception {
		// All pickers at zero is refused first; then 10 s total with a 6 s mid alarm leaves only 4
		// s, under the 5 s minimum.
		activity.startButton.performClick();
		assertEquals("시간을 설정하여 주시기 바랍니다.", ShadowToast.getTextOfLatestToast());

		setTimes(0, 10, 0, 6);
		activity.startButton.performClick();
		assertEquals("중간 알람설정은 적어도 끝나는 시간과 5초 이상 차이나야 합니다.",
				ShadowToast.getTextOfLatestToast());

		// After both refusals nothing may have started: no pattern, no coin, recorder still
		// initial, clock at 00:00, nothing inserted.
		idleSeconds(15);
		assertNull(vibrator().getPattern());
		assertFalse(sounds().wasResourcePlayed(R.raw.coin));
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, shadowOf(activity.mediaRecorder).getState());
		assertEquals("00:00", activity.recordTimerText.getText().toString());
		assertTrue(inserts().isEmpty());
	}

	@Test
	public void clockCountsUpPlaysCoinAtMidTimeAndEndsByItself() throws Exception {
		setTimes(1, 2, 0, 30);
		activity.startButton.performClick();
		// Start itself plays the coin, so the record is cleared to see only the mid-time coin.
		sounds().clearPlayed();

		idleSeconds(29);
		assertEquals("00:29", activity.recordTimerText.getText().toString());
		assertFalse(sounds().wasResourcePlayed(R.raw.coin));
		idleSeconds(1);
		assertTrue(sounds().wasResourcePlayed(R.raw.coin));
		idleSeconds(30);
		assertEquals("01:00", activity.recordTimerText.getText().toString());
		assertTrue(inserts().isEmpty());

		// At 1 min 2 s the clock ends by itself: the recorder is dropped, the file registered
		// once, and later ticks no longer advance the text.
		idleSeconds(2);
		assertEquals("01:02", activity.recordTimerText.getText().toString());
		assertNull(activity.mediaRecorder);
		assertEquals(1, inserts().size());
		idleSeconds(5);
		assertEquals("01:02", activity.recordTimerText.getText().toString());
	}

	@Test
	public void endButtonVibratesStopsClockAndRecorderAndRegistersRecording() {
		setTimes(0, 10, 0, 0);
		activity.startButton.performClick();
		idleSeconds(3);
		MediaRecorder recorder = activity.mediaRecorder;

		// Ending after 3 s stops the clock at 00:03 and releases the recorder that was captured
		// before the click.
		activity.endButton.performClick();

		assertEquals(1000, vibrator().getMilliseconds());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertEquals(1, inserts().size());
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, inserts().get(0).getUri());
		ContentValues values = inserts().get(0).getContentValues();
		// The MediaStore row carries fixed title, album and artist values plus the file path and
		// MIME type.
		assertEquals("Recorded", values.getAsString(MediaStore.MediaColumns.TITLE));
		assertEquals("Presentation", values.getAsString(MediaStore.Audio.AudioColumns.ALBUM));
		assertEquals("Presentation", values.getAsString(MediaStore.Audio.AudioColumns.ARTIST));
		assertEquals("audio/mp4", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertEquals(RECORDED_FILE, values.getAsString(MediaStore.MediaColumns.DATA));
		idleSeconds(10);
		assertEquals("00:03", activity.recordTimerText.getText().toString());
		assertEquals(1, inserts().size());

		// With the microphone busy, the recorder's start throws; ending afterwards must leave no
		// recorder and add no second insert.
		DeviceRecorder.microphoneBusy = true;
		activity.startButton.performClick();
		activity.endButton.performClick();
		assertNull(activity.mediaRecorder);
		assertEquals(1, inserts().size());
	}

	@Test
	public void playButtonPlaysRecording() {
		ShadowMediaPlayer player = playRecording();

		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(DataSource.toDataSource(RECORDED_FILE), player.getDataSource());
		assertEquals("녹음 파일 재생 시작", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopButtonPausesPlaybackAndKeepsPosition() {
		ShadowMediaPlayer player = playRecording();
		idleSeconds(5);

		activity.stopButton.performClick();

		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		// Five idle seconds of playback advance the shadow player to 5000 ms, and pausing keeps
		// that position.
		assertEquals(5000, activity.mediaPlayer.getCurrentPosition());
		assertEquals("녹음 파일 재생 중지", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restartButtonResumesPlaybackAtKeptPosition() {
		ShadowMediaPlayer player = playRecording();
		idleSeconds(5);
		activity.stopButton.performClick();
		// The 3 s spent paused must not move the position, so restart resumes at 5000 ms.
		idleSeconds(3);

		activity.restartButton.performClick();

		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(5000, activity.mediaPlayer.getCurrentPosition());
		assertEquals("녹음 파일 재생 재시작", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void buttonsPressedInWrongStateOnlyShowToast() {
		// End and stop are refused before anything has started; each refusal adds exactly one
		// toast and nothing else.
		activity.endButton.performClick();
		assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
		activity.stopButton.performClick();
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(vibrator().isVibrating());
		assertTrue(inserts().isEmpty());

		setTimes(1, 0, 0, 0);
		activity.startButton.performClick();
		MediaRecorder recorder = activity.mediaRecorder;
		// While recording, a second start, play and restart are all refused: three more toasts for
		// a total of five, since the first start shows none.
		setTimes(2, 0, 0, 0);
		activity.startButton.performClick();
		activity.playButton.performClick();
		activity.restartButton.performClick();

		assertEquals(5, ShadowToast.shownToastCount());
		assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
		// The pattern still comes from the first start's 1 minute, proving the second start
		// changed nothing.
		assertArrayEquals(new long[] { 60000, 1000, 2000, 500, 2000 }, vibrator().getPattern());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		assertNull(activity.mediaPlayer);
	}

	@Test
	public void leavingReleasesWakeLockAndRecorderAndComingBackMakesNewRecorder() {
		MediaRecorder first = activity.mediaRecorder;

		// Pausing releases the wake lock and the recorder and clears the field; resuming builds a
		// new recorder instead of reusing the released one.
		controller.pause();
		assertFalse(activity.wakeLock.isHeld());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
		assertNull(activity.mediaRecorder);

		controller.resume();
		assertNotNull(activity.mediaRecorder);
		assertNotSame(first, activity.mediaRecorder);

		setTimes(1, 0, 0, 0);
		activity.startButton.performClick();
		// A pause and resume in the middle of a recording leaves the clock at 00:00 once end is
		// pressed and five seconds pass.
		controller.pause().resume();
		activity.endButton.performClick();
		idleSeconds(5);
		assertEquals("00:00", activity.recordTimerText.getText().toString());

		ShadowMediaPlayer player = playRecording();
		// Tearing the screen down moves the player to END.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}
}
