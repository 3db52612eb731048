package com.mivorio.dev614087.app1011267;

import android.media.MediaPlayer;

/**
 * AudioService's hold on one MediaPlayer: which controls the player can take in its present
 * state, and those controls. It learns of the end of preparing before passing it on.
 */
final class PlayerController implements MediaPlayer.OnPreparedListener {
	enum Action { PLAY, PAUSE, SEEK_TO }

	private final MediaPlayer player;
	private final MediaPlayer.OnPreparedListener listener;
	private boolean prepared;

	PlayerController(MediaPlayer player, MediaPlayer.OnPreparedListener listener) {
		this.player = player;
		this.listener = listener;
		// Replaces any prepared listener set on the player before. The given listener still gets
		// the event through onPrepared.
		player.setOnPreparedListener(this);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Set before passing the event on, so the listener can already use the controls.
		prepared = true;
		listener.onPrepared(mp);
	}

	boolean isActionAvailable(Action action) {
		if (!prepared) return false;
		switch (action) {
			case PAUSE: return player.isPlaying();
			case SEEK_TO: return player.getDuration() > 0; // a live stream has no length to seek in
			default: return true;
		}
	}

	void start() {
		player.start();
	}

	void pause() {
		if (isActionAvailable(Action.PAUSE)) player.pause();
	}

	void seekTo(int millis) {
		// Unlike pause(), this call is not checked against isActionAvailable.
		player.seekTo(millis);
	}

	int getPosition() {
		// Returns -1 before preparing ends and after release().
		return prepared ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	void release() {
		prepared = false;
		player.release();
	}
}
