/*
 * Shows a login dialog whose Ok button stores the typed user name and password through the
 * application object. Then, if an event name was given, it posts that event with its bundle on the
 * shared event bus. The static factory packs the message, event name and event bundle into the
 * fragment arguments, and onCreateDialog and login both read them back, so the arguments must be
 * set before the dialog is shown. When the event name equals the test constant, the neutral button
 * tests the saved credentials; otherwise it closes the dialog and opens a sign-up page.
 */
package org.galvovo.android.easybrowser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import org.galvovo.android.easybrowser.util.HttpResponseException;
import org.galvovo.android.easybrowser.util.StringUtil;
import org.galvovo.android.easybrowser.util.ToastUtil;
import org.galvovo.android.easybrowser.util.ViewUtil;

public class LoginDialogFragment extends DialogFragment {
	/**
	 * Event name that switches the neutral button to Test; pressing Ok in that mode also posts
	 * this name on the bus through login.
	 */
	public static String EVENT_TEST_CONNECTION = "test";
	
	private EditText user;
    private EditText pass;
 
	public static LoginDialogFragment newLoginDialog(String message, String eventCallback, Bundle eventArgs) { 
        LoginDialogFragment d = new LoginDialogFragment();

        Bundle b = new Bundle();
        b.putString("message", message);
        // Stored with putSerializable but read back with getString, which works because the stored
        // value is a String.
        b.putSerializable("event", eventCallback);
        b.putBundle("eventargs", eventArgs);
        
        d.setArguments(b);
        
        return d;
    }

	/**
	 * The dialog is dismissed before the event is posted, so bus listeners run after the
	 * credentials have been updated; a null or empty event name skips the post.
	 */
	public void login(View v) {
		EasyBrowserApp.get().updateAuthentication(user.getText().toString(), pass.getText().toString());
		this.dismiss();
		String event = getArguments().getString("event");
		if(!StringUtil.isEmpty(event)) { 
			AppInstance.eventBus.postEvent(event, getArguments().getBundle("eventargs"));
		}
	}
	
	public void signup(View v) {
		// Hands the page to whichever activity handles ACTION_VIEW for an http URI.
		Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.easynews.com/partners?a_aid=YOUR_AFFILIATE_ID&a_bid=YOUR_BANNER_ID"));
		startActivity(viewIntent);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
    	LayoutInflater boxInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View view = boxInflater.inflate(R.layout.login_view_fragment, null, false);
    	user = (EditText)view.findViewById(R.id.field_username);
    	ViewUtil.addClearButtonToEditText(getActivity(), user);
    	// Only the user name is prefilled; the freshly inflated password field starts empty.
    	String u = ((EasyBrowserApp)getActivity().getApplication()).getUsername();
    	if(!StringUtil.isEmpty(u)) { 
    		user.setText(u);
    	}
    	pass = (EditText)view.findViewById(R.id.field_password);
    	ViewUtil.addClearButtonToEditText(getActivity(), pass);
    	String msg = getString(R.string.msg_configure_login);
    	Bundle b = getArguments();
    	// A missing or empty message argument keeps the default login prompt.
    	if(!StringUtil.isEmpty(b.getString("message"))) { 
    		msg = b.getString("message");
    	}
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setTitle(R.string.title_login)
        .setMessage(msg)
        .setView(view)
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
    		@Override
    		public void onClick(DialogInterface dialog, int whichButton) { 
    			login(null);
    		}
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
    		@Override
    		public void onClick(DialogInterface dialog, int whichButton) { 
    			dismiss();
    		}
        });
    	
    	if(EVENT_TEST_CONNECTION.equals(getArguments().getString("event"))) {
    		builder.setNeutralButton("Test", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					testConnection();
				}
			}); 
    	} else {
    		builder.setNeutralButton("Free Trial", new DialogInterface.OnClickListener() { 
        		@Override
        		public void onClick(DialogInterface dialog, int whichButton) { 
        			dismiss();
        			signup(null);
        		}
            });
    	}
    	return builder.create();
	}
	
	/**
	 * Tests the user name and password saved in preferences, not the text typed into the fields.
	 * Missing preferences are sent as empty strings. The reply is shown through the activity taken
	 * here, since the Test button closes the dialog before it arrives.
	 */
	protected void testConnection() {
		SharedPreferences pref = EasyBrowserApp.get().getPreferences();
		String user = pref.getString("prefs_username", "");
		String pass = pref.getString("prefs_password", "");
		final Activity activity = getActivity();
		
		EasyBrowserApp.get().login(activity, user, pass, new AsyncReply<Boolean>() {
			@Override
			public void onSuccess(Boolean reply) {
				// A false reply carries no reason, so a fixed failure text is shown instead.
				if(reply) { 
		    		ToastUtil.longMmessage(activity, R.string.msg_username_ok);
				} else {
					ToastUtil.longMmessage(activity, "Failed to login.  No message provided.");
				}
			}

			@Override
			public void onError(Throwable t) {
				String msg = "NO MESSAGE";
				// -99 marks errors that carry no HTTP status. For example, an
				// HttpResponseException with status 401 and message "Unauthorized" yields "Failed
				// to login.  (Code: 401; Message: Unauthorized)", while a plain exception with a
				// null message yields code -99 and "NO MESSAGE".
				int code = -99;
				
				if(t instanceof HttpResponseException) { 
					HttpResponseException e = (HttpResponseException)t;
					code = e.getStatusCode();
				}
				
				if(t.getMessage() != null) msg = t.getMessage();

				String fullMsg = "Failed to login.  (Code: " + code + "; Message: " + msg + ")";
				ToastUtil.longMmessage(activity, fullMsg);
			}
		});
	}
}
