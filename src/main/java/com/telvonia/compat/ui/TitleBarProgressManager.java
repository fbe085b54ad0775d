package com.telvonia.compat.ui;

import android.app.Activity;
import android.view.Window;

/*
 * Class to show and hide a progress indicator in the title bar of an Activity.
 * 
 * Note: onBeforeSetContentView() must be called before setContentView(R.layout.***),
 * and show()/hide() toggle the indicator afterwards.
 */
public class TitleBarProgressManager
{
	/**
	 * Implemented by hosts that expose a manager, so callers can reach it without knowing the
	 * host's type.
	 */
	public static interface HasTitleBarProgressManager
	{
		TitleBarProgressManager getProgress();
	}

	/**
	 * Held as Object so any host can be passed; when it is not an Activity, every call below does
	 * nothing.
	 */
	Object	act	= null;

	public TitleBarProgressManager(Object act)
	{
		this.act = act;
	}

	/**
	 * Must be called before setContentView in the Activity
	 */
	public void onBeforeSetContentView()
	{
		// The window feature has to be requested before content is set, which is why this must run
		// first.
		if (act instanceof Activity)
			((Activity) act).requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	/**
	 * Show the spinner in the titlebar
	 */
	public void show()
	{
		if (act instanceof Activity)
			((Activity) act).setProgressBarIndeterminateVisibility(true);

	}

	/**
	 * Hide the spinner in the titlebar
	 */
	public void hide()
	{
		if (act instanceof Activity)
			((Activity) act).setProgressBarIndeterminateVisibility(false);
	}

}
