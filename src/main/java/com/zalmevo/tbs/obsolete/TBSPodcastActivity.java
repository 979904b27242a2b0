/*
 * Lists podcast episodes fetched over HTTP for a chosen channel and program, passes episodes to a
 * bound download service, lists the downloaded files in the app's external downloads folder, and
 * plays them through a bound radio service. Both services are started and bound only after the
 * write-storage permission is granted, and their ServiceConnection callbacks store the service
 * references, register this screen as a listener and sync the lists. Until then those references
 * are null, so most actions check for null first. A channel click runs loadPrograms, which picks
 * the first program and chains into loadPodcasts, while the two tab buttons swap the list's
 * adapter between episodes and downloaded files. Download updates arrive through refreshList and
 * player changes through onRadioStateChanged; onDestroy unregisters, unbinds, and stops the
 * download service when nothing is left to download.
 */
package com.zalmevo.tbs.obsolete;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.activity.PermissionActivity;
import com.zalmevo.tbs.adapter.PodCastDownloadAdapter;
import com.zalmevo.tbs.model.PodCastEpisode;
import com.zalmevo.tbs.model.ProgramItem;
import com.zalmevo.tbs.network.HttpRequests;
import com.zalmevo.tbs.network.HttpTask.HttpCallback;
import com.zalmevo.tbs.service.FileDownloadService;
import com.zalmevo.tbs.service.RadioStateListener;
import com.zalmevo.tbs.util.VerticalSeekBar;
import com.zalmevo.tbs.views.CustomAlertDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 팟캐스트 관련 기능 구현
 */
@Deprecated
public class TBSPodcastActivity extends PermissionActivity implements FileDownloadService.RefreshListener, OnItemClickListener, RadioStateListener {

	
	/**
	 * Static, so it is shared by every instance of this screen; onCreate clears it, onDestroy sets
	 * it last, and setPlayButtonState returns early while it is true.
	 */
	public static boolean isActivityDestroy;
	/**
	 * Put under the "result" extra of the RESULT_OK intent in onBackPressed, so the calling screen
	 * can tell this one returned.
	 */
	public static final int PODCAST_ACTIVITY = 9000;
	
	// 상단 버튼
	private LinearLayout topLayout;
	private Button fmButton;
	private Button efmButton;
	
	// 프로그램 선택
	private LinearLayout programLayout;
	private Button programSelectButton;
	
	// 탭 버튼
	private Button podcastListButton;
	private Button downloadListButton;
	private Button deleteAllButton;
	
	private ListView listView;
	private ArrayList<PodCastEpisode> podcastList;
	private ArrayList<PodCastEpisode> downloadedList;
	private PodcastAdapter podcastAdapter;
	private PodCastDownloadAdapter downloadAdapter;
	/**
	 * Assigned in downloadConnection.onServiceConnected and null until then; addDownload,
	 * cancelDownload and the list loaders dereference it without a check.
	 */
	private FileDownloadService downloadService;
	private String podcastFolder;
	/**
	 * Holds the bindService return value, then follows the connection callbacks; onDestroy unbinds
	 * only while it is true.
	 */
	private boolean isDownloadServiceBound = false;
	/**
	 * Latest listing of the downloads directory, overwritten by both loadDownloadedFiles and
	 * deleteAllDownloads.
	 */
	private File[] downloadFiles;
	
	// 프로그램 목록
	private ArrayList<ProgramItem> programs;
	/**
	 * Filled in the same order as programs, so an index picked in the program dialog also indexes
	 * programs.
	 */
	private ArrayList<String> programTitles;
	
	// 라디오 컨트롤 레이아웃
	private LinearLayout radioControlLayout;
	private TextView playerTitleView;
	private SeekBar playSeekBar;
	private RadioService playerService;
	private Button playButton;
	private ImageView volumeImageView;
	private VerticalSeekBar volumeSeekBar;
	private AudioManager audioManager;
	private boolean isPlayerServiceBound = false;
	/**
	 * Set when playback stops and in onDestroy; progressRunnable returns at once while it is true.
	 */
	private boolean isStopped = false;
	
	// select program id, channel
	private String programId = "";
	/**
	 * Both values become request parameters; channel is set by the channel buttons before
	 * loadPrograms, and programId by the first program loaded or by the dialog choice.
	 */
	private String channel = "";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_podcast);
		
		// The flag is static and a previous instance's onDestroy leaves it true, so it has to be
		// reset for this instance.
		isActivityDestroy = false;
		
		// 뒤로가기 버튼
		View btnBack = findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}});
		

		podcastFolder = "/tbs_pod";
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + podcastFolder;
		
		
		downloadedList = new ArrayList<PodCastEpisode>();
		programs = new ArrayList<ProgramItem>();
		programTitles = new ArrayList<String>();
		
		listView = findViewById(R.id.list_podcast);
		listView.setOnItemClickListener(this);
        
		podcastList = new ArrayList<>();
		
		// The adapter wraps the same podcastList instance that loadPodcasts clears and refills, so
		// notifyDataSetChanged is enough to redraw it.
		podcastAdapter = new PodcastAdapter(this, 0, podcastList);
		listView.setAdapter(podcastAdapter);

		
		// Both services start only once storage permission is granted; on denial a toast explains
		// why and the screen finishes.
		super.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.permission_request_write_storage), new PermissionActivity.PermissionListener() {
			
			@Override
			public void granted() {
				
				// START Download Service
				Intent intent = new Intent(getApplicationContext(), FileDownloadService.class);
				startService(intent);
				// Starting before binding keeps the service running as a started service after
				// this screen unbinds; the service object itself arrives later in
				// downloadConnection.
				isDownloadServiceBound = bindService(intent, downloadConnection, BIND_AUTO_CREATE);
				
				// START Player Service
				Intent playerIntent = new Intent(getApplicationContext(), RadioService.class);
		    	// From Android 8.0 (API 26) a service started while the app may be in the
		    	// background must use startForegroundService, which requires the service to enter
		    	// the foreground promptly.
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    		startForegroundService(playerIntent);
		    	}
		    	else {
		    		startService(playerIntent);
				}
		    	isPlayerServiceBound = bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
			}
			
			@Override
			public void denied() {
				
				Toast.makeText(TBSPodcastActivity.this, R.string.permission_request_write_storage_denied, Toast.LENGTH_LONG).show();
				finish();
			}
		});

		
		deleteAllButton = findViewById(R.id.btn_delete_all);
		deleteAllButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				CustomAlertDialog.AlertDialogBuilder alertDialogBuilder = new CustomAlertDialog.AlertDialogBuilder(TBSPodcastActivity.this);
		    	alertDialogBuilder.setTitle(getString(R.string.alert_title));
		    	alertDialogBuilder.setMessage(getString(R.string.podcast_file_all_delete_message));
		    	// Files are deleted only from the positive button; the negative button passes a
		    	// null listener and just closes the dialog.
		    	alertDialogBuilder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteAllDownloads();
					}
				});
		    	alertDialogBuilder.setNegativeButton(getString(R.string.alert_cancel), null);
		    	alertDialogBuilder.show();
			}
		});
		// 상단 정보 레이아웃
		topLayout = findViewById(R.id.layout_podcast_top);
		programLayout = findViewById(R.id.layout_podcast_program);
		
		fmButton = findViewById(R.id.btn_podcast_fm);
		fmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				fmButton.setSelected(true);
				efmButton.setSelected(false);
				// Changing channel refetches programs; loadPrograms clears both program lists
				// before the request is sent.
				channel = "CH_A";

				loadPrograms();
			}});
		
		efmButton = findViewById(R.id.btn_podcast_efm);
		efmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				fmButton.setSelected(false);
				efmButton.setSelected(true);
				channel = "CH_E";

				loadPrograms();
			}});
		
		// performClick runs the FM listener straight away, so the screen opens with the FM button
		// selected and channel "CH_A" loading.
		fmButton.performClick();
		
		programSelectButton = findViewById(R.id.btn_program_select);
		programSelectButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(TBSPodcastActivity.this);
				builder.setTitle(getString(R.string.alert_select_program));
				// The list is converted to an array because setItems takes one; the callback's
				// index then reads the matching ProgramItem.
				builder.setItems(programTitles.toArray(new String[programTitles.size()]), new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						programSelectButton.setText(programs.get(which).getProgramTitle());
						programId = programs.get(which).getProgramId();

						loadPodcasts();
					}
				});
				builder.setNegativeButton(getString(R.string.alert_cancel), null);
				builder.show();
			}
		});

		// 탭 버튼
		podcastListButton = findViewById(R.id.btn_podcast_list);
		podcastListButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				podcastListButton.setSelected(true);
				downloadListButton.setSelected(false);
				
				topLayout.setVisibility(View.VISIBLE);
				programLayout.setVisibility(View.VISIBLE);
				// Delete-all belongs to the download tab, so it is hidden whenever the episode tab
				// is shown.
				deleteAllButton.setVisibility(View.GONE);
				
				listView.setAdapter(podcastAdapter);
				// Resyncs download markers on the episode list; this needs downloadService to have
				// connected already.
				podcastAdapter.initList(downloadService.getCurrentDownloadList());
			}});
		
		downloadListButton = findViewById(R.id.btn_download_list);
		downloadListButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				podcastListButton.setSelected(false);
				downloadListButton.setSelected(true);
				
				topLayout.setVisibility(View.GONE);
				programLayout.setVisibility(View.GONE);
				
				// loadDownloadedFiles builds a fresh download adapter and puts it on the list.
				loadDownloadedFiles();
			}});
		
		podcastListButton.setSelected(true);
		
		
		// Player 연동
		radioControlLayout = findViewById(R.id.layout_control_radio);
		
		playerTitleView = findViewById(R.id.text_player_title);
		
		playSeekBar = findViewById(R.id.seekbar_play_control);
		playSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				if (playerService != null && playerService.isPlaying()) {
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
				TextView currentText = findViewById(R.id.txt_current_position);
				// Progress is formatted as milliseconds, so 3,725,000 shows as 01:02:05.
				currentText.setText(formatTime(seekBar.getProgress()));
			}
		});
		
		playButton = findViewById(R.id.button_play);
		playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (playerService != null) {
					// Toggles play and pause, then both the button and the download highlight are
					// redrawn from the service's new state.
					playerService.radioPlayOrPause();
				}

				setPlayButtonState();
				setDownloadListState();
			}});
		
		volumeSeekBar = findViewById(R.id.seekbar_volume_control);
		
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
        // The seek bar runs from 0 to the stream's maximum index, so its progress equals the music
        // volume index.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);
        
        
        volumeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// This also fires for programmatic setProgress calls from updateVolumeSeekBar;
				// flag 0 changes the volume without showing the system volume panel.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		});
		
		volumeImageView = findViewById(R.id.image_volume_control);
		volumeImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The volume icon toggles the vertical bar between shown and hidden.
				if (volumeSeekBar.getVisibility() == View.GONE) {
					volumeSeekBar.setVisibility(View.VISIBLE);
					
				} else {
					volumeSeekBar.setVisibility(View.GONE);
				}
			}});
	}
	
	private ServiceConnection downloadConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast holds only because the service returns its own DownloadBinder from onBind
			// in this process.
			FileDownloadService.DownloadBinder binder = (FileDownloadService.DownloadBinder) service;
			downloadService = binder.getService();
			downloadService.addListener(TBSPodcastActivity.this);
			// Episodes already shown get their download state now that the queue can be read;
			// loadPodcasts does the same if the service connected first.
			podcastAdapter.initList(downloadService.getCurrentDownloadList());
			
			isDownloadServiceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			isDownloadServiceBound = false;
		}
	};

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			RadioService.LocalBinder binder = (RadioService.LocalBinder) service;
			playerService =  binder.getService();
			playerService.addListener(TBSPodcastActivity.this);
			
			// The player bar is restored only if the service is already playing a podcast, for
			// example when the screen is reopened during playback.
			if (playerService.isPlaying() && playerService.getCurrentPlayType() == MediaType.PLAY_PODCAST){
				radioControlLayout.setVisibility(View.VISIBLE);
				playerTitleView.setText(playerService.getPlayTitle());
				
				setPlayButtonState();
			}
			
			isPlayerServiceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			isPlayerServiceBound = false;
		}
		
		
	};
	
	/**
	 * Created with the no-argument constructor while the activity is built, so it posts to the
	 * main thread's Looper.
	 */
	Handler handler = new Handler();
	/**
	 * Posted 100 ms after playback starts or resumes; it checks isStopped first so that stopping
	 * or destroying the screen ends it.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {

			if (isStopped) {
				return;
			}
		}
	};
	
	/**
	 * Integer division splits the time: 3,725,000 ms is 3725 s, which is 1 hour, 2 minutes and 5
	 * seconds, shown as "01:02:05". Zero returns early with the same zero pattern, and hours
	 * beyond 99 print with more digits.
	 */
	private String formatTime(long ms) {
		
		if (ms != 0) {
			long seconds = ms / 1000;
			long hours = seconds / 3600;
			long mins = (seconds - (3600 * hours)) / 60;
			seconds = seconds - (3600 * hours) - (60 * mins);
			return String.format("%02d:%02d:%02d", hours, mins, seconds);
		}
		return "00:00:00";
	}

	
	// 팟캐스트 파일 다운로드
	public void addDownload(PodCastEpisode downloadVO, int position) {
		// Called from the adapters; it needs the download service to be connected, because there
		// is no null check.
		downloadService.addDownload(downloadVO);
	}
	
	// 팟캐스트 다운로드 취소
	public void cancelDownload(PodCastEpisode downloadVO) {
		downloadService.removeDownload(downloadVO);
	}
	
	// 다운로드 파일 개별 삭제후 처리
	public void doAfterDeleteItems(String title) {

		// Playback stops only when the deleted item is the one playing; for downloaded items the
		// title is the file name set in loadDownloadedFiles.
		if (playerService != null && title != null && title.equals(playerService.getPlayTitle())) {
			
			playerService.radioPauseStopForeground();
            radioControlLayout.setVisibility(View.GONE);
		}
		
		// Reads downloadedList as it stands when called; the button is hidden once no downloaded
		// files remain.
		if (downloadedList.size() == 0) {
			deleteAllButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void refreshList() {
		
		// The selected tab decides: the episode tab only rechecks file status in its adapter,
		// while the download tab relists the directory.
		if (podcastListButton.isSelected()) {
			podcastAdapter.checkDownloadFile();
		} else {
			loadDownloadedFiles();
		}
	}
	
	private void loadPrograms() {
		
		// Cleared before the request so the dialog cannot offer the previous channel's programs
		// while loading.
		programTitles.clear();
		programs.clear();
		
		HashMap<String, String> dataMap = new HashMap<>();
    	dataMap.put("method", "appController");
    	dataMap.put("reqId", "CUC003S");
    	dataMap.put("channel", channel);
    	
    	HttpRequests.httpGetRequest(this, "https://radio.example/app2.do", dataMap, new HttpCallback() {
    		
			@Override
			public void success(String responses) throws JSONException {
				
				JSONObject resultObject = new JSONObject(responses);
				// getJSONArray throws JSONException if the key is missing, which success()
				// declares to its caller.
				JSONArray programList = resultObject.getJSONArray("programList");
				
				for(int i=0; i<programList.length(); i++){

					JSONObject object = programList.getJSONObject(i);

					ProgramItem program = new ProgramItem();
					program.setProgramTitle(object.getString("programTitle"));
					program.setProgramId(object.getString("programId"));

					programTitles.add(object.getString("programTitle"));
					programs.add(program);
				}
				
				// Picking the first program chains straight into loadPodcasts; an empty list
				// clears the button text and shows the same toast as a failed request.
				if (programs.size() >= 1) {
					
					// select first
					programSelectButton.setText(programs.get(0).getProgramTitle());
					programId = programs.get(0).getProgramId();
					
					loadPodcasts();
				} else {
					programSelectButton.setText("");
					fail();
				}
				
			}
			
			@Override
			public void fail() {
				Toast.makeText(getApplicationContext(), getString(R.string.app_exit_error_message_2), Toast.LENGTH_LONG).show();
			}
		}, true);
	}
	
	private void loadPodcasts() {
		
		// The previous program's episodes are removed and redrawn at once, before the new response
		// arrives.
		podcastList.clear();
		podcastAdapter.notifyDataSetChanged();
		
		HashMap<String, String> dataMap = new HashMap<>();
    	dataMap.put("method", "appController");
    	dataMap.put("reqId", "CUC004S");
    	dataMap.put("programId", programId);
    	dataMap.put("channel", channel);
    	
    	
    	HttpRequests.httpGetRequest(this, "https://radio.example/app2.do", dataMap, new HttpCallback() {
    		
			@Override
			public void success(String responses) throws JSONException {
				
				JSONObject resultObject = new JSONObject(responses);
				JSONArray programList = resultObject.getJSONArray("programList");
				
				for(int i=0; i<programList.length(); i++){

					JSONObject object = programList.getJSONObject(i);

					PodCastEpisode downloadVO = new PodCastEpisode();
					
					// Each episode is tagged with the programId current when the response is
					// handled.
					downloadVO.setProgramId(programId);
					downloadVO.setTitle(object.getString("podTitle"));
					downloadVO.setFileUrl(object.getString("podDownUrl"));
					downloadVO.setDate(object.getString("podDate"));
					downloadVO.setDownloadFileName(object.getString("fileName"));
					
					podcastList.add(downloadVO);
				}
				
				podcastAdapter.notifyDataSetChanged();
				
				// 리스트 업데이트
				if (downloadService != null) {
					// Skipped while the download service is not yet connected; downloadConnection
					// calls initList itself once it connects.
					podcastAdapter.initList(downloadService.getCurrentDownloadList());
				}
				
			}
			
			@Override
			public void fail() {
				Toast.makeText(getApplicationContext(), getString(R.string.app_exit_error_message_2), Toast.LENGTH_LONG).show();
			}
		}, true);
	}
	
	private void loadDownloadedFiles() {
		
		// getExternalFilesDir returns null when shared storage is unavailable; then the list and
		// the adapter stay as they were.
		File downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		 
		if(downloadDir != null && downloadDir.exists()){
			
			downloadFiles = downloadDir.listFiles();
			
			if(downloadFiles != null && downloadFiles.length > 0){
				
				deleteAllButton.setVisibility(View.VISIBLE);
				
				// The list is cleared and rebuilt only when the directory has entries.
				downloadedList.clear();
				
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				
				for(File downloadFile : downloadFiles){
					
					if(!downloadFile.isDirectory()){
						
						// The file the service is writing, matched by name, is left out; an empty
						// name means no download is running. This needs the service to be
						// connected and to hold a current download.
						String downloadingFileName = downloadService.getCurrentDownloadVO().getDownloadFileName();
						
						if (!downloadingFileName.equals("") && downloadingFileName.equals(downloadFile.getName())) {
							// 다운로드 중인 파일은 목록에서 제외
						} else {
							PodCastEpisode data = new PodCastEpisode();
							
							// The title is the file name and fileUrl the absolute path;
							// onItemClick passes these to playPodcast as the play title and the
							// file to play.
							data.setTitle(downloadFile.getName());
							data.setDate(format.format(new Date(downloadFile.lastModified())));
							data.setFileUrl(downloadFile.getAbsolutePath());
							
							downloadedList.add(data);
						}
					}
				}
				
				// The directory can hold only subfolders or the file still downloading, which
				// leaves the list empty.
				if (downloadedList.size() == 0) {
					deleteAllButton.setVisibility(View.GONE);
				}
			}
			else{
				Toast.makeText(this, getString(R.string.podcast_no_file_message), Toast.LENGTH_LONG).show();
				
				deleteAllButton.setVisibility(View.GONE);
			}
			
			// A new adapter is made on every call over the shared downloadedList;
			// setDownloadListState then highlights the playing title.
			downloadAdapter = new PodCastDownloadAdapter(this, 0, downloadedList);
			listView.setAdapter(downloadAdapter);
			setDownloadListState();
		}
	}
	
	private void deleteAllDownloads() {
		
		File downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		
		if(downloadDir != null && downloadDir.exists()){
			
			downloadFiles = downloadDir.listFiles();
			
			if(downloadFiles != null && downloadFiles.length > 0){
				
				for(File downloadFile : downloadFiles){
					
					// The file of the service's current download, matched by its file name, is not
					// deleted.
					String downloadingFileName = downloadService.getCurrentDownloadVO().getDownloadFileName();
					
					// An empty name means nothing is downloading, so every file in the folder
					// qualifies for deletion.
					if (downloadingFileName.equals("") || !downloadingFileName.equals(downloadFile.getName())) {
						
						if(downloadFile.exists()) {
							downloadFile.delete();
						}
					}
				}
				
				downloadedList.clear();
				// The delete-all button is only shown on the download tab, after
				// loadDownloadedFiles has created downloadAdapter.
				downloadAdapter.notifyDataSetChanged();
				
				// Any podcast that is playing is stopped, because the files it could be reading
				// have just been removed.
				if (playerService != null && playerService.isPlaying() && playerService.getCurrentPlayType() == MediaType.PLAY_PODCAST) {
					playerService.radioPauseStopForeground();
		            radioControlLayout.setVisibility(View.GONE);
				}
				
				// The list was cleared just above, so this branch always runs and the completion
				// toast always appears.
				if (downloadedList.size() == 0) {
					
					Toast.makeText(this, getString(R.string.podcast_delete_all_complete_message), Toast.LENGTH_LONG).show();
					deleteAllButton.setVisibility(View.GONE);
				}
			}
		}
	}
	
	public void playPodcast(String title, String filePath, int postion) {
		
		// The player bar is shown even before the service connects; with no service the call only
		// updates the title.
		radioControlLayout.setVisibility(View.VISIBLE);
		playerTitleView.setText(title);
		
		if (playerService != null) {

			playerService.setPlayTitle(title);
			playerService.startBraodCast(MediaType.PLAY_PODCAST, filePath);
			
			// 진행바 업데이트
			if (playerService.isPlaying()) {
				isStopped = false;
				// The progress runnable is posted only if the service reports playing right after
				// the start call.
				handler.postDelayed(progressRunnable, 100);
			}
		}
		
	}
	
	public void stopPodcast() {
		
		// Only a playing service is toggled, so calling this while paused does not resume
		// playback.
		if (playerService != null && playerService.isPlaying()) {
			
			isStopped = true;
			playerService.radioPlayOrPause();
			
			setPlayButtonState();
			setDownloadListState();
		}
	}
	
	public void setPlayButtonState() {
		
		// Skips all view updates once onDestroy has set the static flag.
		if (isActivityDestroy) return;
		
		if (playerService != null && playerService.isPlaying()) {
			// Playing shows the stop icon and restarts progress updates; any other state shows the
			// play icon and marks progress stopped.
			playButton.setBackgroundResource(R.drawable.btn_stop);
			
			isStopped = false;
			handler.postDelayed(progressRunnable, 100);
		}
		else {
			playButton.setBackgroundResource(R.drawable.btn_play);
			
			isStopped = true;
		}
	}
	
	public void setDownloadListState() {
		
		// The download adapter is null until the download tab has been opened once.
		if (downloadAdapter != null) {
			
			if (playerService != null && playerService.isPlaying()) {	
				downloadAdapter.setCurrentPlayTitle(playerService.getPlayTitle());
			} else {
				// An empty title clears the highlight from every row.
				downloadAdapter.setCurrentPlayTitle("");
			}
		}
	}
	
	
	@Override
	public void onBackPressed() {
		
		// Back returns RESULT_OK with this screen's code rather than using the default back
		// handling.
		Intent intent = new Intent();
		intent.putExtra("result", PODCAST_ACTIVITY);
		setResult(RESULT_OK, intent);
		
		super.finish();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		
		// Taps are handled only while the download tab's adapter is on the list; taps on episode
		// rows are ignored here.
		if (listView.getAdapter() instanceof PodCastDownloadAdapter) {
			// Tapping the row whose file name matches the playing podcast stops it; any other row
			// starts that file.
			if (playerService != null && playerService.isPlaying() && playerService.getCurrentPlayType() == MediaType.PLAY_PODCAST 
					&& downloadedList.get(position).getTitle().equals(playerService.getPlayTitle())) {
				
				stopPodcast();
			} else {
				playPodcast(downloadedList.get(position).getTitle(), downloadedList.get(position).getFileUrl(), position);
			}
		}
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
    }
	
	@Override
	protected void onDestroy() {
		
		// Progress updates stop first, before the services are released.
		isStopped = true;
		
		// unbindService throws IllegalArgumentException for a connection that is not bound, so the
		// bound flags guard both calls.
		if (isPlayerServiceBound) {
			
			if (playerService != null) {
				playerService.removeListener(this);
			}
			
			unbindService(playerConnection);
		}
		
		if (isDownloadServiceBound) {	
			if (downloadService != null) {
				// Likewise the download service, which outlives this screen, stops calling
				// refreshList on it.
				downloadService.removeListener(this);
			}
			unbindService(downloadConnection);

			// 진행 중이거나 대기 중인 다운로드가 없으면 다운로드 서비스를 종료
			if (downloadService != null && downloadService.getCurrentDownloadList().size() == 0 && downloadService.getCurrentDownloadVO() == null) {
				Intent intent = new Intent(this, FileDownloadService.class);
				stopService(intent);
			}
		}
		
		isActivityDestroy = true;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	// Volume keys are consumed here, so the system volume panel does not appear and the
    	// vertical bar tracks the change instead.
    	switch (keyCode) {
	    	case KeyEvent.KEYCODE_VOLUME_UP :
	    		updateVolumeSeekBar(true);
	    			return true;
	    	case KeyEvent.KEYCODE_VOLUME_DOWN :
	    		updateVolumeSeekBar(false);
	    			return true;
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }
    
    public void updateVolumeSeekBar(boolean increase) {
    	
		// The current music volume is stepped by one and mirrored on the bar; at 5 of 15, pressing
		// up sets 6. setProgress then fires onProgressChanged, which writes the same value again.
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		if (increase) {
			
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ++currentVolume, 0);
			volumeSeekBar.setProgress(currentVolume);
		} else {
			
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, --currentVolume, 0);
			volumeSeekBar.setProgress(currentVolume);
		}
		
		volumeSeekBar.onSizeChanged();
	}
    
	@Override
	public boolean isTvFragment() {
		return false;
	}

	@Override
	public void onRadioLoaded() {
	}

	@Override
	public void onRadioStateChanged() {
		// Any player state change from the radio service redraws the play button and the
		// downloaded-row highlight.
		setPlayButtonState();
		setDownloadListState();
	}

	@Override
	public boolean checkActivityHasFocus() {
		return false;
	}

}
