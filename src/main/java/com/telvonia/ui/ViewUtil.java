/*
 * Static helpers for soft-keyboard control, a tappable clear icon on an EditText, on-screen
 * visibility checks and screen size. The screen size is cached in one shared Point, filled from
 * the default display the first time a context is supplied. The clear-icon helper wires a touch
 * listener and a text watcher that both recompute the icon from the same mode and side rules.
 */
package com.telvonia.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class ViewUtil {

	/**
	 * Zero until first filled; getScreenSize returns this same object, so a caller that changes it
	 * changes the cache.
	 */
	static Point screenSize = new Point();

	/**
	 * The keyboard stays hidden when the window gains focus.
	 */
	public static void disableAutoKeyboard(Activity act) {
		act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Empty text with null mode and side means editing mode on the right, so the field starts
	 * without the icon.
	 */
	public static void addClearButtonToEditText(Context context, EditText et) {
		addClearButtonToEditText(context, et, "", null, null);
		
	}
	
	public static void addClearButtonToEditText(Context context, final EditText et, String defValue, String xviewMode, String xviewSide) {
		// A null mode or side takes the one-argument overload's defaults: editing, on the right.
		final String viewMode = xviewMode == null ? "editing" : xviewMode;
		final String viewSide = xviewSide == null ? "right" : xviewSide;
		String value = defValue;
		// The field starts with defValue, so in "editing" mode an empty field starts without the icon.
		et.setText(value);
		

		// Bounds must be set because setCompoundDrawables draws each drawable only within its own
		// bounds.
		final Drawable clearIcon = context.getResources().getDrawable(android.R.drawable.presence_offline);
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

		// Modes: never shows no icon, always shows it, editing shows it only for non-empty text,
		// unlessEditing only for empty text; any other mode shows none. Example: editing with
		// defValue "abc" shows the icon.
		Drawable endIcon = null;
		if (viewMode.equals("never")) {
			endIcon = null;
		} else if (viewMode.equals("always")) {
			endIcon = clearIcon;
		} else if (viewMode.equals("editing")) {
			if (value.equals("")) {
				endIcon = null;
			} else {
				endIcon = clearIcon;
			}
		} else if (viewMode.equals("unlessEditing")) {
			if (value.equals("")) {
				endIcon = clearIcon;
			} else {
				endIcon = null;
			}
		}
		Drawable startIcon = null;

		// Left moves the icon to the start slot, right keeps the end slot, and any other side
		// clears both.
		if (viewSide.equals("left")) 
			startIcon = endIcon;
		if (!viewSide.equals("right")) 
			endIcon = null;
		et.setCompoundDrawables(startIcon, null, endIcon, null);

		et.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A tap counts only on ACTION_UP, with an icon in that side's slot and x within
				// padding plus icon width of that edge. Example: width 400, right padding 10, icon
				// 30 means x above 360.
				if (et.getCompoundDrawables()[viewSide.equals("left") ? 0 : 2] != null
						&& event.getAction() == MotionEvent.ACTION_UP 
						&& ((viewSide.equals("left") && event.getX() < et.getPaddingLeft() + clearIcon.getIntrinsicWidth())
								|| (viewSide.equals("right") && event.getX() > et.getWidth()
										- et.getPaddingRight() - clearIcon.getIntrinsicWidth()))) {

					// The text becomes empty, so editing hides the icon and unlessEditing shows
					// it.
					Drawable endIcon = null;
					if (viewMode.equals("never")) {
						endIcon = null;
					} else if (viewMode.equals("always")) {
						endIcon = clearIcon;
					} else if (viewMode.equals("editing")) {
						endIcon = null;
					} else if (viewMode.equals("unlessEditing")) {
						endIcon = clearIcon;
					}


					// This also fires onTextChanged below, which applies the same icons before the
					// explicit update that follows.
					et.setText("");
					Drawable startIcon = null;
					if (viewSide.equals("left")) 
						startIcon = endIcon;
					if (!viewSide.equals("right")) 
						endIcon = null;
					et.setCompoundDrawables(startIcon, null, endIcon, null);
				}
				// Returning false lets the EditText still take focus and place the cursor.
				return false;
			}
		});

		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every change, including programmatic setText, and reads the current text
				// rather than s.
				Drawable endIcon = null;
				if (viewMode.equals("never")) {
					endIcon = null;
				} else if (viewMode.equals("always")) {
					endIcon = clearIcon;
				} else if (viewMode.equals("editing")) {
					if (et.getText().toString().equals("")) {
						endIcon = null;
					} else {
						endIcon = clearIcon;
					}
				} else if (viewMode.equals("unlessEditing")) {
					if (et.getText().toString().equals("")) {
						endIcon = clearIcon;
					} else {
						endIcon = null;
					}
				}
				Drawable startIcon = null;
				if (viewSide.equals("left")) 
					startIcon = endIcon;
				if (!viewSide.equals("right")) 
					endIcon = null;
				et.setCompoundDrawables(startIcon, null, endIcon, null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
	}

	/**
	 * Without a focused view there is no window token, so nothing happens.
	 */
	public static void hideKeyboard(Activity context) {
		if (context != null && context.getCurrentFocus() != null) {
			InputMethodManager inputManager = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(context.getCurrentFocus()
					.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * True when any part of viewToCheck is visible, as reported by getLocalVisibleRect.
	 */
	public static boolean isVisibleOnScreen(View parentView, View viewToCheck) {
		Rect scrollBounds = new Rect();
		parentView.getHitRect(scrollBounds);
		return viewToCheck.getLocalVisibleRect(scrollBounds);
	}

	public static boolean isVisibleOnScreen(Context ctx, View v) {
		int[] location = new int[]{-1,-1};
		v.getLocationOnScreen(location);
		// A view whose right or bottom edge is above or left of zero is off screen. Example: x
		// -100 with width 80 gives -20, so false.
		if (location[0] + v.getWidth() < 0) {
			return false;
		}
		if (location[1] + v.getHeight() < 0) {
			return false;
		}

		// Without a cached size and no context, the view is treated as not visible.
		if (screenSize.x <= 0 || screenSize.y <= 0) {
			if (ctx != null) {
				WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				try {
					display.getSize(screenSize);
				} catch (NoSuchMethodError t) {
					screenSize.x = display.getWidth();
					screenSize.y = display.getHeight();
				}
			} else {
				return false;
			}
		}

		// Only the left and top edges are compared; an edge exactly at the screen size still
		// passes.
		if (location[0] > screenSize.x) {
			return false;
		}

		if (location[1] > screenSize.y) {
			return false;
		}

		return true;
	}

	@SuppressLint("NewApi")
	public static Point getScreenSize(Context ctx) {
		// With no context the cache is returned as is, possibly (0, 0).
		if (ctx == null) {
			return screenSize;
		}
		if (screenSize.x <= 0 || screenSize.y <= 0) {
			WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			try {
				display.getSize(screenSize);
			} catch (NoSuchMethodError t) {
				screenSize.x = display.getWidth();
				screenSize.y = display.getHeight();
			}
		}
		return screenSize;
	}
}
