/*
 * Records a voice clip for an animation. The screen shows the animation, records into a temporary
 * WAV and plays back either that new take or a clip saved earlier. On save, it moves the take into
 * the saved-audio folder under a name built from the animation's name. The record and playback
 * toggles drive the recorder and the MediaPlayer through onToggleOn and onToggleOff, and they
 * enable or disable each other and the save button. hasSavedAudio, hasNewRecording and isPlaying
 * track what can be played. The animation loads on the first global layout, which also auto-starts
 * playback when a clip exists and opens help when requested. Cancel and back both delete an
 * unsaved take.
 */
package com.application.fotodanzPlus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Chronometer;

import com.application.common.AppPaths;
import com.application.common.HelpDialog;
import com.application.listener.ButtonClickListener;
import com.application.listener.CompletionListener;
import com.application.listener.ToggleListener;
import com.application.widgets.AnimationPlayer;
import com.application.widgets.AudioRecorder;
import com.application.widgets.PushButton;
import com.application.widgets.SwitchButton;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Class AudioActivity.
 */
public class AudioActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener, ButtonClickListener,
		CompletionListener, ToggleListener {
	private AnimationPlayer animationView;
	/**
	 * Makes onGlobalLayout() do its one-time work only on the first layout pass.
	 */
	private boolean layoutDone;

	private PushButton saveButton;
	private PushButton cancelButton;
	private SwitchButton helpButton;
	SwitchButton playbackButton;
	SwitchButton recordButton;

	private Chronometer recordChronometer;

	/** The longest take; the recorder then stops on its own. */
	static final int MAX_RECORD_MS = 30000;
	private AudioRecorder recorder;
	private MediaPlayer player;

	/**
	 * Set in onPause. A record toggle-off while paused skips stopRecording() and deletes the take
	 * instead of keeping it.
	 */
	private boolean paused;
	/**
	 * hasNewRecording makes playback use the temporary file and enables save; hasSavedAudio means
	 * a saved clip existed when the screen was created.
	 */
	private boolean hasNewRecording;
	private boolean hasSavedAudio;
	/**
	 * Stays true after a playback toggle-off, which only pauses, so the next toggle-on resumes
	 * with start() instead of reloading. Starting a recording sets it back to false.
	 */
	AtomicBoolean isPlaying;

	private HelpDialog helper;

	private boolean showHelp = false;
	private String animationFileName = "";
	private String audioFileName;

	MediaRecorder.OnInfoListener infoListener = new AudioRecordInfoListener(this);
	MediaPlayer.OnCompletionListener completionListener = new PlaybackCompletionListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_activity);
		layoutDone = false;

		helpButton = (SwitchButton)findViewById(R.id.Audio_Btn_Help);
		helpButton.loadOnOffBitmaps(R.drawable.help_btn_up, R.drawable.help_btn_dn);
		helpButton.setStateListener(this);

		saveButton = (PushButton)findViewById(R.id.Audio_Btn_Save);
		saveButton.loadBitmaps(R.drawable.save_btn_up, R.drawable.save_btn_dn, R.drawable.save_btn_gray);
		saveButton.setClickListener(this);

		cancelButton = (PushButton)findViewById(R.id.Audio_Btn_Cancel);
		cancelButton.loadNormalAndPressed(R.drawable.cancel_btn_up, R.drawable.cancel_btn_dn);
		cancelButton.setClickListener(this);

		recordButton = (SwitchButton)findViewById(R.id.Audio_Btn_Record);
		recordButton.loadBitmaps(R.drawable.audio_record_btn_up, R.drawable.audio_record_btn_dn,
			R.drawable.audio_record_btn_gray);
		recordButton.setStateListener(this);
		paused = false;

		playbackButton = (SwitchButton)findViewById(R.id.Audio_Btn_Playback);
		playbackButton.loadBitmaps(R.drawable.audio_playback_btn_up, R.drawable.audio_playback_btn_dn,
			R.drawable.audio_playback_btn_gray);
		playbackButton.setStateListener(this);

		recordChronometer = (Chronometer)findViewById(R.id.Audio_Chronometer_Record);
		recordChronometer.setVisibility(View.INVISIBLE);
		animationView = (AnimationPlayer)findViewById(R.id.Audio_AnimationPlayer);
		animationView.getViewTreeObserver().addOnGlobalLayoutListener(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			animationFileName = extras.getString("AnimationFileName");
			showHelp = extras.getBoolean("ShowHelp", false);
			// The extras are read once and then emptied.
			extras.clear();
		}
		
		// The clip is named after the animation's name up to its first dot: "dance.gif" gives
		// "dance.wav" and "my.clip.gif" gives "my.wav".
		audioFileName = animationFileName.split("\\.")[0] + ".wav";
		File fileExists = new File(AppPaths.savedAudioDir, audioFileName);
		// Playback stays disabled until some clip exists, and save stays disabled until a new take
		// is made.
		if (!fileExists.exists()) {
			playbackButton.setEnabled(false);
			hasSavedAudio = false;
		} else {
			hasSavedAudio = true;
		}
		saveButton.setEnabled(false);
		hasNewRecording = false;

		isPlaying = new AtomicBoolean(false);
		player = null;
		helper = new HelpDialog();
		helper.setListener(this);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		helpButton.recycleBitmaps();
		helpButton = null;
		saveButton.recycleBitmaps();
		saveButton = null;
		cancelButton.recycleBitmaps();
		cancelButton = null;
		recordButton.recycleBitmaps();
		recordButton = null;
		playbackButton.recycleBitmaps();
		playbackButton = null;
		recordChronometer = null;

		animationView.stop();
		animationView.recycle();
		// removeOnGlobalLayoutListener exists only from API 16, so older releases use the
		// deprecated name.
		if (Build.VERSION.SDK_INT < 16) {
			animationView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		} else {
			animationView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
		animationView = null;

		if (player != null) {
			player.setOnCompletionListener(null);
			player.release();
			player = null;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		animationView.play();
		paused = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		animationView.pause();
		paused = true;

		// paused is already true here, so any record toggle-off handled after this discards the
		// partial take.
		recordButton.switchOff(false);
		playbackButton.switchOff(false);
	}
	
	@Override
	public void onBackPressed() {
		// An unsaved take is removed from the temp folder when leaving the screen.
		if (hasNewRecording) {
			File source = new File(AppPaths.tempDir, "fotodanz.wav");
			if (source.exists()) {
				source.delete();
			}
		}
		animationView.recycle();
		super.onBackPressed();
	}
	
	@Override
	public void onBtnClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.Audio_Btn_Cancel:
				recordButton.switchOffWithSound();
				playbackButton.switchOffWithSound();
				// A new take is deleted; a previously saved clip is left as it is.
				if (hasNewRecording) {
					File source = new File(AppPaths.tempDir, "fotodanz.wav");
					if (source.exists()) {
						source.delete();
                    }
				}
				animationView.recycle();
				finish();
				break;
			case R.id.Audio_Btn_Save:
				playbackButton.switchOffWithSound();
				// Only a new take replaces the saved clip, by renaming it into the saved folder;
				// otherwise the saved clip is kept.
				if (hasNewRecording) {
					File source = new File(AppPaths.tempDir + "fotodanz.wav");
					File target = new File(AppPaths.savedAudioDir + audioFileName);
					source.renameTo(target);
				}
				animationView.recycle();
				finish();
				break;
		}
	}

	@Override
	public void onToggleOn(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.Audio_Btn_Help:
				helper.show(this, R.string.help_audio, 0);
				break;
			case R.id.Audio_Btn_Record:
				// Recording stops any playback and disables playback and save until the take ends.
				// The recorder stops itself after MAX_RECORD_MS, and the chronometer counts from
				// now.
				if (player != null) {
					player.stop();
					player.reset();
				}
				isPlaying.set(false);
				playbackButton.setEnabled(false);
				saveButton.setEnabled(false);
				recorder = AudioRecorder.create(false);
				recorder.setOnInfoListener(infoListener);
				recorder.setMaxDuration(MAX_RECORD_MS);
				recorder.setOutputPath(AppPaths.tempDir + "fotodanz.wav");
				recorder.prepare();
				recorder.start();
				recordChronometer.setVisibility(View.VISIBLE);
				recordChronometer.setBase(SystemClock.elapsedRealtime());
				recordChronometer.start();
				break;
			case R.id.Audio_Btn_Playback:
				try {
					// A paused clip resumes where it stopped. Otherwise, a new take is played
					// before a saved one. The first play creates the player with the completion
					// listener, and later plays reuse it through reset, setDataSource and prepare.
					// A caught exception leaves isPlaying false.
					if (isPlaying.get()) {
						if (player != null) {
							player.start();
						}
					} else {
						Uri uri;
						if (hasNewRecording) {
							uri = Uri.parse("file://" + AppPaths.tempDir + "fotodanz.wav");
						} else {
							uri = Uri.parse("file://" + AppPaths.savedAudioDir + audioFileName);
						}
						if (player == null) {
							player = MediaPlayer.create(this, uri);
							// create() gives null for a clip it cannot open; that fails as
							// prepare() does below.
							if (player == null) {
								throw new IOException("Cannot open " + uri);
							}
							player.setOnCompletionListener(completionListener);
						} else {
							player.reset();
							player.setAudioStreamType(AudioManager.STREAM_MUSIC);
							player.setDataSource(getApplicationContext(), uri);
							player.prepare();
						}
						player.start();
						isPlaying.set(true);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Recording is disabled while playback is on; toggling playback off enables it
				// again. A clip that failed to play leaves the toggle off.
				if (isPlaying.get()) {
					recordButton.setEnabled(false);
				} else {
					playbackButton.reset();
				}
				break;
		}
	}

	@Override
	public void onToggleOff(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.Audio_Btn_Record:
				try {
					// When paused, the recorder is only released and the file is deleted, so
					// hasNewRecording keeps its old value.
					if (!paused) {
						recorder.stopRecording();
					}
					recorder.release();
					recorder = null;
					recordChronometer.stop();
					recordChronometer.setVisibility(View.INVISIBLE);
					File fileExists = new File(AppPaths.tempDir, "fotodanz.wav");
					if (fileExists.exists()) {
						if (!paused) {
							hasNewRecording = true;
						} else {
							fileExists.delete();
						}
					}
					// Playback is enabled when any clip exists, and save is enabled only for a new
					// take.
					if (hasSavedAudio || hasNewRecording) {
						playbackButton.setEnabled(true);
						if (hasNewRecording) {
							saveButton.setEnabled(true);
						} else {
							saveButton.setEnabled(false);
						}
					} else {
						playbackButton.setEnabled(false);
						saveButton.setEnabled(false);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				break;
			case R.id.Audio_Btn_Playback:
				// pause() keeps the position for the next toggle-on; recording is allowed again.
				if (player != null) {
					player.pause();
				}
				recordButton.setEnabled(true);
				break;
		}
	}
	
	@Override
	public void onGlobalLayout() {
		// The animation loads here rather than in onCreate, once the view has been laid out.
		// Playback auto-starts only if onCreate left it enabled, that is, when a saved clip
		// exists.
		if (!layoutDone) {
			layoutDone = true;
			String animationPath = AppPaths.albumDir + animationFileName;
			animationView.load(animationPath);
			if (playbackButton.isEnabled()) {
				playbackButton.switchOn(false);
			}

			if (showHelp) {
				showHelp = false;
				helpButton.switchOn(false);
			}
		}
	}

	@Override
	public final void onComplete() {
		helpButton.switchOff(false);
	}
}
