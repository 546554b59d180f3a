/*
 * Shows the selected camera's ID, a viewer passcode passed in the intent extra "viewer_passcode"
 * and a line pointing to the live website, and lets the user share them. The share button builds
 * an HTML body from string resources, a link that carries the camera ID and a highlighted
 * paragraph with the ID and passcode, then hands it to ShareUtils.shareContent.
 */
package com.evrolor.icamhd.setting;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evrolor.icam.util.CameraConfig;
import com.evrolor.icam.util.ShareUtils;
import com.evrolor.icam.util.UiUtils;
import com.evrolor.icamhd.R;

public class PassCodeGrantActivity extends Activity {

    // Constants for Logger Tag
    private static final String logTag = PassCodeGrantActivity.class.getSimpleName();
    private TextView amidText;
    private TextView passcodeText;
    private TextView siteText;
    private ImageButton backButton, shareButton;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Typeface tfMmeRegular = UiUtils.loadTypeface(this, false);

        // The website line is built by putting the live website URL resource into the format
        // resource.
        String formatString = getString(R.string.viewer_visit_live_website);
        String showString = String.format(formatString, getString(R.string.live_website_url));
        setContentView(R.layout.activity_passcode_grant);
        activity = this;
        backButton = (ImageButton) findViewById(R.id.btn_back);
        shareButton = (ImageButton) findViewById(R.id.btn_share);

        amidText = (TextView) findViewById(R.id.viewer_amid_txt);
        passcodeText = (TextView) findViewById(R.id.viewer_passcode_txt);
        siteText = (TextView) findViewById(R.id.viewer_visit_site_txt);
        // Reads the camera currently selected in CameraConfig; it is captured as final so the
        // share listener uses the same ID that is shown on screen.
        final String amid = CameraConfig.getInstance().getSelectedCamera().getCameraId();
        final String passcode = getIntent().getStringExtra("viewer_passcode");
        amidText.setText(amid);
        passcodeText.setText(passcode);
        siteText.setText(showString);
        siteText.setTypeface(tfMmeRegular);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String website = getString(R.string.live_website_url);
                String subject = String.format(getString(R.string.viewer_share_passcode_subject), amid);
                // The link points to the website URL with ?id= and the camera ID appended.
                String url = String.format("&nbsp;<a href=\"%s\">Examplecam live site</a>&nbsp;", website + "?id=" + amid);
                String shareMessage = String.format(getString(R.string.viewer_share_passcode_body), url);
                // Positional format arguments put the camera ID at %1$s and the passcode at %2$s,
                // each in bold coloured HTML.
                String uuidPasscode = String.format("<p>Camera ID:&nbsp;<font color=\"#ff9900\"><strong>%1$s</strong></font><br />Passcode:&nbsp;<font color=\"#ff9900\"><strong>%2$s</strong></font></p>", amid, passcode);
                String end = getString(R.string.viewer_share_body_end);
                end += "<br/><br/>" + website;
                // The message runs in this order: share body with link, then the ID and passcode
                // paragraph, then the closing text and the bare website URL.
                ShareUtils.shareContent(activity, subject, shareMessage + uuidPasscode + end, true, null);
            }
        });
    }
}
