/*
 * Runs a presentation countdown that records from the microphone while it runs, then lets the user
 * play the recording back. Start reads the total and mid-alarm times from four pickers, schedules
 * one vibration pattern for the whole talk, and starts a one-second Handler tick that updates the
 * clock text and plays a chime. It also starts the recorder. End, pressed by the user or clicked
 * by the tick at the total time, stops the tick and any recorder and registers the file in the
 * media store. statusFlag is the shared state that gates every button: Start, Play and Restart act
 * only from STATUS_NORMAL, End only from STATUS_RECORDING, and Stop only from STATUS_PLAYING.
 * Lifecycle methods hold the screen wake lock and drop the recorder on pause.
 */
package com.lanririo.presentationtimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity implements View.OnClickListener {
	NumberPicker presentationMinute;
	NumberPicker presentationSecond;
	NumberPicker midMinute;
	NumberPicker midSecond;
	Button startButton;
    Button endButton;
    Button playButton; // 녹음 파일 재생 버튼
	Button stopButton; // 녹음파일 정지 버튼
	Button restartButton; // 녹음파일 다시시작 버튼
    
	TextView recordTimerText;
	MediaPlayer mediaPlayer;
    MediaRecorder mediaRecorder;

	int minuteValue;
	int secondValue;
	int totalSecondValue;
	int midMinuteValue;
	int midSecondValue;
	int midTotalSecondValue;
	int statusFlag; // 각 버튼 비활성화 유지를 위한 상태 정보.
	Handler timeHandler;
	Runnable runnable;
	/**
	 * Elapsed clock shown by the tick; timerPlaying resets it before each run.
	 */
	int min;
	int sec;
	
	/**
	 * These are the three values statusFlag takes; it starts at STATUS_NORMAL because an int field
	 * defaults to 0.
	 */
	private static final int STATUS_NORMAL = 0;
	private static final int STATUS_RECORDING = 1;
	private static final int STATUS_PLAYING = 2;
	/**
	 * Each new recording writes to this same path, and Play reads it.
	 */
	private static final String RECORDED_FILE = "/sdcard/recorded.mp4";
	PowerManager.WakeLock wakeLock = null;
	
    Vibrator timeVibrator;

    private SoundPool timeSoundPool;
    /**
     * Millisecond position saved by Stop and sought to by Restart; it stays 0 until the first
     * Stop.
     */
    private int playbackPosition = 0;
    /**
     * Holds SoundPool sample IDs; only slot 0, the coin sound, is loaded, so PlaySound is called
     * with 0.
     */
    private int[] SndBuff = new int[20];
   
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // This keeps the screen fully on. It is acquired in onCreate and onResume, released in onPause.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MainActivity");
        wakeLock.acquire();

		matchView();

        // Up to five streams may play at once; the last argument is the sample-rate converter
        // quality.
        timeSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        // SoundPool.load is asynchronous, so a PlaySound right after start-up may be silent until
        // the sample has loaded.
        SndBuff[0] = timeSoundPool.load(this, R.raw.coin, 0);
        timeVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		startButton.setOnClickListener(this);
		endButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        restartButton.setOnClickListener(this);
    }

    public void PlaySound(int SoundID)
    {
        // Plays at full left and right volume, priority 0, no loop (0) and normal rate (1).
        timeSoundPool.play(SndBuff[SoundID], 1, 1, 0, 0, 1);
    }
    
	@Override
	public void onClick(View v) {

		int buttonID = v.getId();

		switch (buttonID) {
		case R.id.startButton:

			if (statusFlag != STATUS_NORMAL) {
				Toast.makeText(getApplicationContext(), "현재 사용할 수 없는 버튼 입니다.",
						Toast.LENGTH_LONG).show();
				break;
			}

			minuteValue = presentationMinute.getValue();
			secondValue = presentationSecond.getValue();

			// For example, 3 min 0 s gives 180 seconds; the picker ranges cap this at 99*60+59 =
			// 5999.
			totalSecondValue = minuteValue * 60 + secondValue;

			midMinuteValue = midMinute.getValue();
			midSecondValue = midSecond.getValue();

			midTotalSecondValue = midMinuteValue * 60 + midSecondValue;
	
			// Seconds from the mid alarm to the end; this is negative when the mid alarm is set
			// later than the total.
			int totMinusMidValue = totalSecondValue - midTotalSecondValue;
			
			if (totalSecondValue > 0) { 
				
				// 중간 알람은 끝나는 시간과 5초 이상 차이가 나야 한다.
				
				if (midTotalSecondValue > 0) {
					
					// For example, total 60 s and mid 57 s give 3, so the start is refused and
					// nothing runs; mid 70 s gives -10 and is refused too.
					if (totMinusMidValue < 5 ) {
						Log.d("Vibrator()", "중간값이 0이 아니면서 에러일 때");

						Toast.makeText(getApplicationContext(),
								"중간 알람설정은 적어도 끝나는 시간과 5초 이상 차이나야 합니다.",
								Toast.LENGTH_LONG).show();

						statusFlag = STATUS_NORMAL;

					} else {
						Log.d("Vibrator()", "중간값이 0이 아니면서 에러 아닐 때");

						// Pattern entries alternate off and on durations in milliseconds, starting
						// with off. For total 180 s and mid 150 s: wait 150000, buzz 100, pause
						// 100, buzz 100, pause 29700, then the 500 ms buzz starts at 180000, the
						// end time; -1 means no repeat.
						long[] pattern = { midTotalSecondValue * 1000, 100,
								100, 100, totMinusMidValue * 1000 - 300, 500 };

						timeVibrator.vibrate(pattern, -1);

						PlaySound(0);
					
						// The timer and recorder start together, so the clock text and the
						// recording cover the same span.
						timerPlaying();
						recordingAudio();

						statusFlag = STATUS_RECORDING;
					}
				} else {
					Log.d("Vibrator()", "중간값이 0");

					// With no mid alarm, totMinusMidValue equals the total, so for 180 s the phone
					// waits 180000 ms, buzzes 1 s, pauses 2 s and buzzes 0.5 s; the last 2000 is a
					// trailing pause.
					long[] pattern = { totMinusMidValue * 1000, 1000, 2000,
							500, 2000 };

					timeVibrator.vibrate(pattern, -1);

					PlaySound(0);

					timerPlaying();
					recordingAudio();

					statusFlag = STATUS_RECORDING;
				}
			} else {
				Log.d("Vibrator()", "토탈 1 이하 에러");

				Toast.makeText(getApplicationContext(), "시간을 설정하여 주시기 바랍니다.",
						Toast.LENGTH_LONG).show();

				// Focus returns to the minute picker so the user can set a time.
				presentationMinute.requestFocus();

				statusFlag = STATUS_NORMAL;
			}

			break;
		case R.id.endButton: // 종료버튼을 누를 경우 끝과 함께 더 못하는 것만 남기고 다 비활성화.

			if (statusFlag != STATUS_RECORDING) {
				Toast.makeText(getApplicationContext(), "현재 사용할 수 없는 버튼 입니다.",
						Toast.LENGTH_LONG).show();
				break;
			}

			if (timeVibrator.hasVibrator()) {
				timeVibrator.vibrate(1000);
			}

			// Drops the pending tick so the clock text freezes at its last value.
			timeHandler.removeCallbacks(runnable);

			// The recorder is null if onPause released it during recording or it failed to start.
			if (mediaRecorder != null) {
                 // stop finalizes the file before release frees the recorder; nulling it lets
                 // recordingAudio create a fresh one next time.
                 mediaRecorder.stop();
                 mediaRecorder.release();
                 mediaRecorder = null;

               //SD에 저장된 파일을 방금 만든 녹음 파일이라 갱신하기 위한 작업과정.
                 ContentValues values = new ContentValues(10);
                
                 values.put(MediaStore.MediaColumns.TITLE, "Recorded");
                 values.put(MediaStore.Audio.AudioColumns.ALBUM, "Presentation");
                 values.put(MediaStore.Audio.AudioColumns.ARTIST, "Presentation");
                 values.put(MediaStore.Audio.AudioColumns.DISPLAY_NAME, "Presentation");
                 values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, 1);
                 values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
                 // DATE_ADDED is in seconds, hence the division of the millisecond clock.
                 values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                 values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp4");
                 // DATA ties the new row to the file path that the recorder wrote.
                 values.put(MediaStore.MediaColumns.DATA, RECORDED_FILE);
                
                 ContentResolver contentResolver = getContentResolver();
                 Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                 // insert returns null when the row cannot be added; that failure is only logged,
                 // and the status still returns to normal.
                 Uri newUri = contentResolver.insert(base, values);
                
                if (newUri == null) {
                	Log.d("AudioRecorder", "Audio insert failed.");
                }
              }

             statusFlag = STATUS_NORMAL;
             break;

            case R.id.playButton:

             if (statusFlag != STATUS_NORMAL) {
              Toast.makeText(getApplicationContext(), "현재 사용할 수 없는 버튼 입니다.", Toast.LENGTH_LONG).show();
              break;
             }
            
             try {
                // playAudio throws if the file is absent or cannot be prepared, which leaves the
                // status normal so Play can be tried again.
                playAudio(RECORDED_FILE);
                Toast.makeText(getApplicationContext(), "녹음 파일 재생 시작", Toast.LENGTH_LONG).show();
                statusFlag = STATUS_PLAYING;
             } catch (Exception e) {
               e.printStackTrace();
               statusFlag = STATUS_NORMAL;
             }

            break;

            case R.id.stopButton:

             if (statusFlag != STATUS_PLAYING) {
              Toast.makeText(getApplicationContext(), "현재 사용할 수 없는 버튼 입니다.", Toast.LENGTH_LONG).show();
             } else {

             if (mediaPlayer != null) {
                // The position is saved before pausing so Restart can seek back to it.
                playbackPosition = mediaPlayer.getCurrentPosition();
               mediaPlayer.pause();
               Toast.makeText(getApplicationContext(), "녹음 파일 재생 중지", Toast.LENGTH_LONG).show();
               statusFlag = STATUS_NORMAL;
              }
             }
      
             break;

            case R.id.restartButton:

             if (statusFlag != STATUS_NORMAL) {
              Toast.makeText(getApplicationContext(), "현재 사용할 수 없는 버튼 입니다.", Toast.LENGTH_LONG).show();
             } else {

             if (mediaPlayer != null) {
               if (mediaPlayer.isPlaying() == false) {
                // Resumes from playbackPosition, the point saved by the last Stop, or 0 if Stop
                // was never pressed.
                mediaPlayer.start();
                mediaPlayer.seekTo(playbackPosition);
                Toast.makeText(getApplicationContext(), "녹음 파일 재생 재시작", Toast.LENGTH_LONG).show();
                statusFlag = STATUS_PLAYING;
               }
              }
             }

            break;
       }
	}

	private void matchView() {
		presentationMinute = findViewById(R.id.presentationMinute);
		presentationSecond = findViewById(R.id.presentationSecond);

		midMinute = findViewById(R.id.midMinute);
		midSecond = findViewById(R.id.midSecond);

		startButton = findViewById(R.id.startButton);
		endButton = findViewById(R.id.endButton);
		playButton = findViewById(R.id.playButton);
		stopButton = findViewById(R.id.stopButton);
		restartButton = findViewById(R.id.restartButton);

		recordTimerText = findViewById(R.id.recordTimerText);

		// Minutes run 0 to 99 and seconds 0 to 59 without wrapping past the ends, which bounds the
		// totals computed in onClick.
		presentationMinute.setMinValue(0);
		presentationMinute.setMaxValue(99);
		presentationMinute.setWrapSelectorWheel(false);

		presentationSecond.setMinValue(0);
		presentationSecond.setMaxValue(59);
		presentationSecond.setWrapSelectorWheel(false);

		midMinute.setMinValue(0);
		midMinute.setMaxValue(99);
		midMinute.setWrapSelectorWheel(false);

		midSecond.setMinValue(0);
		midSecond.setMaxValue(59);
		midSecond.setWrapSelectorWheel(false);

	}

	private void timerPlaying() {
		// Starting at 00:01 makes the first tick, one second after Start, show one elapsed second;
		// a mid time of 0 therefore never matches timeCount.
		sec = 1;
		min = 0;

		// The Handler is created on the UI thread, so the runnable runs there and may touch views.
		timeHandler = new Handler();

		runnable = new Runnable() {

			@Override
			@SuppressLint("NewApi")
			public void run() {
				// Reposting first matters: when the end branch below clicks End, its
				// removeCallbacks cancels this just-posted tick, and the clock stops.
				timeHandler.postDelayed(this, 1000);

				recordTimerText.setText(String.format("%02d:%02d", min, sec));

				int timeCount = min * 60 + sec;

				if (midTotalSecondValue == timeCount) {
                   if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
    	                PlaySound(0);
                    }
                    else {
    	                PlaySound(0);
                    }
				}

				// For example, with a total of 180, the tick showing 03:00 has timeCount 180,
				// chimes, and clicks End, which stops the recorder and resets statusFlag.
				if (totalSecondValue <= timeCount) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
    	                PlaySound(0);
    	                // callOnClick exists only from API 15, so older devices use performClick.
    	                endButton.performClick();
                    }
                    else {
    	                PlaySound(0);
    	                endButton.callOnClick();
                    }
				}

				// The counter advances after display, so the next tick shows one more second; at
				// 60 the minute rolls over.
				sec++;

				if (sec == 60) {
					min++;
					sec = 0;
				}

			}
		};

		timeHandler.postDelayed(runnable, 1000);
	}

	private void recordingAudio() {
		// Reuses the recorder that onResume created when one exists; a new one is made only if it
		// is null.
		if (mediaRecorder == null) {
			mediaRecorder = new MediaRecorder();
		}

		// Source, format, encoder and file must be set in this order before prepare, or
		// MediaRecorder throws IllegalStateException.
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT); // 파일 포맷에 따라 필요.
		mediaRecorder.setOutputFile(RECORDED_FILE);

		 try {
      mediaRecorder.prepare();
      mediaRecorder.start();
     } catch (Exception ex) {
      // A failure is logged and the recorder released, so End stops none; the caller still sets
      // STATUS_RECORDING and the clock runs.
      Log.e("AudioRecorder", "Exception Error : " + ex);
      mediaRecorder.release();
      mediaRecorder = null;
     }
   }

private void playAudio(String url) throws Exception {
     // Releases any earlier player before a new one opens the file.
     killMediaPlayer();
     mediaPlayer = new MediaPlayer();
     // A file that plays to its end frees the buttons as the stop button does.
     mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      public void onCompletion(MediaPlayer mp) {
       statusFlag = STATUS_NORMAL;
      }
     });
     mediaPlayer.setDataSource(url);
     // prepare is synchronous and blocks the UI thread until the local file is ready.
     mediaPlayer.prepare();
     mediaPlayer.start();
   }

   private void killMediaPlayer() {
     if (mediaPlayer != null) {
      try {
       mediaPlayer.release();
      } catch (Exception e) {
       e.printStackTrace();
      }
     }
   }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		killMediaPlayer();
		// Frees the loaded sound sample.
		timeSoundPool.release();

		if (timeHandler != null) {
			// Removes a pending tick so it cannot run after the activity is gone.
			timeHandler.removeCallbacks(runnable);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		if (wakeLock.isHeld())
		wakeLock.release();

		if (mediaRecorder != null) {
          // Release without stop: a recording in progress ends here, and End later finds the
          // recorder null.
          mediaRecorder.release();
          mediaRecorder = null;
      }
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!wakeLock.isHeld())
		wakeLock.acquire();

		// While recording, the recorder that onPause released stays null, so End stops none.
		if (statusFlag != STATUS_RECORDING) {
        // Gives recordingAudio a recorder to configure after onPause released the old one.
        mediaRecorder = new MediaRecorder();
		}
	}
}
