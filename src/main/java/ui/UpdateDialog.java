/*
 * Full-screen, non-cancelable dialog for the update check. It opens in its layout's initial state,
 * and the caller then reports either an error text or the result of the version comparison. Those
 * calls post their view changes with View.post, so they may come from any thread. When a newer
 * version exists it shows download buttons that either open the store listing or enqueue an APK
 * download, and each choice closes the dialog.
 */
package ui;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.cyvetec.greentest.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UpdateDialog extends Dialog {

    private TextView messageView;
    private Button positiveButton;
    private ProgressBar progressBar;
    private Context context;
    private Button downloadFromPlayButton;
    private Button downloadFromGreentestButton;
    private LinearLayout downloadButtons;
    /**
     * Set only when a newer version is reported, and used in the downloaded file's name. It holds
     * the installed version string, not the online one.
     */
    private String currentVersion;

    UpdateDialog(@NonNull Context context) {
        super(context, R.style.FullscreenDialogTheme);
        this.context = context;
    }

    /**
     * Used for errors: shows the text and the positive button with its layout label.
     */
    private void showMessage(String message) {
        setMessage(message);
        showPositiveButton(false);
    }

    private void onPositiveClicked(final View v) {
        dismiss();
    }

    /**
     * Both download choices close the dialog right after starting their action; the download
     * itself continues in the system DownloadManager.
     */
    private void onDownloadGreentestClicked(View v) {
        downloadApk();
        dismiss();
    }

    private void onDownloadPlayClicked(View v) {
        openStorePage();
        dismiss();
    }

    private void showDownloadButtons() {
        downloadButtons.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the UI thread through setMessage and swaps the progress bar for the message text.
     */
    private void showMessageText(String message) {
        messageView.setText(message);
        progressBar.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * The label becomes cancel only in the new-version case; otherwise the button keeps the label
     * from the layout.
     */
    private void updatePositiveButton(boolean isNewVersionDialog) {
        if (isNewVersionDialog) {
            positiveButton.setText(R.string.cancel);
        }
        positiveButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_check_for_updates_dialog);
        // Back and outside touches do not dismiss, so the positive or a download button is the
        // only way out.
        setCancelable(false);
        messageView = findViewById(R.id.message);
        positiveButton = findViewById(R.id.positive);
        positiveButton.setOnClickListener(this::onPositiveClicked);
        progressBar = findViewById(R.id.progress);
        downloadButtons = findViewById(R.id.download_buttons);
        downloadFromPlayButton = findViewById(R.id.download_from_play);
        downloadFromGreentestButton = findViewById(R.id.download_from_greentest);
        downloadFromGreentestButton.setOnClickListener(this::onDownloadGreentestClicked);
        downloadFromPlayButton.setOnClickListener(this::onDownloadPlayClicked);
    }

    /**
     * Tries the store app's market: URI first. If no activity handles it, opens the store's web
     * page for the same package.
     */
    private void openStorePage()  {
        final String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch ( ActivityNotFoundException ignore) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * The store button is hidden when the app did not come from a listed store installer, leaving
     * only the direct download.
     */
    private void showDownloadOptions(boolean playAvailable) {
        if (!playAvailable) {
            downloadFromPlayButton.setVisibility(View.GONE);
        }
        downloadButtons.post(this::showDownloadButtons);
        showPositiveButton(true);
    }

    private void setMessage(String message) {
        messageView.post(() -> showMessageText(message));
    }

    private void showPositiveButton(boolean isNewVersionDialog) {
        positiveButton.post(() -> updatePositiveButton(isNewVersionDialog));
    }

    void showStringMessage(@StringRes int message) {
        showMessage(context.getString(message));
    }

    /**
     * Queues the download with a visible notification and the package MIME type, saving it in the
     * public Downloads folder. The file name embeds currentVersion, which onVersionChecked sets
     * before these buttons can appear.
     */
    private void downloadApk() {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://mobile.vendor.example/android/app_last.apk"));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setMimeType("application/vnd.android.package-archive");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "greentest-" + currentVersion + ".apk");
        downloadManager.enqueue(request);
    }

    /**
     * False when the installer is unknown (null) or is not one of the two listed installer
     * packages.
     */
    private boolean isInstalledFromStore() {
        List<String> supportedInstallers = new ArrayList<>(Arrays.asList(
                "com.android.vending",
                "com.google.android.feedback"));
        String installerPackage = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installerPackage != null && supportedInstallers.contains(installerPackage);
    }

    /**
     * Null means there is no newer version: the dialog shows the latest-version text and the plain
     * button. Otherwise the message lists both versions, the download options appear and the
     * button reads cancel.
     */
    void onVersionChecked(String onlineVersion) {
        if (onlineVersion != null) {
            String message = context.getString(R.string.new_version_available) + "\n\n" + context.getString(R.string.current_version) + ": 2.5.10\n"
                    + context.getString(R.string.new_version) + ": " + onlineVersion;
            currentVersion = "2.5.10";
            setMessage(message);
            showDownloadOptions(isInstalledFromStore());
        } else {
            setMessage(context.getString(R.string.this_is_last_version));
            showPositiveButton(false);
        }
    }
}
