/*
 * Buffers log events in a bounded queue and sends them one at a time on a background daemon
 * thread. Callers enqueue through log, which drops an event when the queue is full instead of
 * blocking. Nothing is sent until start has been called.
 */
package com.zenrerix.nlogger.service;

import android.content.Context;
import android.content.ContextWrapper;

import nlogger.event.Event;

import nlogger.net.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LogDispatcher extends ContextWrapper {

	private final BlockingQueue<Event> queue;

	public LogDispatcher(Context base, int limitQueueSize) {
		super(base);
		// The capacity must be positive, otherwise LinkedBlockingQueue throws
		// IllegalArgumentException.
		queue = new LinkedBlockingQueue<>(limitQueueSize);
	}

	/**
	 * Starts dispatching messages in the background.
	 */
	private void startWorker() {
		Thread myThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Loops for the life of the process; the daemon flag set below keeps the thread
				// from holding the process open.
				while (true) {
					sendNext();
				}
			}
		});

		// Optional, but means that code will exit when the parent exits:
		myThread.setDaemon(true);

		// Start the worker thread:
		myThread.start();
	}

	private void sendNext() {
		try {
			Event data = queue.take();
			data.send();
		} catch (Exception e) {
			Logger.debug(e.getMessage());
		}
	}

	public void log(Event data) {
		try {
			// Checked before put, so a full queue skips the event instead of making the caller
			// wait.
			if (queue.remainingCapacity() <= 0) {
				Logger.debug("Log data skipped: " + data.toString());
				return;
			}
			queue.put(data);
			Logger.debug("Log data queued: " + data.toString());
		} catch (InterruptedException e) {
			Logger.debug(e.getMessage());
		}
	}

	public void start() {
		// Each call starts one more worker thread.
		startWorker();
	}
}
