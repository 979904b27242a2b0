/*
 * Runs podcast downloads one at a time through the system DownloadManager. A static queue holds
 * the pending episodes, with the current one at index 0. addDownload appends a clone, and
 * startNextDownload enqueues the head only when nothing is downloading. The registered receiver
 * hears completion: it records a successful file in PrefStore, drops the head and starts the next
 * download. Meanwhile a DownloadProgressTask reports progress, which reaches bound clients through
 * RefreshListener callbacks. onStartCommand must run before any download starts, because it sets
 * downloadManager.
 */
package com.zalmevo.tbs.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.zalmevo.tbs.TbsApplication;
import com.zalmevo.tbs.model.PodCastEpisode;
import com.zalmevo.tbs.util.AppUtilsKt;
import com.zalmevo.tbs.util.PrefStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileDownloadService extends Service {

	private static final String logTag = FileDownloadService.class.getSimpleName();

	/**
	 * The queue is static, so it outlives a single service instance. It is also the lock that
	 * guards the queue and the download state.
	 */
	private static final ArrayList<PodCastEpisode> downloadQueue = new ArrayList<>();
	private DownloadReceiver downloadReceiver;
	private DownloadManager downloadManager;
	private CountDownTimer countDownTimer;
	private String downloadFolder = "tbs_pod";
	private DownloadProgressTask downloadTask;

	public class DownloadBinder extends Binder {
		public FileDownloadService getService() {
			return FileDownloadService.this;
		}
	}

	/**
	 * True from enqueue until the complete broadcast or a cancel; while it is set,
	 * startNextDownload will not enqueue a second file.
	 */
	private boolean downloading = false;
	/**
	 * The id returned by DownloadManager.enqueue for the current job; it is used to query, remove
	 * and check that job.
	 */
	private long downloadId;
	private PodCastEpisode currentDownload;

	// download event
	public interface RefreshListener {
		void refreshList();
	}

	private final List<RefreshListener> listeners = new ArrayList<>();

	DownloadBinder binder = new DownloadBinder();

	private class DownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Connectivity changed
			if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				String state = AppUtilsKt.getNetworkState(context);
				// An empty state means no connection. The active job is removed, but the queue is
				// left as it is here; a finished download is kept.
				if(state.equals("")){
					Log.e(logTag, "network not connected");
					if(downloadManager != null && downloading){
						downloadManager.remove(downloadId);
					}
				}
				Log.e(logTag, "network changed");
			}
			//download complete
			if(action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				Log.e(logTag, "downLoad Complete or Cancel");

				// The complete broadcast also follows a removal, so this flag tells whether a job
				// was active. checkDownloadComplete then separates success from a cancel or
				// failure.
				if(downloading) { // real end download or not
					boolean result = checkDownloadComplete(downloadId);
					Log.e(logTag, "RESULT : " + String.valueOf(result));

					//add downloaded Podcast
					if(result && currentDownload != null){
						PrefStore.addDownloadedPodCast(TbsApplication.getAppContext(), currentDownload);
					}

					// The head of the queue is the job that just ended, so it is dropped whether
					// or not the file succeeded.
					if(downloadQueue.size() > 0) {
						downloadQueue.remove(0);
					}
					currentDownload = null;
				}
				notifyListeners();
				if(countDownTimer != null) countDownTimer.cancel();
				if(downloadTask != null) downloadTask.setRunning(false);

				// The flag is cleared before startNextDownload, which does nothing while it is
				// set.
				downloading = false;
				startNextDownload();
			} else if(action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(logTag, "onCreate");
		if(downloadReceiver == null) {
			downloadReceiver = new DownloadReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(downloadReceiver, filter, RECEIVER_EXPORTED);
		}
	}

	@Override
	public void onDestroy() {
		Log.d(logTag, "onDestroy");
		if(downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if(downloadTask != null){
			downloadTask.setRunning(false);
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

		downloadFolder = "tbs_pod";
		return START_STICKY;
	}

	private void startNextDownload() {
		synchronized (downloadQueue) {
			// If a job is active this does nothing; the broadcast that ends the job calls it again
			// to take the next head.
			if(downloadQueue.size() > 0 && !downloading) {
				currentDownload = downloadQueue.get(0);
				String uri = currentDownload.getFileUrl();
				// The episode stays at index 0 while it downloads and is removed only when the job
				// ends.
				downloadId = enqueueDownload(uri); //start download

				// Any earlier progress task is stopped, so only one task reports progress for the
				// current id.
				if (downloadTask != null){
					downloadTask.setRunning(false);
				}
				downloadTask = new DownloadProgressTask(downloadManager, downloadId, this::onDownloadProgress);
				downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if(downloadQueue.size() == 0 && !downloading) {
				currentDownload = null;
			}
		}
	}

	private long enqueueDownload(String uri) {
		synchronized (downloadQueue) {
			downloading = true;

			Uri downloadUri = Uri.parse(uri);
			DownloadManager.Request request = new DownloadManager.Request(downloadUri);

			List<String> segments = downloadUri.getPathSegments();
			// The extension comes from the last URL path segment. For example, .../ep12.MP3 gives
			// mp3 and its MIME type, while the saved file name comes from the episode.
			String downloadFileName = segments.get(segments.size() - 1);
			Log.e("downloadFileName", downloadFileName);

			String downloadFileExtension = downloadFileName.substring(downloadFileName.lastIndexOf(".") + 1).toLowerCase(Locale.getDefault());
			String downloadFileMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(downloadFileExtension);

			request.setMimeType(downloadFileMimeType);
			request.setTitle(currentDownload.getTitle());
			request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, currentDownload.getDownloadFileName());
			request.allowScanningByMediaScanner();

			return downloadManager.enqueue(request);
		}
	}

	private void onDownloadProgress(long id, int progress) {
		if(currentDownload == null || listeners == null) {
			return;
		}
		currentDownload.setDownloadProgress(progress);
		notifyListeners();
	}

	public boolean checkDownloadComplete(long id) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);
		Cursor c = downloadManager.query(query);

		// Returns true only when a row for the id exists and its status is STATUS_SUCCESSFUL; a
		// removed job has no row, so it gives false.
		boolean result = true;
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			int columnStatus = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
			int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
			int status = c.getInt(columnStatus);
			c.getInt(columnReason);

			if(status == DownloadManager.STATUS_SUCCESSFUL) { //success
				result = true;
			} else {
				result = false;
			}
		} else {
			result = false;
		}

		if( c != null ) {
			c.close();
		}

		return result;
	}

	private void notifyListeners() {
		for(int i = 0; i < listeners.size(); i++) {
			listeners.get(i).refreshList();
		}
	}

	public ArrayList<PodCastEpisode> getCurrentDownloadList() {
		return downloadQueue;
	}

	/**
	 * Never returns null: with no current job it stores a placeholder episode with an empty title
	 * and returns it.
	 */
	public PodCastEpisode getCurrentDownloadVO(){
		if(currentDownload == null){
			currentDownload = new PodCastEpisode();
			currentDownload.setTitle("");
		}
		return currentDownload;
	}

	public void addDownload(PodCastEpisode download) {
		synchronized (downloadQueue) {
			downloadQueue.add(download.clone());
			notifyListeners();

			//start download - if not downloading, start next item
			startNextDownload();
		}
	}

	/**
	 * If the current episode is cancelled, its DownloadManager job is removed and downloading is
	 * cleared, and every queued entry equal to it is removed too. When a complete broadcast then
	 * arrives, downloading is false, so the receiver only notifies listeners and starts the next
	 * download.
	 */
	public void removeDownload(PodCastEpisode download) {
		synchronized (downloadQueue) {
			if(currentDownload != null) {
				if(currentDownload.equals(download)) {
					//download cancel
					downloadManager.remove(downloadId);
					Log.d(logTag, "cancel Download : " + downloadId);
					downloading = false;
				}
			}

			// Walks backward. Each remove(download) drops the first equal element, so all duplicates go.
			for(int i = downloadQueue.size() - 1; i >= 0; i--) {
				if(downloadQueue.get(i).equals(download)) {
					try {
						downloadQueue.remove(download);
					} catch(Exception e) {

					}
				}
			}
			notifyListeners();
		}
	}

	public void addListener(RefreshListener refreshListener) {
		// A listener that is already registered is not added again, so it is not called twice for
		// one event.
		if(!listeners.contains(refreshListener)) {
			listeners.add(refreshListener);
		}
	}

	public void removeListener(RefreshListener refreshListener) {
		listeners.remove(refreshListener);
	}
}
