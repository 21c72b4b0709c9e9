/*
 * Shows a one-time terms dialog and reports the user's choice to a ChinaTermsListener.
 * showIfRequired goes through acceptOrShow, which calls onAccept at once if the
 * "china-policy-accepted" preference is set and otherwise shows the terms dialog. Two substrings
 * of the terms text become PolicyLinkSpans, and tapping either one opens the policy dialog on top.
 * Accepting stores the preference, so later calls skip the dialog. Declining stores nothing, so
 * the dialog appears again on the next call.
 */
package com.cyvetec.greentest.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import util.Prefs;

import com.cyvetec.greentest.R;

public class ChinaTermsDialog {

	public interface ChinaTermsListener {
		void onAccept();

		void onDecline();
	}

	private final Activity activity;

	private SpannableString termsText;

	ChinaTermsDialog(Activity activity) {

		this.activity = activity;
		// Each span covers the link text plus one character on each side. For example, a
		// 5-character link found at index 10 gets the span 9 to 16. Each link string must occur in
		// the terms text, away from its very start and end, or the bounds fall outside the text.
		termsText = new SpannableString(activity.getResources().getString(R.string.china_terms_dialog_text));

		{
			String policyLink = activity.getResources().getString(R.string.china_policy_link_1);
			int i = termsText.toString().indexOf(policyLink);
			int j = i + policyLink.length();
			termsText.setSpan(new PolicyLinkSpan(), i - 1, j + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		{
			String policyLink = activity.getResources().getString(R.string.china_policy_link_2);
			int i = termsText.toString().indexOf(policyLink);
			int j = i + policyLink.length();
			termsText.setSpan(new PolicyLinkSpan(), i - 1, j + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Tapping opens the policy dialog. When drawn, the text's current colour becomes the
	 * background and the text turns black, so the link shows as a highlighted block.
	 */
	class PolicyLinkSpan extends ClickableSpan {

		@Override
		public void onClick(@NonNull View view) {
			showPolicyDialog();
		}

		@Override
		public void updateDrawState(@NonNull TextPaint ds) {
			ds.bgColor = ds.getColor();
			ds.setColor(activity.getResources().getColor(android.R.color.black));
		}
	}

	private void acceptOrShow(ChinaTermsListener listener) {
		if (Prefs.getBoolean("china-policy-accepted", false))
			listener.onAccept();
		else
			showTermsDialog(listener);
	}

	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * The flag is stored before the listener runs, so a later showIfRequired goes straight to
	 * onAccept.
	 */
	private static void onAcceptClicked(ChinaTermsListener listener, DialogInterface dialog,
			int which) {
		Prefs.putBoolean("china-policy-accepted", true);
		listener.onAccept();
	}

	private static void onDeclineClicked(ChinaTermsListener listener, DialogInterface dialog,
			int which) {
		listener.onDecline();
	}

	/**
	 * The dialog cannot be cancelled, so only the back button closes it, and the terms dialog
	 * stays open underneath.
	 */
	private void showPolicyDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.GTAlertAppCompat)
				.setCancelable(false)
				.setTitle(R.string.china_policy_title)
				.setNeutralButton(R.string.china_terms_dialog_back, (dialog1, which) -> dismissDialog(dialog1, which))
				.setMessage(R.string.china_policy)
				.create();

		dialog.show();
	}

	/**
	 * Cancelling is off, so the user must pick accept or decline to leave.
	 */
	private void showTermsDialog(ChinaTermsListener listener) {
		AlertDialog dialog = new AlertDialog.Builder(activity, R.style.GTAlert)
				.setCancelable(false)
				.setMessage(termsText)
				.setPositiveButton(R.string.china_terms_dialog_accept, (dialog1, which) -> onAcceptClicked(listener, dialog1, which))
				.setNegativeButton(R.string.china_terms_dialog_decline, (dialog1, which) -> onDeclineClicked(listener, dialog1, which))
				.create();

		// The message TextView is looked up only after show(), once the dialog's content view
		// exists.
		dialog.show();
		// Make the policy links in the message clickable
		TextView message = dialog.findViewById(android.R.id.message);
		message.setMovementMethod(LinkMovementMethod.getInstance());
	}

	void showIfRequired(ChinaTermsListener listener) {
		acceptOrShow(listener);
	}
}
