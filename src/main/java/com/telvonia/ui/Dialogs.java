package com.telvonia.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.telvonia.util.AsyncHandler;

/**
 * Small alert dialogs that report the user's answer through a listener or handler.
 */
public class Dialogs {

	/**
	 * Runs onOk when the user presses OK; Cancel only closes the dialog.
	 */
	public static AlertDialog confirm(Context ctx, String title, String message, DialogInterface.OnClickListener onOk) {
		return new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onOk)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public static AlertDialog confirm(Context ctx, int title, int message, DialogInterface.OnClickListener onOk) {
		return confirm(ctx, ctx.getString(title), ctx.getString(message), onOk);
	}

	public static AlertDialog message(Context ctx, String title, String message) {
		return new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	public static AlertDialog input(Context ctx, String title, String message, AsyncHandler<String> handler) {
		return input(ctx, title, message, null, handler);
	}

	/**
	 * OK hands the text to the handler's onSuccess; Cancel calls nothing.
	 */
	public static AlertDialog input(Context ctx, String title, String message, String defaultValue, final AsyncHandler<String> handler) {
		final EditText input = new EditText(ctx);
		if (defaultValue != null) {
			input.setText(defaultValue);
		}
		return new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setMessage(message)
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.onSuccess(input.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Lists the cursor's rows by labelColumn; the handler gets the cursor moved to the row picked.
	 */
	public static AlertDialog choose(Context ctx, final Cursor cursor, String labelColumn, String title, final AsyncHandler<Cursor> handler) {
		return new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setCursor(cursor, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cursor.moveToPosition(which);
						handler.onSuccess(cursor);
					}
				}, labelColumn)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
