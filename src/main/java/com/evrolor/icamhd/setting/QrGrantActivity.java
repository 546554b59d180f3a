/*
 * Shows a QR code for the selected camera and lets the user share it as an image. onCreate gathers
 * the camera's details into a JSON object, using either the camera's own uuid or a viewer uuid and
 * credential from the intent. It encrypts the JSON text with AesCrypto and renders the result as
 * the QR bitmap, keeping the screen on at full brightness. The share button saves the shown image
 * to external storage and passes it with an HTML message to ShareUtils, and onDestroy deletes the
 * saved file.
 */
package com.evrolor.icamhd.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.evrolor.icam.util.AesCrypto;
import com.evrolor.icam.util.AppInfo;
import com.evrolor.icam.util.BitmapSaver;
import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icam.util.QrCodeUtils;
import com.evrolor.icam.util.ShareUtils;
import com.evrolor.icam.util.UiUtils;
import com.evrolor.icamhd.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class QrGrantActivity extends Activity {

    // Constants for Logger Tag
    private static final String logTag = QrGrantActivity.class.getSimpleName();

    private ImageView qrImageView;
    private ImageButton backButton, shareButton;
    private Activity activity;
    /**
     * Set by the share handler and read in onDestroy, which removes the saved image.
     */
    File savedQrFile = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_grant);
        Intent intent = getIntent();
        final String viewerUuid = intent.getStringExtra("viewer_uuid");
        final String viewerCred = intent.getStringExtra("viewer_cred");

        final String amid = CameraConfig.getInstance().getSelectedCamera().getCameraId();

        activity = this;
        qrImageView = (ImageView) findViewById(R.id.img_qr_code);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        shareButton = (ImageButton) findViewById(R.id.btn_share);
        JSONObject json = new JSONObject();

        try {
            // A missing or empty viewer_uuid extra gives the form with the camera's own uuid;
            // otherwise the viewer uuid and credential go into the code instead.
            if (viewerUuid == null || viewerUuid.isEmpty()) {
                json.put("uuid", CameraConfig.getInstance().getSelectedCamera().getUuid());
            } else {
                json.put("viewer_uuid", viewerUuid);
                json.put("viewer_cred", viewerCred);

            }
            json.put("fwver", CameraConfig.getInstance().getSelectedCamera().getFirmwareVersion());
            json.put("mac", CameraConfig.getInstance().getSelectedCamera().getMacAddress());
            json.put("skypeid", CameraConfig.getInstance().getSelectedCamera().getCameraId());
            json.put("fullname", CameraConfig.getInstance().getSelectedCamera().getDisplayName());
            json.put("secret", AppInfo.randomString(0, 32));
            json.put("sn", CameraConfig.getInstance().getSelectedCamera().getSerialNumber());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String qrContent = json.toString();
        String key = "QR_CODE_KEY_PLACEHOLDER";
        // The QR code holds the encrypted string, not the JSON itself, so a scanner must decrypt
        // it with the same key to read the fields.
        String enc_qrContent = AesCrypto.encrypt(qrContent, key);
        Bitmap qrBitmap = QrCodeUtils.createQrBitmap(enc_qrContent, false, false);
        qrImageView.setImageBitmap(qrBitmap);

        UiUtils.keepScreenOn(this);
        UiUtils.setMaxBrightness(this);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String site = getString(R.string.google_play_url);
                StringBuilder builder = new StringBuilder();
                String subject = String.format(getString(R.string.viewer_share_qrcode_subject), amid);

                String cameraId = CameraConfig.getInstance().getSelectedCamera().getCameraId();

                String fileTitle = "qrcode_";
                // Only a null viewerUuid names the file admin, while the JSON above also treats an
                // empty one as admin, so an empty extra gives a viewer_ file name; for camera ID
                // ABC the admin case yields qrcode_admin_ABC.jpg.
                if (viewerUuid == null)
                    fileTitle += "admin_";
                else
                    fileTitle += "viewer_";

                fileTitle += cameraId + ".jpg";

                String url = "&nbsp;<a href=\"%s\">" + getString(R.string.icam_app_name) + "</a>&nbsp;";

                File file = new File(Environment.getExternalStorageDirectory(), fileTitle);
                // The app link is the R.string.google_play_url value followed by this package
                // name, put into the anchor template.
                url = String.format(url, site + getPackageName().toString());
                String shareMessage = String.format(getString(R.string.viewer_share_qrcode_body), url);
                shareMessage += "<br/><br/>";
                builder.append(shareMessage)
                        .append(getString(R.string.viewer_share_body_end));
                Uri fileUri = null;



                if (qrImageView != null) {
                    // The image is taken from the view's drawing cache, so what is saved is what
                    // is displayed, written at quality 100 under the external storage root.
                    qrImageView.setDrawingCacheEnabled(true);
                    Bitmap bitmap = qrImageView.getDrawingCache();
                    savedQrFile = BitmapSaver.saveBitmap(bitmap, file, 100);
                    fileUri = Uri.fromFile(savedQrFile);
                }

                // fileUri stays null only when qrImageView is null, and then the message is shared
                // without an attachment.
                ShareUtils.shareContent(activity, subject, builder.toString(), true, fileUri);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Because of this delete, the shared image stays on storage only until the activity is
        // destroyed.
        if (savedQrFile != null && savedQrFile.exists())
            savedQrFile.delete();
    }
}
