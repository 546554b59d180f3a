/*
 * Drives a remote music player through CameraCgiClient: each action queues a request with a
 * callback and then calls reconnect. On start, the requests run as a chain of callbacks: privacy
 * mode is checked, then the player settings are read, then the currently playing file, and then
 * the file list of that file's folder fills the list view. The busy flag blocks list taps and
 * every button except help from the moment a request is queued until the client reports an empty
 * queue. Navigation state lives in currentDir and currentFile, and setting changes wait in the
 * pending fields until the device confirms them.
 */
package com.evrolor.icamhd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evrolor.icam.util.UiUtils;
import com.evrolor.icamhd.setting.CameraCgiClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicPlayerActivity extends Activity { 
	private final static String TAG = MusicPlayerActivity.class.getSimpleName();

	private CameraCgiClient 	player;
	private ProgressDialog		progressDialog;

	private TextView 		dirText;
	private TextView 		titleText;
	private ImageButton volButton;
	private ImageButton playButton;
	private ImageButton stopButton;
	private ImageButton repeatButton;
	private ImageButton playAllButton;
	private ImageButton helpButton;
	private ImageButton backButton;
	private ListView    listView;
	private FrameLayout helpContainer;

	/**
	 * Backing list of the adapter; it is cleared before each file list request and refilled in
	 * onFileList.
	 */
	private ArrayList<PlaylistEntry>		tracks;
	private ArrayAdapter<PlaylistEntry>	trackAdapter;

	/**
	 * currentDir is a device path that starts with "/music/" and ends with "/"; currentFile is a
	 * full path, or null when no file has been chosen in this folder.
	 */
	private String		currentDir;
	private String 		currentFile;
	private boolean		repeatOn;
	private boolean		playAllOn;
	private int 		volume;
	/**
	 * Values requested by applyPlayerSettings, copied into repeatOn, playAllOn and volume only
	 * after setupCallback reports success.
	 */
	private boolean		pendingRepeat;
	private boolean		pendingPlayAll;
	private int 		pendingVolume;
	// Set while a request is queued; cleared when the client's queue runs empty
	private boolean busy = false;
	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_player);

		helpContainer = (FrameLayout) findViewById(R.id.frame_music_player);
		volButton = (ImageButton)findViewById(R.id.btn_vol);
		playButton = (ImageButton)findViewById(R.id.btn_play_music);
		stopButton = (ImageButton)findViewById(R.id.btn_stop_music);
		repeatButton = (ImageButton)findViewById(R.id.btn_repeat);
		playAllButton = (ImageButton)findViewById(R.id.btn_play_all);
		helpButton = (ImageButton)findViewById(R.id.btn_ibabi_help);
		backButton = (ImageButton)findViewById(R.id.btn_go_back);

		volButton.setOnClickListener(clickListener);
		playButton.setOnClickListener(clickListener);
		stopButton.setOnClickListener(clickListener);
		repeatButton.setOnClickListener(clickListener);
		playAllButton.setOnClickListener(clickListener);
		helpButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		
		titleText = (TextView)findViewById(R.id.txt_music_player);
		dirText = (TextView)findViewById(R.id.txt_music_dir);

		dirText.setText("/");
		UiUtils.applyTextStyle(titleText, true);
		UiUtils.applyTextStyle(dirText, true);

		activity = this;

		currentDir = "/music/";
		currentFile = null;
		tracks = new ArrayList<PlaylistEntry>();
		// Shows only the last path segment of each entry and marks the selected entry with the
		// highlight colour.
		trackAdapter = new ArrayAdapter<PlaylistEntry>(MusicPlayerActivity.this, R.layout.layout_music_list, tracks) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;

				if (v == null) {
					LayoutInflater vi;
					vi = activity.getLayoutInflater();
					v = vi.inflate(R.layout.layout_music_list, parent, false);
				}

				PlaylistEntry entry = getItem(position);
				// Example: "/music/rock/" loses its trailing slash to become "/music/rock", the
				// last '/' is at index 6, so "rock" is shown; "/music/a.mp3" shows "a.mp3".
				String filename = entry.getPath();
				if (filename.endsWith("/")) {
					filename = filename.substring(0, filename.length() - 1);
				}

				int lastIndex = filename.lastIndexOf('/');
				filename = filename.substring(lastIndex + 1);

				TextView t = (TextView)v.findViewById(R.id.txt);
				t.setText(filename);
				UiUtils.applyTextStyle(t, true);
				
				if (entry.isSelected()){
					Log.i(TAG, filename + " is selected");
					t.setTextColor(activity.getResources().getColor(R.color.highlight));
				}else{
					t.setTextColor(activity.getResources().getColor(android.R.color.darker_gray));
				}

				return v;
			}
		};

		listView = (ListView)findViewById(R.id.list_music);
		listView.setAdapter(trackAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
				// Ignores the tap while another request is queued, so two requests cannot overlap.
				if (busy) return;
				busy = true;
				PlaylistEntry entry = tracks.get(position);

				if (!entry.isFolder()) {
					// The break relies on at most one entry being selected at a time.
					for (PlaylistEntry info : tracks) {				
						if (info.isSelected()){					
							info.setSelected(false);
							break;
						}
					}
					
					entry.setSelected(true);
					trackAdapter.notifyDataSetChanged();
					currentFile = entry.getPath();
					playMusic();
				} else {
					// Opening a folder resets currentFile, so a later play press picks the first
					// file in the new folder.
					currentDir = entry.getPath();
					currentFile = null;
					loadPlaylist();
				}
			}	
		});

		// Every request below is queued on this client and then followed by reconnect.
		player = new CameraCgiClient(MusicPlayerActivity.this);
		player.setConnectionListener(new CameraCgiClient.ConnectionListener(){
			@Override
			public void onConnected (String aid, String mid){
			}
			@Override
			public void onConnecting() {
				showProgress(R.string.home_search_dev);
			}

			@Override
			public void onFailed() {}			
		});
		player.setStatusListener(new CameraCgiClient.StatusListener() {
			@Override
			public void onQueueStart(int handle) {}

			// This is the only place busy is cleared after a request has been queued.
			@Override
			public void onQueueEmpty() {
				busy = false;
			}
		});
		
		// Starts the startup chain; the next requests are queued from inside settingsCallback and
		// the callbacks that follow it.
		player.getPrivacyMode(settingsCallback);
		player.reconnect();
	}

	/**
	 * Inflates the help overlay and adds it as the top child of helpContainer; its close button
	 * removes that last child again.
	 */
	private void showHelp () {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		FrameLayout help = (FrameLayout)inflater.inflate(R.layout.layout_music_help, null);
		
		Button btn = (Button)help.findViewById(R.id.btn_close);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpContainer.removeViewAt(helpContainer.getChildCount()-1);
			}
		});
		
		int[] textIds = { R.id.help_play, R.id.help_stop, R.id.help_repeat, R.id.help_play_all, R.id.help_previous_folder, R.id.help_volume };
		
		for (int i : textIds) {
			UiUtils.applyDefaultTextStyle((TextView)help.findViewById(i));
		}
		
		helpContainer.addView(help);
	}

	/**
	 * Always runs on the UI thread and reuses one dialog, only changing its message if the dialog
	 * already exists.
	 */
	private void showProgress(final int messageId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(activity, "", MusicPlayerActivity.this.getResources().getString(messageId), true, false);
				} else {
					progressDialog.setMessage(MusicPlayerActivity.this.getResources().getString(messageId));
					progressDialog.show();
				}
			}
		});
	}

	/**
	 * The null check runs on the calling thread, while the dismiss and the reset to null run later
	 * on the UI thread.
	 */
	void hideProgress() {
		if (progressDialog != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						progressDialog.dismiss();
						progressDialog = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_ibabi_help) {
				showHelp();
				return;
			}

			if (busy) return;
			busy = true;

			switch (v.getId()) {
			case R.id.btn_go_back:
				// Removes the last folder segment from the shown path, for example "/rock/jazz/"
				// becomes "/rock/", giving currentDir "/music/rock/"; at "/" nothing matches, so
				// currentDir stays "/music/".
				String newDir = dirText.getText().toString().replaceAll("[^/]+/$", "");

				if (newDir.length() > 0) {
					currentDir = "/music/" + newDir.substring(1);
					currentFile = null;
					loadPlaylist();
				}
				break;

			case R.id.btn_play_music:
				playMusic();
				break;

			case R.id.btn_repeat:
				// Sends only the repeat value flipped from its current state; -1 leaves the other
				// two settings unchanged.
				applyPlayerSettings(-1, -1, repeatOn? 0: 1);
				break;

			case R.id.btn_play_all:
				applyPlayerSettings(playAllOn? 0: 1, -1, -1);
				break;

			case R.id.btn_stop_music:
				stopMusic();
				break;

			case R.id.btn_vol:
				// Cycles the volume through 0, 1, 2, 3 and back to 0, which matches the four icons
				// in updateButtonImages.
				applyPlayerSettings(-1, (volume + 1)%4, -1);
				break;
			}
		}
	};

	/**
	 * Each argument is -1 for "leave unchanged" or a new value; the pending fields get the new
	 * value or a copy of the current one. For example, a repeat press with repeatOn false sets
	 * pendingRepeat to true and keeps playAllOn and volume as they are.
	 */
	void applyPlayerSettings(int playAll, int vol, int repeat) {
		if (playAll != -1) {
			pendingPlayAll = playAll==1;
		} else {
			pendingPlayAll = playAllOn;
		}

		if (vol != -1) {
			pendingVolume = vol;
		} else {
			pendingVolume = volume;
		}

		if (repeat != -1) {
			pendingRepeat = repeat==1;
		} else {
			pendingRepeat = repeatOn;
		}

		player.setPlayCtrl(playAll, vol, repeat, setupCallback);
		player.reconnect();
	}

	void stopMusic() {
		player.stopPlay(stopCallback);
		player.reconnect();
	}

	/**
	 * Without a chosen file, plays the first non-folder entry of the list.
	 */
	void playMusic() {
		if (currentFile == null) {
			for (PlaylistEntry entry : tracks) {
				if (!entry.isFolder()) {
					currentFile = entry.getPath();
					break;
				}
			}
		}

		if (currentFile != null) {
			player.setPlayingFile(currentFile, startCallback);
			player.reconnect();
		} else {
			// No request was queued, so the queue-empty callback will not fire; busy has to be
			// cleared here or every control would stay locked.
			busy = false;
		}
	}

	/**
	 * Shows currentDir without its "/music/" prefix, so "/music/rock/" is shown as "/rock/", and
	 * empties the list until the new file list arrives.
	 */
	void loadPlaylist() {
		dirText.setText("/" + currentDir.replace("/music/", ""));
		tracks.clear();
		trackAdapter.notifyDataSetChanged();
		player.getFileList(currentDir, playlistCallback);
		player.reconnect();
	}

	private void updateButtonImages() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Volume values outside 0 to 3 leave the volume icon unchanged.
				switch (volume) {
				case 0:
					volButton.setImageResource(R.drawable.btn_vol_mute);
					break;
				case 1:
					volButton.setImageResource(R.drawable.btn_vol_low);
					break;
				case 2:
					volButton.setImageResource(R.drawable.btn_vol_medium);
					break;
				case 3:
					volButton.setImageResource(R.drawable.btn_vol_max);
					break;
				}

				if (playAllOn) {
					playAllButton.setImageResource(R.drawable.btn_play_all_highlight);
				} else {
					playAllButton.setImageResource(R.drawable.btn_play_all);
				}

				if (repeatOn) {
					repeatButton.setImageResource(R.drawable.btn_repeat_highlight);
				} else {
					repeatButton.setImageResource(R.drawable.btn_repeat);
				}
			}
		});
	}

	/**
	 * First step of the startup chain; reading the player settings only goes ahead when privacy
	 * mode is off.
	 */
	private CameraCgiClient.GetPrivacyModeListener settingsCallback = new CameraCgiClient.GetPrivacyModeListener() {	
		@Override
		public void onStart(){
			showProgress(R.string.music_player_get_settings);
		}

		@Override
		public void onPrivacyMode(boolean privacyModeOn) {
			hideProgress();
			if(!privacyModeOn){
				player.getPlayCtrl(playerSettingsCallback);
				player.reconnect();
			}
			else{
				UiUtils.showErrorRes(activity, R.string.bye_reason_privacy_mode, true);
			}
		}

		@Override
		public void onStatus(int status) {
			hideProgress();
			UiUtils.showErrorRes(activity, R.string.music_player_fail_get_player_settings, true);
		}
	};

	/**
	 * Stores the device settings, then queues the playing-file request as the next step of the
	 * startup chain.
	 */
	private CameraCgiClient.GetPlayCtrlListener playerSettingsCallback = new CameraCgiClient.GetPlayCtrlListener() {
		@Override
		public void onStart() {
			showProgress(R.string.music_player_get_settings);
		}

		@Override
		public void onPlayCtrl(boolean playAll, int vol, boolean repeat) {
			playAllOn = playAll;
			repeatOn = repeat;
			volume = vol;
			updateButtonImages();

			player.getPlayingFile(fileCallback);
		}

		@Override
		public void onStatus(int status) {
			hideProgress();
			UiUtils.showErrorRes(activity, R.string.music_player_fail_get_player_settings, true);
		}
	};

	/**
	 * Chooses the play or stop highlight and the folder to list, based on what the device is
	 * playing.
	 */
	private CameraCgiClient.GetPlayingFileListener fileCallback = new CameraCgiClient.GetPlayingFileListener() {
		@Override
		public void onStart() {
			showProgress(R.string.music_player_get_current_playing_file);
		}

		@Override
		public void onPlayingFile(String fileName) {
			// An empty name means nothing is playing; currentDir then stays at its previous value.
			if (fileName.isEmpty()) {
				stopButton.setImageResource(R.drawable.btn_stop_music_highlight);
				playButton.setImageResource(R.drawable.btn_play_music);				
			} else {
				stopButton.setImageResource(R.drawable.btn_stop_music);
				playButton.setImageResource(R.drawable.btn_play_music_highlight);
				// Case-insensitively replaces the ".mp3" file segment with "/", so
				// "/music/rock/song.MP3" gives currentDir "/music/rock/"; names without an .mp3
				// ending are left unchanged.
				currentDir = fileName.replaceAll("(?i)/[^/]+\\.mp3", "/");
				currentFile = fileName;
			}

			loadPlaylist();
		}

		@Override
		public void onStatus(int status) {
			hideProgress();
			UiUtils.showErrorRes(activity, R.string.music_player_fail_get_current_playing_file, true);
		}
	};

	private CameraCgiClient.GetFileListListener playlistCallback = new CameraCgiClient.GetFileListListener() {
		@Override
		public void onStart() {
			showProgress(R.string.music_player_get_playlist);
		}

		// Adds entries on the UI thread because tracks backs the adapter.
		@Override
		public void onFileList(final JSONArray files) {
			hideProgress();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < files.length(); ++i) {
						JSONObject info = files.optJSONObject(i);
						// optInt returns 0 for a missing "type" key, and type 0 marks a folder, so
						// such entries are listed as folders.
						int type = info.optInt("type");
						String name = info.optString("name");
						// The device's name is a full path, so it is compared directly with
						// currentFile to restore the highlight.
						boolean select = currentFile!= null && name.equals(currentFile);
						tracks.add(new PlaylistEntry(type==0, select, name));
					}

					trackAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onStatus(int status) {
			hideProgress();
			
			// A status of 532 shows the insert-SD-card message; any other status shows the general
			// playlist error.
			if (status == 532) {
				UiUtils.showErrorRes(activity, R.string.music_player_insert_sd_card, false);
			} else {
				UiUtils.showErrorRes(activity, R.string.music_player_fail_get_playlist, false);
			}
		}
	};

	/**
	 * Applies the pending values only after success; on failure the displayed settings keep their
	 * old values.
	 */
	private CameraCgiClient.SetPlayCtrlListener setupCallback = new CameraCgiClient.SetPlayCtrlListener() {
		@Override
		public void onStart() {
			showProgress(R.string.music_player_setup_player);
		}

		@Override
		public void onNoArgResult() {
			hideProgress();
			playAllOn = pendingPlayAll;
			repeatOn = pendingRepeat;
			volume = pendingVolume;
			updateButtonImages();
		}

		@Override
		public void onStatus(int status) {
			hideProgress();
			UiUtils.showErrorRes(activity, R.string.music_player_fail_get_player_settings, false);
		}
	};

	/**
	 * On success, highlights play and resets the stop icon; on failure, only an error is shown.
	 */
	private CameraCgiClient.SetPlayingFileListener startCallback = new CameraCgiClient.SetPlayingFileListener() {
		@Override
		public void onStart() {
			showProgress(R.string.music_player_starting_music);
		}

		@Override
		public void onNoArgResult() {
			hideProgress();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					playButton.setImageResource(R.drawable.btn_play_music_highlight);
					stopButton.setImageResource(R.drawable.btn_stop_music);
				}
			});
		}

		@Override
		public void onStatus(int status) {
			hideProgress();
			UiUtils.showErrorRes(activity, R.string.music_player_fail_start_music, false);
		}
	};

	/**
	 * On success, highlights stop and resets the play icon before hiding the dialog.
	 */
	private CameraCgiClient.StopPlayListener stopCallback = new CameraCgiClient.StopPlayListener() {
		@Override
		public void onStart() {
			showProgress(R.string.music_player_stopping_music);
		}

		@Override
		public void onNoArgResult() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopButton.setImageResource(R.drawable.btn_stop_music_highlight);
					playButton.setImageResource(R.drawable.btn_play_music);
				}
			});

			hideProgress();
		}

		@Override
		public void onStatus(int status) {
			hideProgress();
			UiUtils.showErrorRes(activity, R.string.music_player_fail_stop_music, false);
		}
	};

	/**
	 * List row holding a full device path, whether it is a folder (type 0), and whether it is the
	 * highlighted file.
	 */
	public class PlaylistEntry {
		boolean 	folder = false;
		boolean 	selected = false;
		String 	path = "";

		PlaylistEntry(boolean _folder, boolean _selected, String _path) {
			folder = _folder;
			selected = _selected;
			path = _path;
		}

		public boolean isFolder() {
			return folder;
		}

		public boolean isSelected() {
			return selected;
		}

		public String getPath() {
			return path;
		}

		public void setSelected(boolean _selected) {
			selected = _selected;
		}
	}
}
