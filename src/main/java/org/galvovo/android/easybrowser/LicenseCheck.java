/*
 * Shows the dialog for unlicensed use: the caller's HTML message followed by a fixed list of paid
 * features. A Buy button opens the store page for the unlocker package, Cancel only dismisses, and
 * an OK button appears only when a listener is given.
 */
package org.galvovo.android.easybrowser;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.Html;

import org.galvovo.android.easybrowser.ui.HtmlTagHandler;

public class LicenseCheck {
	
	/**
	 * HTML appended to every message; ul and li are not tags that Html.fromHtml handles itself.
	 */
	private static final String features = 
			"<ul>" +
			"<font color=yellow>Paid Features Include</font>" + 
			"<li>WiFi Only Downloads" +
			"<li>Auto Pause Downloads when leaving WiFi" +
			"<li>Auto Resume Downloads when entering WiFi" +
			"<li>Manual Pause and Resume Downloads" +
			"<li>Native Zip Manager" +
			"<li>Multi-Select Search Results" +
			"<li>No Ads" +
			"<br><br>Click <font color=yellow>Buy</font> to unlock all features now.";
	/**
	 * Html.fromHtml hands tags it does not handle itself, such as the list tags above, to this
	 * handler. One shared instance serves every dialog.
	 */
	private static final HtmlTagHandler handler = new HtmlTagHandler();
	
	public static void message(final Activity context, String message) {
		message(context, message, null);
	}
	
	public static void message(final Activity context, String message, DialogInterface.OnClickListener onOk) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(context.getString(R.string.unlicenced_title));
		// The caller's message comes first, so it may contain its own HTML markup before the
		// feature list.
		alert.setMessage(Html.fromHtml(message + features, null, handler));
		alert.setCancelable(true);
		if (onOk != null) {
			alert.setPositiveButton(android.R.string.ok, onOk);
		}
		alert.setNeutralButton("Buy", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				launchBuy(context);
			}
		});
		// An empty listener is needed so a Cancel button is shown; clicking it just closes the
		// dialog.
		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.show();
	}
	
	public static void launchBuy(Activity ctx) {
		// Opens the store page of the separate unlocker package through a market: URI, the same
		// link used by the preferences screen.
		Intent goToMarket = new Intent(Intent.ACTION_VIEW);
		goToMarket.setData(Uri.parse("market://details?id=org.galvovo.android.easybrowser.unlocker"));
		ctx.startActivity(goToMarket);
	}
}
