/*
 * Plays the video at the routed "url" extra on a SurfaceView. The MediaPlayer lives as long as the
 * surface: surfaceCreated creates it and prepares it asynchronously, and surfaceDestroyed releases
 * it. Once the player is prepared, the seek bar's maximum becomes the duration in milliseconds,
 * playback starts, and a runnable on the main-thread handler refreshes the bar and time label each
 * second. The play button and the seek bar do nothing while no player exists.
 */
package com.norsarel.view;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norsarel.util.ServerAddress;

/** 播放商家视频（extra url），播放/暂停、进度条和时间 */
public class MediaPlayerUtil extends BaseActivity implements SurfaceHolder.Callback {
	private MediaPlayer player;
	private SeekBar seekbar;
	private TextView playtime, totaltime;
	private ImageView play;
	private Handler handler = new Handler();
	/**
	 * The runnable reposts itself every second, even while paused, so updates resume on their own;
	 * it stops only when surfaceDestroyed removes it.
	 */
	private Runnable progress = new Runnable() {
		@Override
		public void run() {
			if (player != null && player.isPlaying()) {
				seekbar.setProgress(player.getCurrentPosition());
				playtime.setText(time(player.getCurrentPosition()));
			}
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mediaplayer);
		seekbar = (SeekBar) findViewById(R.id.seekbar);
		playtime = (TextView) findViewById(R.id.playtime);
		totaltime = (TextView) findViewById(R.id.totaltime);
		play = (ImageView) findViewById(R.id.play);
		((SurfaceView) findViewById(R.id.surfaceview)).getHolder().addCallback(this);
		play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player == null) {
					return;
				}
				if (player.isPlaying()) {
					player.pause();
					play.setImageResource(R.drawable.movie_play_bt);
				} else {
					player.start();
					play.setImageResource(R.drawable.movie_stop_bt);
				}
			}
		});
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
				// The fromUser check skips the runnable's own setProgress calls, which would
				// otherwise seek the player every second.
				if (fromUser && player != null) {
					player.seekTo(value);
					playtime.setText(time(value));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// A new player is built for each surface, because the previous one is released
			// whenever the surface is destroyed.
			player = new MediaPlayer();
			player.setDisplay(holder);
			player.setDataSource(ServerAddress.route(getIntent().getStringExtra("url")));
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Seek bar units are milliseconds, the same units as getCurrentPosition and
					// seekTo.
					seekbar.setMax(mp.getDuration());
					totaltime.setText(time(mp.getDuration()));
					mp.start();
					play.setImageResource(R.drawable.movie_stop_bt);
					handler.post(progress);
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					basetoast("视频播放失败");
					// Returning true marks the error as handled, so MediaPlayer does not go on to
					// call an OnCompletionListener.
					return true;
				}
			});
			player.prepareAsync();
		} catch (Exception e) {
			basetoast("视频播放失败");
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The runnable is removed before release, so it never touches a released player.
		handler.removeCallbacks(progress);
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * Formats the time as mm:ss, with minutes not wrapped at an hour; for example, 3725000 ms is
	 * 3725 s and gives "62:05".
	 */
	private static String time(int ms) {
		int s = ms / 1000;
		return String.format("%02d:%02d", s / 60, s % 60);
	}
}
