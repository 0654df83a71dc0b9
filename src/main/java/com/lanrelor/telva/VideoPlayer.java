/*
 * Plays a video from the "url" intent extra through a MediaPlayer drawn on a tappable surface,
 * with a bottom panel holding a seek bar, position and duration labels and a play button. onCreate
 * wires the views and starts asynchronous preparation, then onPrepared sizes the surface, sets the
 * seek bar range in whole seconds and starts playback. A self-reposting one-second runnable, first
 * posted in onResume, refreshes the position and seek bar and hides the panel after three idle
 * seconds; it stops once gone or isPaused is set. Taps toggle playback and the panel, seek bar
 * drags seek, player errors show a dialog, and completion closes the activity.
 */
package com.lanrelor.telva;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.comscore.instrumentation.InstrumentedActivity;
import com.lanrelor.telva.dialog.TelvaDialog;
import com.lanrelor.telva.utils.TelvaUtils;
import com.lanrelor.telva.utils.TrackingHelper;
import com.lanrelor.telva.view.TappableSurfaceView;
import com.lanrelor.telva.view.TappableSurfaceView.TapListener;
import com.lanrelor.utils.logmanager.LogManager;

public class VideoPlayer extends InstrumentedActivity implements OnCompletionListener, OnPreparedListener, SurfaceHolder.Callback, OnSeekBarChangeListener {
	// ****************************************************************************************************************
	// Variables
	// ****************************************************************************************************************
	private TappableSurfaceView	surface;
	private MediaPlayer			player;
	private SurfaceHolder 		holder;
	/**
	 * Video size in pixels, filled in onPrepared; both stay zero until then, and handleAspectRatio
	 * divides by them.
	 */
	private int					width						= 0;
	private int					height						= 0;
	private View				bottomPanel					= null;
	private SeekBar				timeline					= null;
	private ImageButton			playButton					= null;
	/**
	 * Once true, the one-second runnable does nothing and stops reposting itself; set on pause,
	 * stop, back and player error.
	 */
	private boolean				gone						= false;
	/**
	 * Whether times are shown as h:mm:ss; secondsToMinutes sets it while formatting the duration,
	 * and every position label reuses it so both labels share one format.
	 */
	private boolean				hasHours					= false;
	/**
	 * elapsedRealtime of the last tap, key or button press; zero means the panel was hidden by a
	 * timeout or tap and the idle check is off.
	 */
	private long 				lastActionTime				= 0L;
	/**
	 * When true, the runnable's next tick updates once and does not repost.
	 */
	private boolean 			isPaused 					= false;
	/**
	 * The tap handler toggles playback only once this is true.
	 */
	private boolean 			isPrepared					= false;
	private TextView 			videoPosition;
	private TextView 			videoDuration;
	private String				urlVideo;
	private ImageView			ivPlayPause;
	private TelvaDialog 		errorDialog;
	private final LogManager	logManager					= new LogManager(VideoPlayer.class.getName());

	// ****************************************************************************************************************
	// Activity life cycle callbacks
	// ****************************************************************************************************************
	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.videoplayer);

		// The data source is set in playVideo, but the display is attached only in surfaceCreated,
		// so preparation can begin before the surface exists.
		this.player = new MediaPlayer();
		this.player.setScreenOnWhilePlaying(true);

		this.surface = (TappableSurfaceView) findViewById(R.id.video_surface);
		this.surface.addTapListener(onTap);

		this.holder = this.surface.getHolder();
		this.holder.addCallback(this);
		// Push buffers are what MediaPlayer needs to draw into the surface on old Android
		// versions; newer versions ignore this setting.
		this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		this.bottomPanel = findViewById(R.id.videoplayer_bottom_panel);
		this.bottomPanel.setVisibility(View.VISIBLE);

		// Starting the idle clock here makes the initially visible panel hide about three seconds
		// after the runnable starts ticking.
		this.lastActionTime = SystemClock.elapsedRealtime();

		this.videoPosition = (TextView) findViewById(R.id.video_position);
		this.videoDuration = (TextView) findViewById(R.id.video_duration);

		this.videoPosition.setText("00:00");
		this.videoDuration.setText("00:00");

		this.timeline = (SeekBar) findViewById(R.id.timeline);
		this.timeline.setOnSeekBarChangeListener(this);
		// The seek bar and play button stay disabled until onPrepared, since seeking or starting
		// an unprepared player is not allowed.
		this.timeline.setEnabled(false);

		this.playButton = (ImageButton) findViewById(R.id.videoplayer_play_button);

		this.playButton.setOnClickListener(onMedia);
		this.playButton.setEnabled(false);
		this.ivPlayPause = (ImageView) findViewById(R.id.iv_play_pause);

		this.urlVideo = getIntent().getStringExtra("url");

		playVideo(urlVideo);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Recomputes the surface size for the new orientation from the stored video width and
		// height.
		handleAspectRatio();
	}

	@Override
	protected void onResume() {
		super.onResume();

		TrackingHelper.startActivity(this);
		this.isPaused = false;
		// The first tick runs one second after resume; each tick then reposts itself while not
		// paused.
		this.surface.postDelayed(onEverySecond, 1000L);
	}

	@Override
	protected void onPause() {
		super.onPause();

		TrackingHelper.stopActivity();
		this.isPaused = true;
		this.gone = true;
		// Leaving the foreground ends the activity, so a paused activity is never resumed.
		this.finish();
	}

	@Override
	protected void onStop() {
		this.gone = true;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Nulling the field after release makes onEverySecond and onMedia, which test player for
		// null, skip their work.
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}

		this.surface.removeTapListener(onTap);
	}

	@Override
	public void onBackPressed() {
		this.gone = true;
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		this.lastActionTime = SystemClock.elapsedRealtime();
		return super.onKeyDown(keyCode, event);
	}

	// ****************************************************************************************************************
	// Core player callbacks.
	// ****************************************************************************************************************
	private class MediaPlayerError {
		/**
		 * Values compared against the extra code in the error listener; SERVER_DIED against what.
		 */
		static final int MEDIA_ERROR_PROCESSING 	= -18;
		static final int MEDIA_ERROR_UNKNOWN		= 1;
		static final int MEDIA_ERROR_SERVER_DIED	= 100;
		static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK
													= 200;
		static final int MEDIA_ERROR_MALFORMED		= -1007;
		static final int MEDIA_ERROR_IO				= -1004;
		static final int MEDIA_ERROR_TIMED_OUT		= -110;
		static final int MEDIA_ERROR_UNSUPPORTED	= -1010;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completion closes the activity only when the player reports a non-zero video height;
		// with height zero nothing happens here.
		if (this.player.getVideoHeight() != 0) {
			TrackingHelper.trackFinVideo(urlVideo);
			// The error dialog is dismissed first so its window is not left attached to a
			// finishing activity.
			if (errorDialog != null && errorDialog.isShowing()){
				errorDialog.dismiss();
			}
			finish();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		TrackingHelper.trackInicioVideo(urlVideo);

		this.isPrepared = true;
		this.timeline.setEnabled(true);
		this.playButton.setEnabled(true);
		this.width = this.player.getVideoWidth();
		this.height = this.player.getVideoHeight();

		// Milliseconds are truncated to whole seconds, the seek bar's unit; e.g. 125,900 ms gives
		// 125. Formatting with false lets this call decide hasHours for every later label.
		final int duration = this.player.getDuration() / 1000;
		this.videoDuration.setText(secondsToMinutes(duration, false));
		this.videoPosition.setText(secondsToMinutes(0, this.hasHours));

		// Sizing and starting happen only when the stream has both dimensions; otherwise the
		// player stays prepared but not started, and the enabled play button can start it.
		if (this.width != 0 && this.height != 0) {
			handleAspectRatio();
			this.holder.setFixedSize(this.width, this.height);
			this.timeline.setProgress(0);
			this.timeline.setMax(duration);
			this.player.start();
		}

		this.playButton.setEnabled(true);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		if (this.player != null)
			this.player.release();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Attaches the output surface; until this runs, decoded frames have nowhere to be drawn.
		this.player.setDisplay(holder);

	}

	// ****************************************************************************************************************
	// Internal properties/methods
	// ****************************************************************************************************************

	@SuppressWarnings("deprecation")
	private void playVideo(final String url) {
		try {
			this.player.setDataSource(url);
			this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			this.player.setOnPreparedListener(this);
			// prepareAsync returns at once and onPrepared arrives later on this thread's looper,
			// so the listeners set just after are registered before any callback can fire.
			this.player.prepareAsync();
			this.player.setOnCompletionListener(this);

			this.player.setOnErrorListener(new OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                   // Setting gone stops the one-second updates while the error dialog is up.
                   VideoPlayer.this.gone = true;
                   VideoPlayer.this.logManager.error("¡¡¡Error al reproducir el vídeo!!! ("+what+", "+extra+")");

                   String errorMessage = "";
                   // The message is chosen from the extra code, or from what when the media server
                   // died. Codes not listed fall back to the generic message.
                   switch (what == MediaPlayerError.MEDIA_ERROR_SERVER_DIED ? what : extra){
                   // E.g. what 1 with extra -1004 picks the connection message, while what 100
                   // picks the server-died message whatever the extra.
                   case MediaPlayerError.MEDIA_ERROR_IO: errorMessage = VideoPlayer.this.getString(R.string.dialog_error_video_conexion); break;
                   case MediaPlayerError.MEDIA_ERROR_MALFORMED: errorMessage = VideoPlayer.this.getString(R.string.dialog_error_video_malformed); break;
                   case MediaPlayerError.MEDIA_ERROR_PROCESSING: errorMessage = VideoPlayer.this.getString(R.string.dialog_error_video_processing); break;
                   case MediaPlayerError.MEDIA_ERROR_SERVER_DIED: errorMessage = VideoPlayer.this.getString(R.string.dialog_error_video_server_died); break;
                   case MediaPlayerError.MEDIA_ERROR_TIMED_OUT: errorMessage = VideoPlayer.this.getString(R.string.dialog_error_video_timeout); break;
                   case MediaPlayerError.MEDIA_ERROR_UNSUPPORTED: errorMessage = VideoPlayer.this.getString(R.string.dialog_error_video_unsupported); break;
                   default: errorMessage = VideoPlayer.this.getString(R.string.dialog_error_video_message);
                   }

                   errorDialog = new TelvaDialog(VideoPlayer.this, VideoPlayer.this.getString(R.string.dialog_error_title), errorMessage, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                           errorDialog.dismiss();
                           VideoPlayer.this.finish();
                        }
                     });

                   errorDialog.show();
                   // Returning true marks the error handled, so MediaPlayer does not go on to call
                   // onCompletion.
                   return true;
                }
             });
		} catch (final Throwable t) {
			this.logManager.error("Exception preparing video: " + t.getMessage());
			// Failures while setting up the source only show the exception message in a dialog.
			goBlooey(t);
		}
	}

	// ****************************************************************************************************************
	// Implemented/overridden 'callbacks'
	// ****************************************************************************************************************
	private final TapListener onTap = new TapListener() {
		@Override
		public void onTap(MotionEvent event) {
			VideoPlayer.this.lastActionTime = SystemClock.elapsedRealtime();


			// Before preparation a tap only toggles the panel.
			if (VideoPlayer.this.isPrepared){
				Animation anim = AnimationUtils.loadAnimation(VideoPlayer.this, R.anim.button_in);
				ivPlayPause.setAnimation(anim);

				if (VideoPlayer.this.player.isPlaying()) {
					// The overlay shows the pause icon when pausing and the play icon when
					// resuming, the reverse of onMedia, whose button shows the action now
					// available.
					ivPlayPause.setImageResource(R.drawable.ic_media_pause);
					VideoPlayer.this.player.pause();
				}
				else {
					ivPlayPause.setImageResource(R.drawable.ic_media_play);
					VideoPlayer.this.player.start();
				}

				ivPlayPause.setVisibility(View.VISIBLE);
				anim.start();

				// The overlay is hidden again once the animation's duration has passed; this
				// Handler posts to the UI thread's looper because taps arrive on that thread.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ivPlayPause.setVisibility(View.GONE);
					}
				}, anim.getDuration());
			}



			// A tap on a hidden panel shows it with the idle clock just reset, so it hides again
			// after three idle seconds; a tap on a visible panel hides it and zeroes the clock.
			if (bottomPanel.getVisibility() == View.GONE) {
				clearPanels(false);
			} else {
				clearPanels(true);
			}
		}
	};

	private final Runnable onEverySecond = new Runnable() {
		@Override
		public void run() {
			if (VideoPlayer.this.gone == false) {
				// E.g. lastActionTime 10,000 and now 13,500 gives 3,500 > 3,000, so the panel
				// hides and lastActionTime becomes 0, disabling this check until the next action.
				if (VideoPlayer.this.lastActionTime > 0 && SystemClock.elapsedRealtime() - VideoPlayer.this.lastActionTime > 3000) { // hide panels if there's no actions after 3 seconds
					clearPanels(true);
				}

				if (VideoPlayer.this.player != null) {
					// Milliseconds become seconds to match the seek bar range set in onPrepared;
					// setProgress from code reaches onProgressChanged with fromUser false, so it
					// does not seek.
					final int position = (VideoPlayer.this.player.getCurrentPosition() / 1000);
					VideoPlayer.this.videoPosition.setText(secondsToMinutes(position, VideoPlayer.this.hasHours));
					VideoPlayer.this.timeline.setProgress(position);
				}

				// A tick that finds isPaused set is the last one; onResume posts a new first tick.
				if (VideoPlayer.this.isPaused == false) {
					VideoPlayer.this.surface.postDelayed(VideoPlayer.this.onEverySecond, 1000);
				}
			}
		}
	};

	private final OnClickListener onMedia = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Any button press counts as user activity and restarts the three-second idle timeout.
			VideoPlayer.this.lastActionTime = SystemClock.elapsedRealtime();

			if (VideoPlayer.this.player != null) {
				if (VideoPlayer.this.player.isPlaying()) {
					VideoPlayer.this.playButton.setImageResource(R.drawable.ic_media_play);
					VideoPlayer.this.player.pause();
				} else {
					VideoPlayer.this.playButton.setImageResource(R.drawable.ic_media_pause);
					VideoPlayer.this.player.start();
				}
			}
		}
	};

	// ****************************************************************************************************************
	// Non-Override class helpers
	// ****************************************************************************************************************
	private void clearPanels(boolean touched) {
		// Hiding zeroes lastActionTime so the idle check stops firing; showing leaves the clock as
		// the caller set it.
		if (touched) {
			this.lastActionTime = 0;
		}

		this.bottomPanel.setVisibility(touched ? View.GONE : View.VISIBLE);
	}

	private void goBlooey(final Throwable t) {
		final TelvaDialog dialog = new TelvaDialog(VideoPlayer.this, "Ocurrió un error", t.getMessage(), null);
		dialog.show();

	}

	/**
	 * Formats whole seconds. When hasHours is false it also sets the hasHours field from the
	 * value, so later calls keep the hours field. Example: 3725 gives h=1, m=125, minutos=2, s=5,
	 * shown as "1:02:05".
	 */
	private String secondsToMinutes(int seconds, boolean hasHours) {
		String hora = "00:00";

		int h = seconds / 3600;
		int m = seconds % 3600;
		int minutos = m / 60;
		int s = m % 60;

		// The parameter, not the field, picks the branch; e.g. 65 with false gives "01:05" and
		// sets the field to false.
		if (!hasHours) {
			if (h > 0) {
				hora = h + ":" + (minutos < 10 ? "0" + minutos : minutos) + ":" + (s < 10 ? "0" + s : s);
				this.hasHours = true;
			} else {
				hora = (minutos < 10 ? "0" + minutos : minutos) + ":" + (s < 10 ? "0" + s : s);
				this.hasHours = false;
			}
		} else {
			hora = h + ":" + (minutos < 10 ? "0" + minutos : minutos) + ":" + (s < 10 ? "0" + s : s);
		}
		return hora;
	}


	// ****************************************************************************************************************
	// UI Callbacks / Overrides
	// ****************************************************************************************************************
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			this.videoPosition.setText(secondsToMinutes(progress, this.hasHours));

			if (this.player != null) {
				// Progress is in seconds, so it is scaled back to milliseconds; e.g. 90 seeks to
				// 90,000.
				this.player.seekTo(progress * 1000);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	private void handleAspectRatio() {
		// Height over width; e.g. a 1280x720 video gives 0.5625.
		final float aspectRatio = (float) this.height / (float) this.width;
		// The height that keeps the video's proportions when it fills the screen width.
		final int _height = (int) (TelvaUtils.getScreenWidth(this) * aspectRatio);

		final int displayHeight = (int) TelvaUtils.getScreenHeight(this);
		final int displayWidth = (int) TelvaUtils.getScreenWidth(this);

		ViewGroup.LayoutParams layoutParams = this.surface.getLayoutParams();

		// Portrait fills the width with proportional height; e.g. screen width 1080 and ratio
		// 0.5625 give 607.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			layoutParams.width = displayWidth;
			layoutParams.height = _height;
		} else {
			final float displayAspectRatio = (float) displayHeight / (float) displayWidth;

			// E.g. on a 1920x1080 landscape screen (0.5625), a 4:3 video (0.75) fits the height:
			// width 1080 / 0.75 = 1440, height 1080; a wider video fills the width instead, and an
			// equal ratio fills the screen.
			if (aspectRatio > displayAspectRatio) {
				layoutParams.width = (int) (displayHeight / aspectRatio);
				layoutParams.height = displayHeight;
			} else if (aspectRatio < displayAspectRatio) {
				layoutParams.width = displayWidth;
				layoutParams.height = _height;
			} else {
				layoutParams.width = displayWidth;
				layoutParams.height = displayHeight;
			}
		}

		this.surface.setLayoutParams(layoutParams);
	}

}
