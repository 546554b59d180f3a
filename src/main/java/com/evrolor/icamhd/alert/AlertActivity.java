package com.evrolor.icamhd.alert;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrolor.icam.BaseSpiceActivity;
import com.evrolor.icam.session.SessionCache;
import com.evrolor.icam.session.SessionCredentials;
import com.evrolor.icam.session.SessionListRequest;
import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icam.util.Logger;
import com.evrolor.icam.util.PushUtils;
import com.evrolor.icam.util.UiUtils;
import com.evrolor.icamhd.R;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AlertActivity extends BaseSpiceActivity implements SessionCache.SessionCallback {
	public static final String TAG = AlertActivity.class.getSimpleName();

	/**
	 * Raw result of the last successful list request; it is only cleared again in onDestroy.
	 */
	private List<S3ObjectSummary> summaries;
	private ListView listView;
	private ProgressBar progressBar;
	private Toast toast;
	private AlertListAdapter adapter;
	/**
	 * Set by loadAlerts before the request starts, so it is in place by the time onRequestSuccess
	 * binds the adapter and getView reads it.
	 */
	private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
	private SessionListRequest request;
	private SpiceManager spiceManager = getSpiceManager();
	private String deviceId;
	private Handler handler = new Handler();
	/**
	 * One url per listed key, in request order, so a row index, an openSnapshot position and the
	 * "position" extra of the pager all name the same entry.
	 */
	private ArrayList<String> urls = new ArrayList<String>();
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert);

		context = getApplicationContext();
		listView = (ListView) findViewById(R.id.alert_list);
		progressBar = (ProgressBar) findViewById(R.id.alert_list_loading);

		// With no "device_id" extra, the camera currently selected in CameraConfig is shown.
		String id = getIntent().getStringExtra("device_id");
		if (id == null) {
			id = CameraConfig.getInstance().getSelectedCamera().getCameraId();
		}
		// An id with no configured camera ends the activity before any loading starts.
		if (CameraConfig.getInstance().getCamera(id) == null) {
			Log.e(TAG, "Device does not exist: " + id);
			finish();
			return;
		}
		deviceId = id;
		// Results arrive later through onSuccess or onFailure, then through AlertListListener.
		ensureToken();

		adapter = new AlertListAdapter();
		toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);

	}
	


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.trace("onNewIntent");

		String id = intent.getStringExtra("device_id");
		if (id == null) {
			id = CameraConfig.getInstance().getSelectedCamera().getCameraId();
		}
		if (CameraConfig.getInstance().getCamera(id) == null) {
			Log.e(TAG, "Device does not exist: " + id);
			finish();
			return;
		}
		deviceId = id;
		ensureToken();
		// The list stays hidden behind the progress bar until onRequestSuccess swaps them back for
		// the newly loaded device.
		listView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void ensureToken() {
		// check and create session credential for deviceId if not available
		if (SessionCache.getInstance().isSessionAvailable(deviceId)) {
			loadAlerts(SessionCache.getInstance().getSession(deviceId));
		} else {
			// The entry held for deviceId is dropped before a new session is requested, and this
			// activity receives the answer as the callback.
			SessionCache.getInstance().removeSession(deviceId);
			SessionCache.getInstance().requestSession(deviceId, this);
		}
	}
	private void loadAlerts(SessionCredentials credentials) {

		// Thumbnails use rounded corners of radius 20 and cache in memory and on disk, and the
		// session token rides along as the downloader extra for every load made with these
		// options.
		displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showImageOnLoading(R.drawable.btn_refresh).showImageForEmptyUri(R.drawable.btn_ibabi_help_highlight).showImageOnFail(R.drawable.btn_control_close).cacheInMemory(true).cacheOnDisk(true)
		.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(20)).extraForDownloader(credentials.getToken()).build();

		// The credentials go into the request, and its raw List result is handled by
		// AlertListListener.
		request = new SessionListRequest(credentials);
		spiceManager.execute(request, new AlertListListener());
	}

	@Override
	public void onSuccess(SessionCredentials credentials) {
		Log.i(TAG, "Get token success! ");
		SessionCache.getInstance().dumpSessions();
		loadAlerts(credentials);
	}

	@Override
	public void onFailure() {
		Log.e(TAG, "Get token fail!");
		showMessageRes(R.string.alert_empty_token);
		finish();
		return;
	}
	/**
	 * Raw List type: onRequestSuccess treats each element as an S3ObjectSummary when it walks the
	 * result.
	 */
	private class AlertListListener implements RequestListener<List> {

		@Override
		public void onRequestFailure(SpiceException exception) {
			exception.printStackTrace();
			showMessageRes(R.string.alert_access_server_error);
			finish();
		}

		@Override
		public void onRequestSuccess(List list) {
			Log.i(TAG, "Get all object list OK ");
			summaries = list;
			urls.clear();
			for (S3ObjectSummary object : summaries) {
				String key = object.getKey();
				if (!key.endsWith("ORG/")) { // skip the folder entry of the original images
					String url = "S3://" + key;
					urls.add(url);
				}
			}

			// An empty result, or one made only of folder entries, counts as having no alerts.
			if (urls.size() == 0) {
				Log.w(TAG, "No alert message");
				showMessageRes(R.string.alert_empty_msg);
				finish();
				return;
			}
			for (String key : urls) {
				Logger.trace("S3 key url: "+key);
			}
			// Adapter and click handler are set on every successful load, so a reload after
			// onNewIntent rebinds the same adapter to the refilled urls.
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openSnapshot(position);
				}
			});
			listView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			// urls was refilled in place, so the adapter is told to redraw its rows.
			adapter.notifyDataSetChanged();
		}

	}
	/**
	 * Text-only entries have no image to show. Any other entry opens the pager with the whole url
	 * list, so the user can swipe to neighbouring alerts from the tapped position.
	 */
	private void openSnapshot(int pos) {
		if (pos < urls.size()) {
			String url = urls.get(pos);
			if (PushUtils.getMediaType(url) == PushUtils.MediaType.TEXT) {
				showMessageRes(R.string.alert_textmode_no_snapshot);
				return;
			}
			Intent intent = new Intent(this, FullSnapshotActivity.class);
			if (urls.size() > 0) {
				intent.putExtra("device_id", deviceId);
				intent.putStringArrayListExtra("url_list", urls);
				intent.putExtra("position", pos);
				startActivity(intent);
			}
		} else {
			Log.e(TAG, "Url not exist pos: "+pos);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		if (summaries != null) {
			summaries.clear();
			summaries = null;
		}
		if (urls != null) {
			urls.clear();
			urls = null;
		}
	}


	/**
	 * Rows are backed directly by urls; getItem and getItemId both return the row position itself.
	 */
	class AlertListAdapter extends BaseAdapter {
		private LayoutInflater inflater; 
		private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener = new FadeInImageListener();

		AlertListAdapter() {
			inflater = LayoutInflater.from(context);  
		}
		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			ViewHolder holder; 
			if (pos < urls.size()) {
				String url = urls.get(pos);
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.layout_alert_list_item, parent, false);  
					holder = new ViewHolder();
					holder.text = (TextView)convertView.findViewById(R.id.text);
					holder.image = (ImageView)convertView.findViewById(R.id.image);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				if (PushUtils.getMediaType(url) == PushUtils.MediaType.SNAPSHOT) { 
					// display thumbnail, if not found, display a default
					String thumbnailUrl = url.replace("/ORG", "");
					Logger.trace("thumbnailUrl: "+thumbnailUrl);
					ImageLoader.getInstance().displayImage(thumbnailUrl, holder.image, displayOptions, imageListener);
				} else {
					holder.image.setImageResource(R.drawable.alert_text_msg);
				}
				String name = org.apache.commons.io.FilenameUtils.getName(url); //ex: 630-09-13--12-22-54-0000-SS210-WEB-DEFAULT.txt
				// The label is the file name after its first hyphen: for the example name, idx is
				// 3 and the text starts with "09-13". A name without a hyphen gives idx -1 and
				// shows in full.
				int idx = name.indexOf("-");
				holder.text.setText(name.substring(idx+1, name.length()));
				UiUtils.applyTextStyleScaled(holder.text, true,1.5);
			} else {
				Log.e(TAG, "Url not exist pos: "+pos);
			}
			return convertView;
		}

	}
	private class ViewHolder {
		TextView text;
		ImageView image;
	}
	/**
	 * One Toast is reused, so a new message replaces the shown text instead of queueing another
	 * toast.
	 */
	private void showMessage(String msg) {
		toast.setText(msg);
		toast.show();
	}
	private void showMessageRes(int msgResId) {
		showMessage(getResources().getString(msgResId));
	}
	/**
	 * Fades an image in over 500 ms only the first time its uri completes. The static synchronized
	 * list is shared by every adapter in the process and keeps each uri it has seen.
	 */
	private static class FadeInImageListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

		static final List<String> loadedUrls = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !loadedUrls.contains(imageUri);
				if (firstDisplay) {
					com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 500);
					loadedUrls.add(imageUri);
				}
			}
		}
	}
}
