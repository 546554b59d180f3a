package com.evrolor.icamhd;

import android.app.Application;
import android.content.Context;

import com.evrolor.icam.session.SessionCache;
import com.evrolor.icam.session.SessionCredentials;
import com.evrolor.icam.util.CameraConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives the app-wide singletons their context, sets up the image loader and holds the once-alert
 * flag for push notifications.
 */
public class EvrolorApplication extends Application {

	private static final String S3_SCHEME = "S3://";

	/** While true, a new notification updates the shown one without alerting again. */
	private boolean onceAlert = true;

	@Override
	public void onCreate() {
		super.onCreate();
		// This must run before any CameraConfig.getInstance, so the config loads from this
		// context's preferences.
		CameraConfig.setContext(this);
		SessionCache.getInstance().setContext(this);
		// Initialised once here, so every screen's ImageLoader uses the S3 downloader.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.imageDownloader(new S3ImageDownloader(this)).build());
	}

	public boolean getEnabled() {
		return onceAlert;
	}

	public void setEnabled(boolean enabled) {
		onceAlert = enabled;
	}

	/**
	 * Loads "S3://bucket/key" uris with the SessionCredentials given as the display options'
	 * extra for the downloader; other uris load as usual.
	 */
	static class S3ImageDownloader extends BaseImageDownloader {

		S3ImageDownloader(Context context) {
			super(context);
		}

		@Override
		protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
			// Without SessionCredentials as the extra, an S3 uri falls through to the base class.
			if (imageUri.startsWith(S3_SCHEME) && extra instanceof SessionCredentials) {
				try {
					return ((SessionCredentials) extra).openObject(imageUri.substring(S3_SCHEME.length()));
				} catch (RuntimeException e) {
					// Downloader callers handle IOException, so S3 client errors are rethrown as
					// one with the cause kept.
					throw new IOException("Unable to load " + imageUri, e);
				}
			}
			return super.getStreamFromOtherSource(imageUri, extra);
		}
	}
}
