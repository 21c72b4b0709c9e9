/*
 * Builds the prompt on MessageDialog and reads logcat only when the user taps send. The text then
 * goes to a share chooser.
 */
package common;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import androidx.annotation.StringRes;

import com.cyvetec.greentest.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import dialogs.MessageDialog;

/**
 * Offers to send the app's log (this process's logcat lines) by e-mail or any app that takes
 * text. With closeApp the activity finishes once the dialog is answered.
 */
public class SendLogDialog {

    public static void show(Activity activity, @StringRes int message, boolean closeApp) {
        MessageDialog dialog = new MessageDialog(activity, R.style.FullscreenDialogTheme);
        dialog.setMessage(activity.getString(message));
        dialog.setPositiveText(R.string.send_log);
        // Turns on the negative button, which keeps MessageDialog's default cancel text.
        dialog.layoutButtons();
        dialog.setPositiveListener(v -> {
            sendLog(activity);
            if (closeApp) {
                activity.finish();
            }
        });
        dialog.setNegativeListener(v -> {
            if (closeApp) {
                activity.finish();
            }
        });
        // With closeApp set, back and outside taps cannot dismiss the dialog. The activity then
        // finishes only through one of the two buttons.
        dialog.setCancelable(!closeApp);
        dialog.show();
    }

    private static String readLog() {
        StringBuilder log = new StringBuilder();
        try {
            // -d dumps the buffer and exits instead of following it, so the read loop ends. --pid
            // limits the output to this process's lines.
            java.lang.Process logcat = Runtime.getRuntime()
                    .exec(new String[]{"logcat", "-d", "--pid=" + Process.myPid()});
            BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
            // If reading fails, the exception's text is added to the log, so the share still opens
            // with whatever was read.
            log.append(e);
        }
        return log.toString();
    }

    private static void sendLog(Activity activity) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " log");
        // The whole log goes into one text extra and is read at the moment of the tap.
        send.putExtra(Intent.EXTRA_TEXT, readLog());
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.send_log)));
    }
}
