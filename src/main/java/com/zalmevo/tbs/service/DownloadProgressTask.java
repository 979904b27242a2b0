/*
 * Polls DownloadManager once a second in the background for one download's bytes so far and total
 * size, and turns them into a percentage. AsyncTask delivers that percentage to the listener on
 * the main thread. Polling continues until setRunning(false) is called, the value reaches at least
 * 99, or the thread is interrupted.
 */
package com.zalmevo.tbs.service;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.AsyncTask;

public class DownloadProgressTask extends AsyncTask<Void, Integer, Boolean> {
	private final DownloadProgressListener listener;
	private final long downloadId;
	private boolean running = true;
	private DownloadManager downloadManager;

	public DownloadProgressTask(DownloadManager downloadManager, long downloadId, DownloadProgressListener listener) {
		this.downloadManager = downloadManager;
		this.downloadId = downloadId;
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		int progressValue = 0;

		do {
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);

			// Each pass runs a fresh query to read the current progress. An id with no rows
			// publishes nothing and leaves progressValue unchanged.
			Cursor c = downloadManager.query(query);
			c.moveToFirst();
			if (c.getCount() >= 1) {
				int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
				long size = c.getInt(sizeIndex);
				int sizeTotalIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
				long sizeTotal = c.getInt(sizeTotalIndex);
				// For example, 2,500,000 of 5,000,000 bytes gives 50. An unknown total (-1) publishes
				// nothing.
				if (sizeTotal > 0) {
					progressValue = (int) (size * 100 / sizeTotal);
					publishProgress(progressValue);
				}
			}

			c.close();

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt ends polling and returns false, while a normal exit returns true.
				return false;
			}
		} while (this.running && progressValue < 99);

		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (listener != null && values != null && values.length > 0) {
			listener.onProgressUpdate(this.downloadId, values[0]);
		}
	}

	/**
	 * Takes effect only at the next loop check, after the current one-second sleep.
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}

	public interface DownloadProgressListener {
		/**
		 * Notifies the progress value of the download.
		 *
		 * @param value from 0 to 100 (%)
		 */
		void onProgressUpdate(long downloadId, int value);
	}
}
