/*
 * Requests a queue of runtime permissions one at a time and hands all grant results to a listener.
 * Callers add entries (permission, message, flags), then call start, which records the current
 * grant states and walks the queue through requestNext. Each system answer comes back through
 * onRequestPermissionsResult, which the activity must forward with the entry index as request
 * code; after the settings screen returns, recheckAfterSettings must be called. Denial of a
 * REQUIRED entry, or of a USER_ACTION entry in the cases listed there, shows a dialog offering
 * retry or settings plus close app or continue. When the queue ends, the listener gets the results
 * and the requester clears itself.
 */
package com.cyvetec.greentest.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import util.Logger;

import com.cyvetec.greentest.R;

import compat.PermissionHelper;

import java.util.ArrayList;
import java.util.EnumSet;

import dialogs.MessageDialog;

public class PermissionRequester {

    /**
     * FORCE_EXPLAIN shows the explanation before the first request even when the system would not
     * advise one; REQUIRED makes closing the app the only way past a denial; USER_ACTION limits
     * when the denied dialog appears; RATIONALE_SHOWN is set internally once an explanation has
     * been shown.
     */
    public enum Flag {
        FORCE_EXPLAIN, REQUIRED, USER_ACTION, RATIONALE_SHOWN
    }

    /**
     * These four lists are parallel: index i in each describes the same entry, and that index is
     * also the request code passed to the system.
     */
    private ArrayList<String> permissions;
    private ArrayList<String> messages;
    private ArrayList<EnumSet<Flag>> flagSets;
    private ArrayList<Boolean> pending;
    private Activity activity;
    private boolean finished = false;

    private PermissionResultListener callback;
    /**
     * One result per entry, filled by start from checkSelfPermission and overwritten as answers
     * arrive; reset sets it back to null.
     */
    private int[] grantResults;
    /**
     * Once requestNext has issued a request this points one past that entry, which is why
     * recheckAfterSettings reads currentIndex - 1.
     */
    private int currentIndex;

    public interface PermissionResultListener {
        void onResults(@NonNull int[] grantResults);
    }

    public PermissionRequester(Activity activity) {
        this.activity = activity;
        permissions = new ArrayList<>();
        messages = new ArrayList<>();
        flagSets = new ArrayList<>();
        pending = new ArrayList<>();
    }

    private void onCloseAppClicked(View v) {
        activity.finish();
        // finish alone would leave the process running; System.exit(0) ends it right away.
        System.exit(0);
    }

    private void onOpenSettingsClicked(int requestIndex, View v) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        // The entry index is the request code, so the returning result can be matched to the entry
        // that recheckAfterSettings checks again.
        activity.startActivityForResult(intent, requestIndex);
    }

    private void onRequestClicked(String permission, int index, View v) {
        PermissionHelper.requestPermissions(activity, new String[]{permission}, index);
    }

    private void onRetryClicked(int index, View v) {
        PermissionHelper.requestPermissions(activity, new String[]{permissions.get(index)}, index);
    }

    /**
     * Drops the listener along with the lists, so it cannot be called twice; finished is left as
     * it is.
     */
    private void reset() {
        currentIndex = 0;
        grantResults = null;
        callback = null;
        permissions = new ArrayList<>();
        messages = new ArrayList<>();
        flagSets = new ArrayList<>();
        pending = new ArrayList<>();
    }

    /**
     * canRetry is false when the system would no longer show its prompt, so the message also
     * points to the settings screen, naming the permission group when its label can be found. If
     * the lookup fails, that hint is left out but the dialog still shows.
     */
    private void showDeniedDialog(int index, boolean canRetry) {
        String message = messages.get(index) + "\n\n";
        boolean required = flagSets.get(index).contains(Flag.REQUIRED);
        message += activity.getResources().getString(required ? R.string.permission_app_will_be_closed : R.string.permission_function_unavailable);

        if (!canRetry) {
            message += "\n\n" + activity.getResources().getString(R.string.permission_never_ask_checked);
            PackageManager pm = activity.getPackageManager();
            String label = null;

            try {
                PermissionInfo info = pm.getPermissionInfo(permissions.get(index), 0);
                PermissionGroupInfo groupInfo = pm.getPermissionGroupInfo(info.group, 0);
                label = String.valueOf(groupInfo.loadLabel(pm));

            } catch (PackageManager.NameNotFoundException e) {
                Logger.log("Permission label not found.");
                e.printStackTrace();
            }

            if (label != null) {
                message += "\n\n" + activity.getResources().getString(R.string.permission_needed_label) + "\n"
                        + activity.getResources().getString(R.string.permissions_label) + " -> " + label;
            }
        }

        MessageDialog dialog = new MessageDialog(activity, R.style.FullscreenDialogTheme);
        dialog.setMessage(message);
        dialog.setMessageTextSize(18);

        // For a required entry the positive button closes the app; otherwise it moves on and
        // leaves this entry denied.
        if (required) {
            dialog.setPositiveText(R.string.permission_close_app);
            dialog.setPositiveListener(v -> onCloseAppClicked(v));

        } else {
            dialog.setPositiveText(R.string.permission_confirm);
            dialog.setPositiveListener(v -> requestNext());
        }

        dialog.layoutButtons();
        View.OnClickListener clickListener = null;

        if (canRetry) {
            dialog.setNegativeText(R.string.permission_request_again);
            clickListener = v -> onRetryClicked(index, v);

        } else {
            dialog.setNegativeText(R.string.permission_open_settings);
            clickListener = v -> onOpenSettingsClicked(index, v);
        }

        dialog.setNegativeListener(clickListener);
        // Not cancelable, so a button press is the only way the queue continues.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showRationaleOrRequest(String permission, int index, String message, boolean forceExplain) {
        // currentIndex equals index at this call. An explanation is shown when it is forced or the
        // system advises one; its button then issues the real request, otherwise the request goes
        // out directly.
        if (pending.get(currentIndex) && (forceExplain || PermissionHelper.shouldShowRequestPermissionRationale(activity, permission))) {
            flagSets.get(index).add(Flag.RATIONALE_SHOWN);
            MessageDialog dialog = new MessageDialog(activity, R.style.FullscreenDialogTheme);
            message += "\n\n";

            if (flagSets.get(index).contains(Flag.REQUIRED)) {
                message += activity.getResources().getString(R.string.permission_app_will_be_closed);

            } else {
                message += activity.getResources().getString(R.string.permission_function_unavailable);
            }

            dialog.setMessage(message);
            dialog.setMessageTextSize(18);
            dialog.setPositiveListener(v -> onRequestClicked(permission, index, v));
            dialog.setCancelable(false);
            dialog.show();
            return;
        }

        PermissionHelper.requestPermissions(activity, new String[]{permission}, index);
    }

    private void requestNext() {
        // Skip permissions that are already granted
        while (currentIndex < permissions.size() && grantResults[currentIndex] == PackageManager.PERMISSION_GRANTED) {
            grantResults[currentIndex] = PackageManager.PERMISSION_GRANTED;
            currentIndex++;
        }

        // An empty queue or one fully walked ends the run; the listener gets the results and then
        // everything is reset, while without a listener the lists are kept.
        if (permissions.size() == 0 || currentIndex >= permissions.size()) {
            finished = true;

            if (callback != null) {
                callback.onResults(grantResults);
                reset();
            }

            return;
        }

        final String permission = permissions.get(currentIndex);
        final int index = currentIndex;
        boolean forceExplain = flagSets.get(currentIndex).contains(Flag.FORCE_EXPLAIN);
        showRationaleOrRequest(permission, index, messages.get(index), forceExplain);
        // The index advances only after the request is issued, so while it is outstanding
        // currentIndex is one past the entry.
        currentIndex++;
    }

    public void addRequired(String permission, @StringRes int messageId) {
        addPermission(permission, messageId, true);
    }

    public void addWithFlags(String permission, @StringRes int messageId, EnumSet<Flag> flags) {
        String message = activity.getResources().getString(messageId);
        addEntry(permission, message, flags);
    }

    public void addPermission(String permission, @StringRes int messageId, boolean required) {
        EnumSet<Flag> flags = required ? EnumSet.of(Flag.REQUIRED) : EnumSet.noneOf(Flag.class);
        addWithFlags(permission, messageId, flags);
    }

    /**
     * There is no duplicate check: adding the same permission twice requests it twice.
     */
    public void addEntry(String permission, String message, EnumSet<Flag> flags) {
        permissions.add(permission);
        messages.add(message);
        flagSets.add(flags);
        pending.add(true);
    }

    /**
     * Ends the run without calling the listener.
     */
    public void abort() {
        finished = true;
        reset();
    }

    public boolean isFinished() {
        return finished;
    }

    public void onRequestPermissionsResult(int index, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each request carries one permission, so only element 0 is read. An interrupted request
        // delivers empty arrays and counts as a denial.
        this.grantResults[index] = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
        // After a denial, a true rationale means the system would prompt again. Example: a
        // USER_ACTION entry denied with no rationale now and none shown before gives false and
        // false, so the dialog offers the settings screen; if an explanation was already shown,
        // the queue just moves on.
        boolean rationaleNow = PermissionHelper.shouldShowRequestPermissionRationale(activity, this.permissions.get(index));
        boolean shownAlready = flagSets.get(index).contains(Flag.RATIONALE_SHOWN);

        pending.set(index, false);
        if (this.grantResults[index] == PackageManager.PERMISSION_DENIED) {
            if (flagSets.get(index).contains(Flag.REQUIRED) || (flagSets.get(index).contains(Flag.USER_ACTION) && !rationaleNow && !shownAlready)) {
                showDeniedDialog(index, rationaleNow);
                return;
            }
        }
        requestNext();
    }

    /**
     * Needs a run in progress with at least one entry requested. Still denied shows the dialog
     * again with the settings option; granted records the result and continues the queue.
     */
    public void recheckAfterSettings() {
        String permission = permissions.get(currentIndex - 1);

        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            showDeniedDialog(currentIndex - 1, false);

        } else {
            grantResults[currentIndex - 1] = PackageManager.PERMISSION_GRANTED;
            requestNext();
        }
    }

    /**
     * Already granted entries are skipped without a prompt. Example: with three entries and the
     * first granted, requestNext starts at index 1. With no entries the listener gets an empty
     * array at once.
     */
    public void start(PermissionResultListener listener) {
        finished = false;
        callback = listener;
        grantResults = new int[permissions.size()];
        for (int i = 0; i < grantResults.length; ++i) {
            grantResults[i] = ContextCompat.checkSelfPermission(activity, permissions.get(i));
        }

        currentIndex = 0;
        requestNext();
    }
}
