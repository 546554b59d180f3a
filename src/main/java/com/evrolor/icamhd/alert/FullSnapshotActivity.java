/*
 * Shows full-size alert snapshots of one camera in a swipeable pager and saves the current one
 * into the public Pictures directory. onCreate takes the device id, start position and url list
 * from the intent. Without a list it builds one url from a "file_key" extra. It then gets a
 * session from SessionCache and reaches setupPager either directly or through onSuccess.
 * SnapshotPagerAdapter loads each page through ImageLoader and marks it in imageLoaded, and the
 * save action checks that flag before saveSnapshot copies the file held in the disk cache. curPos
 * is shared by the adapter, the menu handler and saveSnapshot.
 */
package com.evrolor.icamhd.alert;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evrolor.icam.session.SessionCache;
import com.evrolor.icam.session.SessionCredentials;
import com.evrolor.icam.uiwidget.ExtendedViewPager;
import com.evrolor.icam.uiwidget.TouchImageView;
import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icam.util.Logger;
import com.evrolor.icam.util.UiUtils;
import com.evrolor.icamhd.R;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FullSnapshotActivity extends Activity implements SessionCache.SessionCallback {
	public static final String TAG = FullSnapshotActivity.class.getSimpleName();

	private Handler handler = new Handler();
	private ArrayList<String> urls;
	private String deviceId;
	private ExtendedViewPager viewPager;
	private Toast toast;
	private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
	/**
	 * Starts as the "position" extra. It is then overwritten with the pager's current item by
	 * instantiateItem and the save action, and saveSnapshot reads it.
	 */
	private int curPos = 0;
	/**
	 * One flag per url. A flag is true once its page shows its image or the text placeholder. It
	 * is false while loading, and it stays false after a failed load.
	 */
	private boolean[] imageLoaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created first, so every later message path has a toast to reuse.
		toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);  

		String id = getIntent().getStringExtra("device_id");
		curPos = getIntent().getIntExtra("position", 0);
		Logger.trace("pos: "+curPos);
		// Unlike the list screen, a missing device id has no fallback and ends the activity before
		// any layout is set.
		if (id == null) {
			Log.e(TAG, "Device Id is necessary");
			finish();
			return;
		}
		deviceId = id;

		CameraConfig.CameraEntry camera = CameraConfig.getInstance().getCamera(deviceId);
		if (camera == null) {
			Log.e(TAG, "Device does not exist: " + deviceId);
			finish();
			return;
		}
		setContentView(R.layout.activity_full_snapshot);
		viewPager = (ExtendedViewPager) findViewById(R.id.pager);

		setupActionBar();

		urls = getIntent().getStringArrayListExtra("url_list");
		if (urls == null) {
			urls = new ArrayList<String>();
			Log.i(TAG, "Receive url from notification ");
			String fileKey = getIntent().getStringExtra("file_key"); //ex: 000000000000/630-09-13--12-22-54-0000-SS210-WEB-DEFAULT.jpg
			String uuid = camera.getUuid();
			String bucket = SessionCache.buildSessionKey(uuid, deviceId);
			String url = "S3://"+bucket+"/ORG/"+fileKey;
			urls.add(url);
			Logger.trace("Create from notification. Img Url: "+urls.get(0));
		}
		// Sized only after urls is final, so every pager position has its own flag.
		imageLoaded = new boolean[urls.size()];
		if (SessionCache.getInstance().isSessionAvailable(deviceId)) {
			setupPager(SessionCache.getInstance().getSession(deviceId));
		} else {
			SessionCache.getInstance().removeSession(deviceId);
			SessionCache.getInstance().requestSession(deviceId, this);
		}
	}

	private void setupActionBar() {
		getActionBar().setTitle(R.string.alert_snapshot_title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		  // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.snapshot_actionbar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_save:
			// The current item is re-read because curPos may still hold a page created off screen.
			// A page that is still loading or failed to load ignores the tap.
			curPos = viewPager.getCurrentItem();
			if (imageLoaded[curPos]) {
				saveSnapshot();
			}
			break;
		default:
			handled = false;
		}
		return handled;
	}
	
	@Override
	public void onSuccess(SessionCredentials credentials) {
		Log.i(TAG, "Get token success! ");
		setupPager(credentials);
	}

	private void setupPager(SessionCredentials credentials) {

		// saveSnapshot copies the file straight from ImageLoader's disk cache, so cacheOnDisk is
		// what gives it a file to copy. Pages scale exactly with RGB_565 bitmaps, honour EXIF,
		// fade in over 300 ms and send the token as downloader extra.
		displayOptions = new DisplayImageOptions.Builder()  
        .showImageForEmptyUri(R.drawable.btn_ibabi_help_highlight)
        .showImageOnFail(R.drawable.def_snapshot)
        .resetViewBeforeLoading(true).cacheOnDisk(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .considerExifParams(true)
        .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
        .extraForDownloader(credentials.getToken())
        .build();
		
		PagerAdapter adapter = new SnapshotPagerAdapter(); 

		// Once the pager is laid out, setAdapter already instantiates pages, which set curPos to
		// the pager's page 0, so the starting position is kept first.
		int startPos = curPos;
		viewPager.setAdapter(adapter); 
		viewPager.setCurrentItem(startPos);
	}

	@Override
	public void onFailure() {
		Log.e(TAG, "Get token fail!");
		showMessageRes(R.string.alert_empty_token);
		finish();
		return;
	}
	/**
	 * Builds one page per url and keeps no state of its own across recreation.
	 */
	private class SnapshotPagerAdapter extends PagerAdapter {
		private LayoutInflater inflater;

		public SnapshotPagerAdapter() {
			inflater = LayoutInflater.from(getApplicationContext());
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			Logger.trace("viewpager instantiateItem position: "+position);
			// Runs for neighbouring pages too, so curPos follows the pager's shown page, not the
			// page being built.
			curPos = viewPager.getCurrentItem();
			View imageLayout = inflater.inflate(R.layout.layout_pager_item, view, false);
			assert imageLayout != null;
			final TouchImageView imageView = (TouchImageView) imageLayout.findViewById(R.id.image);
			final ProgressBar loading = (ProgressBar) imageLayout.findViewById(R.id.loading);
			String url = urls.get(position);
			//check suffix, if txt, not display
			if (url.contains("txt")) {
				imageView.setImageResource(R.drawable.def_snapshot);
				imageView.setMaxZoom(1f);
				loading.setVisibility(View.GONE);
				view.addView(imageLayout, 0);
				// Text entries count as loaded at once, so the save action reaches saveSnapshot,
				// which turns them away with a message.
				imageLoaded[position] = true;
			} else {
				// While a page loads, its image is hidden behind the spinner. Completion shows the
				// image and enables saving that page.
				ImageLoader.getInstance().displayImage(url, imageView, displayOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						loading.setVisibility(View.VISIBLE);
						imageLoaded[position] = false;
						view.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
						String message = null;
						// The text is only written to the trace log, not shown to the user.
						switch (failReason.getType()) {
						case IO_ERROR:
							message = "Input/Output error";
							break;
						case DECODING_ERROR:
							message = "Image can't be decoded";
							break;
						case NETWORK_DENIED:
							message = "Downloads are denied";
							break;
						case OUT_OF_MEMORY:
							message = "Out Of Memory error";
							break;
						case UNKNOWN:
							message = "Unknown error";
							break;
						}

						Logger.trace("onLoadingFailed msg: "+message+" url: "+imageUri);
						// A failed load leaves the flag false, so saving that page stays disabled. The
						// view shows again, with the fail image.
						loading.setVisibility(View.GONE);
						view.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						loading.setVisibility(View.GONE);
						view.setVisibility(View.VISIBLE);
						imageLoaded[position] = true;
					}
				});

				view.addView(imageLayout, 0);
			}
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its inflated layout view itself.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

	}
	private void saveSnapshot() {
		Logger.trace("curPos: "+curPos);
		// Same "txt" test as instantiateItem, so placeholder pages are never copied.
		if (urls.get(curPos).contains("txt")) {
			Log.w(TAG, "Unable to save snapshot to SdCard");
			showMessageRes(R.string.alert_save_snapshot_error);
			return;
		}
		String fileName = org.apache.commons.io.FilenameUtils.getName(urls.get(curPos)); //ex: 630-09-13--12-22-54-0000-SS210-WEB-DEFAULT.jpg
		// The device id replaces the text before the first hyphen, e.g. device "D" and file
		// "630-09-13.jpg" give "D-09-13.jpg".
		String name = deviceId+fileName.substring(fileName.indexOf("-"));
		// Saved files go into an "Evrolor" folder under the shared Pictures directory, and
		// commons-io copyFile creates missing parent folders.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Evrolor");
		File src = ImageLoader.getInstance().getDiskCache().get(urls.get(curPos));
		File dst = new File(dir.toString(), name);
		try {
			org.apache.commons.io.FileUtils.copyFile(src, dst);
		} catch (IOException e) {
			Log.w(TAG, "Unable to save snapshot to SdCard");
			showMessageRes(R.string.alert_save_snapshot_error);
			e.printStackTrace();
			return;
		}
		Log.i(TAG, "Save snapshot to "+dst);
		// The success dialog ends with the full destination path.
		UiUtils.showAlert(this, getString(R.string.alert_snapshot_save_success_title), getString(R.string.alert_snapshot_save_msg)+dst);  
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
	}

	private void showMessage(String msg) {
		toast.setText(msg);
		toast.show();
	}
	private void showMessageRes(int msgResId) {
		showMessage(getResources().getString(msgResId));
	}

}
