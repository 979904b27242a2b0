package com.zalmevo.tbs.service;

import com.zalmevo.tbs.model.BroadcastInfo;

/**
 * May be called on the timer thread or on the thread that set the channel.
 */
public interface BroadcastInfoListener {
	/**
	 * 현재 방송중인 방송정보를 전달합니다.
	 *
	 * @param info 현재 방송중인 방송의 정보.
	 */
	void onBraodcastInfoReceive(BroadcastInfo info);
}
