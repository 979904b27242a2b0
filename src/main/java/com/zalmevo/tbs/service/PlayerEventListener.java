package com.zalmevo.tbs.service;

import com.google.android.exoplayer2.ExoPlaybackException;

/**
 * Receives playback state, loading, error and programme-info changes from the player.
 */
public interface PlayerEventListener {
	/**
	 * 재생상태 변경
	 *
	 * @param isPlaying 재생여부
	 */
	void onIsPlayingChanged(boolean isPlaying);

	void onLoadingChanged(boolean isLoading);

	void onPlayError(ExoPlaybackException error);

	/**
	 * 방송정보(프로그램, 채널)를 전달한다.
	 *
	 * @param program 현재 프로그램명
	 * @param name    채널 명
	 */
	void onPlayInfoChanged(String program, String name);
}
