/*
 * Drives the home screen for up to four saved cameras, and the download and install of new camera
 * firmware. Slot views are refreshed from the CameraConfig singleton, and tapping or long-pressing
 * a slot selects that camera there, which the later control actions then read. Each onResume
 * fetches a JSON config with path, version and md5, and isFirmwareReady copies a finished
 * DownloadManager download into the app's firmware directory, checks its MD5 and sets
 * updateAvailable. An upgrade runs dialog 120, then downloadDefaultFile, then uploadFirmware on a
 * worker thread, then the upload listener, then a 120 second timer, and finally
 * searchDeviceForUpgrade, all sharing progressDialog, cameraClient and uploadStarted.
 */
package com.evrolor.icamhd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrolor.icam.CameraDiscovery;
import com.evrolor.icam.TransferHelper;
import com.evrolor.icam.VersionComparator;
import com.evrolor.icam.session.SessionCache;
import com.evrolor.icam.util.AppInfo;
import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icam.util.FileHelper;
import com.evrolor.icam.util.Logger;
import com.evrolor.icam.util.NetworkUtils;
import com.evrolor.icam.util.UiUtils;
import com.evrolor.icamhd.alert.AlertActivity;
import com.evrolor.icamhd.alert.GcmIntentService;
import com.evrolor.icamhd.live.WebRTCActivity;
import com.evrolor.icamhd.setting.CameraCgiClient;
import com.evrolor.icamhd.setting.SettingActivity;
import com.evrolor.icamhd.toolbar.ICamToolbarService;
import com.evrolor.icamhd.wifichange.WifiChangeActivity_01;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMenuActivity extends Activity {
    private static final String LOG_TAG = MainMenuActivity.class.getSimpleName();

    /**
     * One entry per home-screen slot, index 0 to 3, filled by initViews; the same index is passed
     * to CameraConfig.selectCamera, so slot i shows camera i.
     */
    private FrameLayout[] iCamFrames = new FrameLayout[4];
    private ImageView[] iCamImages = new ImageView[4];
    private TextView[] iCamLabels = new TextView[4];
    private Activity activity;
    private FrameLayout mainMenuFrame;
    private ProgressDialog progressDialog;
    private TextView appVersionText;

    /**
     * True only when the latest firmware file sits in the firmware directory with a matching MD5.
     * It is written by isFirmwareReady from both the config callback and the download-complete
     * receiver, and read by isUpdateAvailable.
     */
    private boolean updateAvailable = false;
    /**
     * Version string and MD5 from the last config fetch. Both stay null until the first fetch
     * succeeds, and latestVersion names the local file through firmwareFile.
     */
    private String latestVersion = null, latestMd5 = null;
    private String configUrl;
    /**
     * Download URL from the config; completed and queued DownloadManager entries are matched to it
     * by URI prefix.
     */
    private String firmwarePath = null;

    private BroadcastReceiver downloadReceiver = null;
    private DownloadManager downloadManager = null;
    private CameraCgiClient cameraClient = null;
    private TextHttpResponseHandler firmwareUploadListener = null;
    /**
     * Built once in onCreate and started only after the whole firmware file has been uploaded. An
     * error result cancels it early, and onDestroy cancels it too.
     */
    private CountDownTimer upgradeTimer = null;
    /**
     * Reset to false before each upload and set true once upload progress reaches the total. After
     * that, upload failures are ignored and the timer decides the outcome.
     */
    private boolean uploadStarted = false;

    private VersionComparator versionComparator = new VersionComparator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        activity = this;

        // changeAvatar later stops this client and stores a new one in the same field; listeners
        // read the field at call time, so after that swap they use the new client.
        cameraClient = new CameraCgiClient(this);
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        // The debug flag of the camera selected at creation picks the test or production firmware
        // host. It is read only here, so changing the selected camera later does not switch hosts.
        String prefix = CameraConfig.getInstance().getSelectedCamera().isDebug() ? "https://download.example/fwtest" : "https://download.example/fw";
        // The URL is the prefix, then the fixed model string, then config.dat, joined by slashes.
        configUrl = String.format("%s/%s/config.dat", prefix, "acc1308h01");

        // Views must exist before the receiver is registered, since a completed download reaches
        // isFirmwareReady, which may recolor appVersionText.
        initViews();

        // Fires for every DownloadManager completion, not only firmware; isFirmwareReady picks out
        // entries by the firmwarePath prefix and re-derives updateAvailable.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    updateAvailable = isFirmwareReady(firmwarePath, latestVersion, latestMd5);
                }
            }
        };

        // Paired with unregisterReceiver in onDestroy; registering anywhere else would need a
        // matching unregister there.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Counts 120 seconds in 1 second ticks while the camera installs the uploaded firmware.
        // onTick reuses the horizontal dialog from showUploadProgress as an elapsed-time bar.
        upgradeTimer = new CountDownTimer(120000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                progressDialog.setMax(120);
                // The cast applies before the division, giving whole seconds left. At 90,000 ms
                // left, (int) 90000 / 1000 is 90, so progress is 120 - 90 = 30 of 120.
                progressDialog.setProgress(120 - (int) millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                // When the wait ends, the dialog is dropped and the camera is searched again,
                // which decides success or failure from its firmware version.
                dismissProgressDialog();
                searchDeviceForUpgrade();
            }
        };

        // Handles the HTTP reply to the firmware upload started by uploadFirmware. Progress first
        // drives the upload bar and then, once full, hands over to upgradeTimer.
        firmwareUploadListener = new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    // A body without a numeric status yields -1, which counts as a failure. Status
                    // 0 leaves the timer running, so searchDeviceForUpgrade decides the outcome
                    // later.
                    int resultCode = jo.optInt("status", -1);

                    if (resultCode != 0) {
                        upgradeTimer.cancel();
                        dismissProgressDialog();
                        showUpgradeResult(resultCode);
                    }
                } catch (JSONException e) {
                    // An unparsable body is only printed, so the dialog and timer carry on as they
                    // would for status 0.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                // Failures before the upload completes end the upgrade with code -1; once
                // uploadStarted is true, they are dropped.
                if (!uploadStarted) {
                    upgradeTimer.cancel();
                    dismissProgressDialog();
                    showUpgradeResult(-1);
                }
            }

            @Override
            public void onProgress(final int progress, final int total) {
                if (!uploadStarted) {
                    // The first report with progress at or past total flips uploadStarted,
                    // switches the message and starts the timer. The outer check ignores all later
                    // reports.
                    if (progress >= total) {
                        uploadStarted = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setMessage(activity.getResources().getString(R.string.firmup_upgrading_system));
                                upgradeTimer.start();
                            }
                        });
                    } else {
                        // Dialog changes are posted with runOnUiThread because the upload runs on
                        // the thread created in uploadFirmware, and views may only be changed on
                        // the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setMax(total);
                                progressDialog.setProgress(progress);
                            }
                        });
                    }
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Black marks a fresh start. fetchFirmwareInfo or isFirmwareReady turn the version text
        // dark gray if the config fetch or the firmware copy fails, giving a visible hint of the
        // firmware state.
        appVersionText.setTextColor(Color.BLACK);
        // The config is refetched on every resume, so a new version on the server is picked up
        // after returning from any other screen.
        fetchFirmwareInfo();
        // Redraws the slots so that names and snapshots changed on other screens appear. Because
        // refreshAvatar selects each camera in turn, the last filled slot ends up selected in
        // CameraConfig.
        refreshICamViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs before onResume each time the screen becomes visible, passing the same fixed model
        // string used in the config URL.
        TransferHelper.transferToCompanionApp(this, "acc1308h01");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops discovery and the client, cancels the upgrade countdown and drops the receiver. An
        // uncancelled CountDownTimer would still reach onFinish after the activity is gone.
        cameraClient.stopDiscovery();
        cameraClient.stop();
        upgradeTimer.cancel();
        unregisterReceiver(downloadReceiver);
    }

    /**
     * Returns true when the firmware file for version exists and its MD5 matches md5, ignoring
     * case. Before checking, each successful DownloadManager entry whose URI starts with path is
     * copied into the firmware directory. The entry is removed from DownloadManager once its copy
     * succeeds, so a later call does not copy it again. If the query cursor is null, the method
     * returns false without looking at the file.
     */
    private boolean isFirmwareReady(String path, String version, String md5) {
        boolean ready = false;

        // Only finished downloads are listed; fetchFirmwareInfo deals with running, paused or
        // pending ones.
        DownloadManager.Query query = new DownloadManager.Query()
                .setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);

        Cursor cursor = downloadManager.query(query);

        if (cursor == null) {
            Logger.trace("cursor == null");
        } else {
            if (cursor.moveToFirst()) {
                do {
                    String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));

                    if (uri == null) {
                        Logger.trace("uri == null");
                    } else if (uri.startsWith(path)) {
                        long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                        String localFilename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

                        // On failure the entry stays in DownloadManager, so the next call retries
                        // the copy, and the gray version text marks the error.
                        if (copyToFirmwareDir(version, new File(localFilename))) {
                            downloadManager.remove(downloadId);
                        } else {
                            Log.w(LOG_TAG, "Error copying firmware file");
                            appVersionText.setTextColor(Color.DKGRAY);
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            // Checked after the loop, so a file copied on an earlier call still counts even when
            // no new download matched.
            File file = firmwareFile(version);

            if (file.exists() && FileHelper.computeMd5(file).equalsIgnoreCase(md5)) {
                ready = true;
            }
        }

        return ready;
    }

    /**
     * Loads the firmware config asynchronously and, when no verified file is on hand, queues a
     * download of firmwarePath unless one for that path is already unfinished. The three config
     * fields are stored before isFirmwareReady runs, so the receiver and isUpdateAvailable see the
     * same version and checksum.
     */
    private void fetchFirmwareInfo() {
        NetworkUtils.getRequest(activity, configUrl, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, String response) {
                try {
                    JSONObject json = new JSONObject(response);

                    // getString throws JSONException on a missing key, which is forwarded to
                    // onFailure; fields set before the missing key keep their new values.
                    firmwarePath = json.getString("path");
                    latestVersion = json.getString("version");
                    latestMd5 = json.getString("md5");

                    updateAvailable = isFirmwareReady(firmwarePath, latestVersion, latestMd5);

                    // When the file is not ready, DownloadManager is checked for an unfinished
                    // copy before anything new is queued.
                    if (!updateAvailable) {
                        // The status flags are ORed, so one query lists every pending, running or
                        // paused download.
                        Cursor cur = downloadManager.query(
                                new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PENDING
                                        | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED));

                        if (cur == null) {
                            Log.w(LOG_TAG, "Download manager can't be query now.");
                        } else {
                            if (cur.moveToFirst()) {
                                do {
                                    String currUri = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_URI));

                                    // An unfinished download of the same path is left alone and
                                    // nothing new is queued; the receiver handles its completion.
                                    if (currUri.startsWith(firmwarePath)) {
                                        Log.i(LOG_TAG, "Found unfinished download");
                                        cur.close();
                                        return;
                                    }

                                } while (cur.moveToNext());
                            }
                            cur.close();

                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(firmwarePath));
                            // The download runs without a system notification.
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                            // The directory is emptied before queueing so that older firmware
                            // files do not linger. It is also created here if absent, which
                            // copyToFirmwareDir needs.
                            clearFirmwareDir();
                            downloadManager.enqueue(request);
                        }
                    }
                } catch (JSONException e) {
                    // Parse errors reuse the failure path, so they also log and gray the version
                    // text.
                    onFailure(statusCode, headers, response, e);
                }
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, String response, Throwable throwable) {
                Log.w(LOG_TAG, "Error getting firmware script: " + throwable.getMessage());
                // Gray text is the only visible sign of a failed config fetch; the fields keep the
                // values of the last successful one.
                appVersionText.setTextColor(Color.DKGRAY);
            }
        });
    }

    /**
     * Creates files/firmware if absent, then deletes each entry directly inside it; nothing below
     * a subdirectory is visited.
     */
    private void clearFirmwareDir() {
        String path = getFilesDir().getAbsolutePath() + File.separator + "firmware";
        File dir = new File(path);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (dir.exists()) {
            String[] children = dir.list();

            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
    }

    /**
     * Each version gets its own file: firmware/, then the fixed model string, a hyphen, the
     * version and .bin, under the app's files directory. For example, version v2.0.1 gives a name
     * ending in -v2.0.1.bin.
     */
    private File firmwareFile(String version) {
        return new File(activity.getFilesDir(), String.format("firmware/%s-%s.bin", "acc1308h01", version));
    }

    /**
     * Copies srcFile over the versioned firmware file with one channel transfer. It returns true
     * only after all channels and streams are closed; any open or copy error is printed and gives
     * false. The output stream cannot open when the firmware directory is missing, and
     * clearFirmwareDir creates that directory before each download is queued.
     */
    private boolean copyToFirmwareDir(String version, File srcFile) {
        try {
            File dstFile = firmwareFile(version);

            FileInputStream src = new FileInputStream(srcFile);
            FileOutputStream dst = new FileOutputStream(dstFile);

            FileChannel inChannel = src.getChannel();
            FileChannel outChannel = dst.getChannel();

            try {
                // Copies inChannel.size() bytes from position 0 into the file that
                // FileOutputStream opened empty.
                outChannel.transferFrom(inChannel, 0, inChannel.size());

                inChannel.close();
                outChannel.close();

                src.close();
                dst.close();

                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Binds the four slots, the version label and their long-press handlers; onCreate calls it
     * before the receiver exists.
     */
    private void initViews() {
        // A long press selects the pressed camera, hides the controls and asks to remove it. The
        // view id travels through dialog 101 to removeICam.
        View.OnLongClickListener iCamLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                CameraConfig config = CameraConfig.getInstance();
                config.selectCamera(iCamIndexForButton(v.getId()));
                setControlButtonsVisibility(View.INVISIBLE);
                highlightICam(config.getSelectedIndex());
                showAlertDialog(101, R.string.home_remove_dev_title, activity.getResources().getString(R.string.home_remove_dev_confirm), R.string.common_yes, R.string.common_no, v.getId());
                return true;
            }
        };

        mainMenuFrame = (FrameLayout) findViewById(R.id.frame_main_menu);

        for (int i = 0; i < 4; i++) {
            // Ids are looked up by name from the loop index: i = 0 gives icam_01, btn_icam_01 and
            // label_icam_01, up to i = 3 giving the _04 names.
            int frameId = getResources().getIdentifier("icam_0" + (i + 1), "id", getPackageName());
            int imageId = getResources().getIdentifier("btn_icam_0" + (i + 1), "id", getPackageName());
            int labelId = getResources().getIdentifier("label_icam_0" + (i + 1), "id", getPackageName());

            iCamFrames[i] = (FrameLayout) findViewById(frameId);
            iCamImages[i] = (ImageView) findViewById(imageId);
            iCamImages[i].setOnLongClickListener(iCamLongClickListener);
            iCamLabels[i] = (TextView) findViewById(labelId);
        }

        // Fills the occupied slots and then dims all four, so the screen starts with no camera
        // highlighted.
        refreshICamViews();
        highlightICam(-1);

        appVersionText = (TextView) findViewById(R.id.txt_app_ver);
        appVersionText.setText(AppInfo.getVersionName(this) + (AppInfo.isDebugBuild(this) ? " (debug)" : ""));
        appVersionText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long-pressing the version label lists every DownloadManager entry, removes those
                // under either firmware host prefix and empties the firmware directory. The next
                // config fetch then finds no verified file.
                Cursor c = downloadManager.query(new DownloadManager.Query());

                if (c.moveToFirst()) {
                    do {
                        String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                        if (uri.startsWith("http://download.example/fw") || uri.startsWith("http://download.example/fwtest")) {
                            downloadManager.remove(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
                        }
                    } while (c.moveToNext());
                }
                c.close();

                clearFirmwareDir();

                return true;
            }
        });

        UiUtils.applyDefaultTextStyle(appVersionText);
    }

    /**
     * Only slots below the camera count are drawn, and higher slots keep whatever they showed;
     * this is why removeICam blanks all four first.
     */
    private void refreshICamViews() {
        int count = CameraConfig.getInstance().getCameraCount();

        for (int i = 0; i < count; i++) {
            refreshAvatar(i);
        }
    }

    /**
     * Runs on the UI thread and, as a side effect, selects camera index in CameraConfig before
     * drawing its name and snapshot into slot index. When no snapshot decodes, the bundled
     * avatar.png is copied to the snapshot path and the method calls itself, so the second pass
     * decodes the copy and draws it cropped to a circle.
     */
    private void refreshAvatar(final int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CameraConfig config = CameraConfig.getInstance();
                config.selectCamera(index);
                File snapshotFile = FileHelper.getSnapshotFile(getApplicationContext(), config.getSelectedCamera().getCameraId());

                Bitmap snapshot;

                if (snapshotFile.exists()) {
                    snapshot = BitmapFactory.decodeFile(snapshotFile.getAbsolutePath());
                } else {
                    snapshot = null;
                }

                ImageView cameraImage = iCamImages[index];
                TextView cameraLabel = iCamLabels[index];

                // The image is made visible here because removeICam hides every slot.
                cameraImage.setVisibility(View.VISIBLE);
                cameraLabel.setText(config.getSelectedCamera().getDisplayName());

                if (snapshot != null) {
                    cameraImage.setImageBitmap(UiUtils.cropToCircle(snapshot));
                } else {
                    try {
                        // This repeats the lookup above for the same selected camera, so the copy
                        // lands where the next pass reads.
                        File outfile = FileHelper.getSnapshotFile(getApplicationContext(), CameraConfig.getInstance().getSelectedCamera().getCameraId());
                        InputStream in = activity.getAssets().open("avatar.png");
                        OutputStream out = new FileOutputStream(outfile);
                        byte[] buf = new byte[1024];
                        int len;

                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }

                        in.close();
                        out.close();
                        refreshAvatar(index);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Shows confirmation dialog 120, with the latest version appended to the message, only when
     * isUpdateAvailable holds for the selected camera.
     */
    public void showFirmwareUpdateDialog() {
        if (isUpdateAvailable()) {
            showAlertDialog(120, R.string.firmup_dialog_title, String.format("%s (%s)", getResources().getString(R.string.firmup_confirm), latestVersion), R.string.firmup_upgrade, R.string.firmup_later, 0);
        }
    }

    /**
     * Selects the tapped camera and shows its controls. It then runs up to three independent
     * checks, each with its own spinner and its own connect or reconnect on cameraClient. These
     * are an update prompt, a UUID fetch when the stored UUID is empty, and either a serial fetch
     * or a firmware version fetch.
     */
    public void iCamClicked(View view) {
        CameraConfig config = CameraConfig.getInstance();
        final CameraConfig.CameraEntry entry = config.selectCamera(iCamIndexForButton(view.getId()));

        setControlButtonsVisibility(View.VISIBLE);
        highlightICam(config.getSelectedIndex());

        // The update prompt needs a verified newer file and a non-viewer camera. It appears only
        // after the device answers the UUID request; a status reply instead says the phone must be
        // on the camera's local network.
        if (isUpdateAvailable() && !entry.isViewer()) {
            showProgressDialog(0, R.string.home_search_dev);
            cameraClient.getUuid(new CameraCgiClient.GetUuidListener() {
                @Override
                public void onUuid(String result) {
                    dismissProgressDialog();
                    showFirmwareUpdateDialog();
                }

                @Override
                public void onStatus(int statusCode) {
                    UiUtils.showAlertRes(activity, R.string.firmup_dialog_title, R.string.firmup_dialog_local_wlan_msg);
                    Log.w(LOG_TAG, "Need to switch to LAN to upgrade to latest firmware");
                    dismissProgressDialog();
                }
            });
            // This connect serves the UUID request just above; a second connect follows when the
            // stored UUID is empty.
            cameraClient.connect(true, -1, false, true);
        }

        // An empty UUID is fetched from the device; an empty reply leaves the stored value
        // unchanged.
        if (entry.getUuid().isEmpty()) {
            showProgressDialog(0, R.string.home_search_dev);
            cameraClient.getUuid(new CameraCgiClient.GetUuidListener() {
                @Override
                public void onUuid(String result) {
                    dismissProgressDialog();

                    if (!result.isEmpty()) {
                        entry.setUuid(result);
                    }
                }

                @Override
                public void onStatus(int statusCode) {
                    dismissProgressDialog();
                    Log.e(LOG_TAG, "Fail to get uuid from device");
                }
            });

            cameraClient.connect(true, -1, false, true);
        }

        // The firmware version is queried only once the serial number is known, so a first tap may
        // fetch the serial and a later tap the version.
        if (entry.getSerialNumber().isEmpty()) {
            Log.w(LOG_TAG, "iCamClicked. SerialNo is empty! ");
            showProgressDialog(0, R.string.home_search_dev);
            cameraClient.getSerialNumber(new CameraCgiClient.GetSerialNoListener() {
                @Override
                public void onSerialNo(String serialNo) {
                    dismissProgressDialog();

                    // A serial of XXX is treated as a failed read: it is logged and not stored, so
                    // the entry stays empty and the next tap retries.
                    if ("XXX".equals(serialNo)) {
                        Log.e(LOG_TAG, "Fail to get serial no from device");
                    }
                    else {
                        Log.i(LOG_TAG, "Get device serial no: " + serialNo);
                        entry.setSerialNumber(serialNo);
                    }
                }

                @Override
                public void onStatus(int status) {
                    dismissProgressDialog();
                    Log.e(LOG_TAG, "Fail to get serial no from device. status: " + status);
                    // An error status writes an empty serial, so the next tap tries again.
                    entry.setSerialNumber("");
                }
            });

            cameraClient.reconnect();
        } else {

            Log.i(LOG_TAG, "Device serial no: " + entry.getSerialNumber());

            // Both an empty version and the placeholder v1.0.4 trigger a query, so a camera that
            // actually reports v1.0.4 is queried again on every tap.
            if (entry.getFirmwareVersion().isEmpty() || "v1.0.4".equals(entry.getFirmwareVersion())) {
                showProgressDialog(0, R.string.home_search_dev);
                // placeholder until the device reports its version
                entry.setFirmwareVersion("v1.0.4");
                cameraClient.getFwVersion(new CameraCgiClient.GetFwVersionListener() {
                    @Override
                    public void onFwVersion(String version) {
                        dismissProgressDialog();

                        if (!version.isEmpty()) {
                            entry.setFirmwareVersion(version);
                        }
                    }

                    @Override
                    public void onStatus(int statusCode) {
                        dismissProgressDialog();
                        // An error clears the version, so the next tap queries again and
                        // openAddWifi meanwhile compares an empty string.
                        entry.setFirmwareVersion("");
                    }
                });

                cameraClient.reconnect();
            }
        }
    }

    /**
     * Re-checks at call time rather than relying on updateAvailable alone. The file for
     * latestVersion must still exist and match latestMd5, and latestVersion must compare greater
     * than the selected camera's firmware version. For example, if VersionComparator ranks v1.0.5
     * above v1.0.4, latest v1.0.5 against installed v1.0.4 returns true, while equal versions
     * return false.
     */
    private boolean isUpdateAvailable() {
        boolean yes = false;

        if (!updateAvailable) {
            Log.w(LOG_TAG, "isUpdateAvailable No latest fw");
        } else {
            File file = firmwareFile(latestVersion);

            if (!file.exists()) {
                Log.w(LOG_TAG, "isUpdateAvailable Fw File doesn't find");
            } else if (!FileHelper.computeMd5(file).equalsIgnoreCase(latestMd5)) {
                Log.w(LOG_TAG, "isUpdateAvailable Wrong md5 checksum" + updateAvailable);
            } else {
                String installedVersion = CameraConfig.getInstance().getSelectedCamera().getFirmwareVersion();
                int result = versionComparator.compareVersions(latestVersion, installedVersion);
                yes = result > 0;
            }
        }

        return yes;
    }

    /**
     * Grays every slot image and pads every frame by 15 dp, then clears the filter and padding of
     * slot index so it stands out. An index of -1 leaves all four dimmed; any other value must be
     * 0 to 3.
     */
    public void highlightICam(int index) {
        final float scale = getResources().getDisplayMetrics().density;
        // Converts 15 dp to pixels with rounding: at density 2.0, 15 * 2 + 0.5 = 30.5, cast down
        // to 30 px.
        int amount = (int) (15 * scale + 0.5f);

        for (int i = 0; i < 4; i++) {
            iCamImages[i].setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            iCamFrames[i].setPadding(amount, amount, amount, amount);
        }

        if (index != -1) {
            iCamImages[index].clearColorFilter();
            iCamFrames[index].setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Toggles the nine per-camera controls; btn_add_icam is not among them and is not changed
     * here.
     */
    public void setControlButtonsVisibility(int visibility) {
        findViewById(R.id.btn_alert).setVisibility(visibility);
        findViewById(R.id.btn_play).setVisibility(visibility);
        findViewById(R.id.btn_change_picture).setVisibility(visibility);
        findViewById(R.id.btn_setting).setVisibility(visibility);
        findViewById(R.id.btn_add_wifi).setVisibility(visibility);
        findViewById(R.id.btn_manual).setVisibility(visibility);
        findViewById(R.id.btn_music_player).setVisibility(visibility);
        findViewById(R.id.btn_google_drive).setVisibility(visibility);
        findViewById(R.id.btn_help).setVisibility(visibility);
    }

    /**
     * Every control first hides the buttons and clears the highlight, so each action begins from a
     * dimmed screen. CameraConfig still keeps the selected camera that the action works on.
     */
    public void iCamControlClicked(View view) {
        setControlButtonsVisibility(View.INVISIBLE);
        highlightICam(-1);

        switch (view.getId()) {
            case R.id.btn_play:
                if (NetworkUtils.isOnline(activity)) {
                    openWebRtc();
                } else {
                    UiUtils.showAlertRes(activity, R.string.live_no_internet, R.string.live_turn_on_network);
                }
                break;
            case R.id.btn_change_picture:
                changeAvatar(false, CameraConfig.getInstance().getSelectedIndex());
                break;
            case R.id.btn_setting:
                openSettings();
                break;
            case R.id.btn_add_wifi:
                openAddWifi();
                break;
            case R.id.btn_add_icam:
                addICam();
                break;
            case R.id.btn_alert:
                openAlert();
                break;
            case R.id.btn_manual:
                openManual();
                break;
            case R.id.btn_music_player:
                openMusicPlayer();
                break;
            case R.id.btn_google_drive:
                openGoogleDrive();
                break;
            case R.id.btn_help:
                showHelp();
                break;
            default:
                break;
        }

    }

    /**
     * Viewers are refused first, then two serial numbers are refused as unsupported, and only
     * after that is network access checked.
     */
    private void openAlert() {
        CameraConfig.CameraEntry camera = CameraConfig.getInstance().getSelectedCamera();
        // The serial is lower-cased in a fixed locale, so case differences in stored serials do
        // not affect the match.
        String camId = camera.getSerialNumber().toLowerCase(Locale.US);
        if (camera.isViewer()) {
            UiUtils.showToastRes(activity, R.string.home_viewer_permission_notify);
        } else if ("b2".equals(camId) ||
                "d1".equals(camId)) {
            UiUtils.showAlertRes(activity, R.string.home_alert_feature_not_support_title, R.string.home_alert_not_support_msg);
        } else {
            if (NetworkUtils.isOnline(activity))
                startActivity(new Intent(this, AlertActivity.class));
            else {
                UiUtils.showAlertRes(activity, R.string.live_no_internet, R.string.live_turn_on_network);
            }
        }
    }

    /**
     * Adds the help layout as the top child of mainMenuFrame. The close button removes whatever
     * child is last, so the help view must stay on top while it is open.
     */
    private void showHelp() {
        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        FrameLayout helpFrame = (FrameLayout) li.inflate(R.layout.layout_help, null);

        Button btnClose = (Button) helpFrame.findViewById(R.id.btn_help_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = mainMenuFrame.getChildCount() - 1;
                mainMenuFrame.removeViewAt(index);
            }
        });

        int viewIds[] = {
                R.id.help_skype_call, R.id.help_change_avatar,R.id.help_setting,
                R.id.help_change_wifi,R.id.help_add_a_new_device,R.id.help_alert,
                R.id.help_user_manual,R.id.help_google_drive_viewer,R.id.help_music_player
        };

        for (int i : viewIds) {

            TextView title = (TextView) helpFrame.findViewById(i);
            // Titles are shrunk to 0.8 scale when the device language is Italian and left at 1.0
            // otherwise.
            UiUtils.applyTextStyleScaled(title, false, (Locale.getDefault().getLanguage().equals("it")) ? 0.8 : 1.0);
        }

        mainMenuFrame.addView(helpFrame);
    }

    /**
     * Viewer cameras get a toast instead, as in openGoogleDrive, openSettings, openAddWifi,
     * openAlert and changeAvatar.
     */
    private void openMusicPlayer() {
        CameraConfig.CameraEntry camera = CameraConfig.getInstance().getSelectedCamera();

        if (camera.isViewer()) {
            UiUtils.showToastRes(activity, R.string.home_viewer_permission_notify);
        } else
            startActivity(new Intent(this, MusicPlayerActivity.class));
    }

    private void openGoogleDrive() {
        CameraConfig.CameraEntry camera = CameraConfig.getInstance().getSelectedCamera();

        if (camera.isViewer()) {
            UiUtils.showToastRes(activity, R.string.home_viewer_permission_notify);
        } else
            startActivity(new Intent(this, GoogleDriveActivity.class));
    }

    private void openManual() {
        startActivity(new Intent(this, ManualActivity.class));
    }

    private void addICam() {
        // At the CameraConfig.MAX_CAMERAS limit, only an OK dialog with request code 100 appears,
        // and the dialog handler takes no action for it.
        if (CameraConfig.getInstance().getCameraCount() < CameraConfig.MAX_CAMERAS) {
            startActivity(new Intent(this, ICamAddActivity.class));
        } else {
            showAlertDialog(100, 0, getResources().getString(R.string.home_maximum_number_of_dev), R.string.common_ok, 0, 0);
        }
    }

    private void openWifiChange() {
        Intent intent = new Intent(this, WifiChangeActivity_01.class);
        intent.putExtra("dev_skype_name", CameraConfig.getInstance().getSelectedCamera().getCameraId());
        startActivity(intent);
    }

    /**
     * Selects the camera, deletes its snapshot, queues a push unsubscription with the registration
     * id and the camera's unique key, and drops its cached session. It removes the camera from
     * CameraConfig last.
     */
    private void removeICam(int iCamButtonId) {
        CameraConfig config = CameraConfig.getInstance();
        CameraConfig.CameraEntry camera = config.selectCamera(iCamIndexForButton(iCamButtonId));

        File snapshotFile = FileHelper.getSnapshotFile(getApplicationContext(), camera.getCameraId());
        snapshotFile.delete();
        GcmIntentService.addUnsubscription(this, config.getPushRegistrationId(), camera.getUniqueKey());
        SessionCache.getInstance().removeSession(camera.getCameraId());
        config.removeCamera(camera.getCameraId());

        // All slots are blanked and then only the remaining count is redrawn, so the freed last
        // slot stays empty.
        for (int i = 0; i < 4; i++) {
            iCamImages[i].setVisibility(View.INVISIBLE);
            iCamLabels[i].setText("");
        }

        refreshICamViews();
    }

    /**
     * Maps a slot image id to its index. btn_icam_02 to btn_icam_04 give 1 to 3, and any other id,
     * btn_icam_01 included, gives 0.
     */
    private static int iCamIndexForButton(int iCamButtonId) {
        int index = 0;

        switch (iCamButtonId) {
            case R.id.btn_icam_02:
                index = 1;
                break;
            case R.id.btn_icam_03:
                index = 2;
                break;
            case R.id.btn_icam_04:
                index = 3;
                break;
            default:
        }

        return index;
    }

    private void openWebRtc() {
        // The toolbar service is told to quit before the live view starts.
        ICamToolbarService.sendKillBroadcast(this);
        Intent intent = new Intent(this, WebRTCActivity.class);
        startActivity(intent);
    }

    /**
     * Asks the camera for a fresh snapshot and stores it as the selected camera's avatar. isVideo
     * is passed through to setSnapshot, and index names the slot to redraw afterwards.
     */
    private void changeAvatar(boolean isVideo, final int index) {
        if (CameraConfig.getInstance().getSelectedCamera().isViewer()) {
            UiUtils.showToastRes(activity, R.string.home_viewer_permission_notify);
        } else {
            showProgressDialog(0, R.string.home_change_dev_avatar);

            // The current client is stopped and replaced with a new one before the request; the
            // listeners below read the field, so they use the new client.
            if (cameraClient != null) {
                cameraClient.stopDiscovery();
                cameraClient.stop();
                cameraClient = new CameraCgiClient(activity);
            }

            cameraClient.setSnapshot(isVideo, new CameraCgiClient.GetSnapshotListener() {

                @Override
                public void onSnapshot(String filePath) {
                    cameraClient.downloadFile(filePath, new CameraCgiClient.ByteResponseListener() {
                        @Override
                        public void onRawBytes(byte[] rawBytes) {
                            // Decoding only validates the bytes. The raw bytes, not the bitmap,
                            // are written to the snapshot file, and refreshAvatar decodes them
                            // again.
                            Bitmap img = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length);

                            if (img != null) {
                                File snapshotFile = FileHelper.getSnapshotFile(getApplicationContext(), CameraConfig.getInstance().getSelectedCamera().getCameraId());

                                try {
                                    // A write error is only printed, yet the slot is still redrawn
                                    // from whatever file is there.
                                    org.apache.commons.io.FileUtils.writeByteArrayToFile(snapshotFile, rawBytes);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                refreshAvatar(index);
                            } else {
                                UiUtils.showAlertRes(activity, R.string.common_error, R.string.home_snapshot_error);
                            }

                            dismissProgressDialog();
                        }

                        @Override
                        public void onStatus(int statusCode) {
                            dismissProgressDialog();
                            UiUtils.showAlertRes(activity, R.string.common_error, R.string.home_snapshot_error);
                        }
                    });
                }

                @Override
                public void onStatus(int statusCode) {
                    dismissProgressDialog();

                    if (statusCode == 538) { // privacy mode
                        UiUtils.showAlertRes(activity, R.string.common_warning, R.string.home_snapshot_privacy_mode);
                    } else if (statusCode == 526) { // device busy
                        UiUtils.showAlertRes(activity, R.string.common_warning, R.string.home_snapshot_busy);
                    } else {
                        // Any other status is treated as no device found and shows dialog 110,
                        // which has no button action.
                        showAlertDialogByResId(110, R.string.home_no_dev_found, R.string.home_dev_not_detected, R.string.common_ok, 0, 0);
                    }
                }
            });

            cameraClient.connect(true, -1, true, true);
        }
    }

    /**
     * Shows the horizontal upload dialog and resets uploadStarted. It then uploads the firmware
     * file for latestVersion on a new thread, to the host cameraClient last connected to. Progress
     * and result arrive through firmwareUploadListener.
     */
    private void uploadFirmware() {
        showUploadProgress(R.string.firmup_dialog_title, R.string.firmup_uploading_to_dev);
        // The reset must come before the upload so that onProgress and onFailure treat this as a
        // new transfer.
        uploadStarted = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                CameraDiscovery.uploadFirmware(activity, cameraClient.getHost(), firmwareFile(latestVersion), firmwareUploadListener);
            }
        }).start();
    }

    /**
     * Reconnects to the camera after the install wait and decides the result with
     * isUpdateAvailable. If it still holds, the result is code -2; otherwise it is 0, meaning
     * success. A connect error shows dialog 110 instead.
     */
    private void searchDeviceForUpgrade() {
        showProgressDialog(R.string.firmup_dialog_title, R.string.home_search_dev);

        cameraClient.downloadDefaultFile(new CameraCgiClient.VoidResponseListener() {
            @Override
            public void onDone() {
                dismissProgressDialog();

                if (isUpdateAvailable()) {
                    showUpgradeResult(-2);
                } else {
                    showUpgradeResult(0);
                }
            }

            @Override
            public void onStatus(int statusCode) {
                dismissProgressDialog();
                showAlertDialogByResId(110, R.string.home_no_dev_found, R.string.home_dev_not_detected, R.string.common_ok, 0, 0);
            }
        });

        cameraClient.connect(true, 60, false, true);
    }

    /**
     * Reuses the one shared dialog and creates it only if none exists; a zero id keeps whatever
     * title or message it already had.
     */
    private void showProgressDialog(final int titleResId, final int messageResId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(activity);
                }

                if (titleResId != 0) {
                    progressDialog.setTitle(titleResId);
                }

                if (messageResId != 0) {
                    progressDialog.setMessage(activity.getResources().getString(messageResId));
                }

                // The style is reset to spinner each time because the shared dialog may still be
                // the one showUploadProgress set to horizontal.
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }

    /**
     * Prepares the shared dialog as a horizontal bar at 0 of 0; onProgress later sets the real
     * total, and upgradeTimer sets 120.
     */
    private void showUploadProgress(final int titleResId, final int messageResId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(activity);
                }

                progressDialog.setTitle(titleResId);
                progressDialog.setMessage(getResources().getString(messageResId));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(0);
                progressDialog.setProgress(0);
                // A null number format hides the count text beside the bar.
                progressDialog.setProgressNumberFormat(null);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }

    /**
     * The null check runs on the calling thread, while the dismiss and the reset to null run later
     * on the UI thread.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressDialog.dismiss();
                        // Clearing the field makes the next show build a fresh dialog instead of
                        // reusing a dismissed one. Errors from dismiss are only printed.
                        progressDialog = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Code 0 shows success as dialog 121. Any other code shows dialog 122 with the code appended:
     * -1 for an upload error, -2 when the camera still needs the update, or a device status.
     */
    private void showUpgradeResult(int resultCode) {
        if (resultCode == 0) {
            showAlertDialog(121, R.string.firmup_dialog_title, getResources().getString(R.string.firmup_success), R.string.common_ok, 0, 0);
        } else {
            showAlertDialog(122, R.string.firmup_dialog_title, getResources().getString(R.string.firmup_error) + "\nError code: " + resultCode, R.string.common_ok, 0, 0);
        }
    }

    private void showAlertDialogByResId(final int requestCode, final int titleResId, final int messageResId, final int positiveResId, final int negativeResId, final int iCamButtonRes) {
        showAlertDialog(requestCode, titleResId, getResources().getString(messageResId), positiveResId, negativeResId, iCamButtonRes);
    }

    /**
     * Builds a dialog whose positive button acts by requestCode. Code 101 removes the camera of
     * iCamButtonRes, 120 starts the upgrade, 121 and 122 let the screen turn off again, and 100
     * and 110 only close. A zero title or button id leaves that part out.
     */
    private void showAlertDialog(final int requestCode, final int titleResId, final String message, final int positiveResId, final int negativeResId, final int iCamButtonRes) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The builder is created on the caller's thread but only filled and shown inside this
        // runnable.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (titleResId != 0) {
                    builder.setTitle(getResources().getString(titleResId));
                }

                builder.setMessage(message);

                if (positiveResId != 0) {
                    builder.setPositiveButton(getResources().getString(positiveResId), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (requestCode == 101) {
                                highlightICam(-1);
                                removeICam(iCamButtonRes);
                            } else if (requestCode == 120) {
                                setControlButtonsVisibility(View.INVISIBLE);
                                showProgressDialog(0, R.string.home_search_dev);
                                UiUtils.keepScreenOn(activity);

                                cameraClient.downloadDefaultFile(new CameraCgiClient.VoidResponseListener() {
                                    @Override
                                    public void onDone() {
                                        dismissProgressDialog();
                                        uploadFirmware();
                                    }

                                    @Override
                                    public void onStatus(int statusCode) {
                                        dismissProgressDialog();
                                        showAlertDialogByResId(110, R.string.home_no_dev_found, R.string.home_dev_not_detected, R.string.common_ok, 0, 0);
                                    }
                                });

                                cameraClient.connect(true, -1, false, false);
                            } else if (requestCode == 121) {
                                UiUtils.allowScreenOff(activity);
                            } else if (requestCode == 122) {
                                UiUtils.allowScreenOff(activity);
                            }
                        }
                    });
                }

                if (negativeResId != 0) {
                    builder.setNegativeButton(getResources().getString(negativeResId), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Declining removal only clears the highlight; the camera stays
                            // selected in CameraConfig.
                            if (requestCode == 101) {
                                highlightICam(-1);
                            }
                        }
                    });
                }

                // Skipping show while the activity is finishing avoids attaching a window to one
                // that is closing.
                if (!MainMenuActivity.this.isFinishing()) {
                    builder.show();
                }
            }
        });
    }

    private void openSettings() {
        CameraConfig.CameraEntry camera = CameraConfig.getInstance().getSelectedCamera();

        if (camera.isViewer()) {
            UiUtils.showToastRes(activity, R.string.home_viewer_permission_notify);
        } else {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        }
    }

    private void openAddWifi() {
        CameraConfig.CameraEntry camera = CameraConfig.getInstance().getSelectedCamera();

        if (camera.isViewer()) {
            UiUtils.showToastRes(activity, R.string.home_viewer_permission_notify);
        } else {

            // Wi-Fi change opens only when the selected camera's firmware compares at or above
            // v1.0.3; otherwise dialog 110 asks for a firmware upgrade first.
            String version = CameraConfig.getInstance().getSelectedCamera().getFirmwareVersion();
            int result = versionComparator.compareVersions(version, "v1.0.3");
            if (result >= 0) {
                openWifiChange();
            } else {
                showAlertDialogByResId(110, 0, R.string.common_upgrade_fw_notification, R.string.common_ok, 0, 0);
            }
        }
    }
}
