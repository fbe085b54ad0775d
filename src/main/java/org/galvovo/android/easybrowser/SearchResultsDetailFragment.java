/*
 * Shows one search result's details in a layout chosen by its type, with JSON fields bound to
 * views, clickable search links and a preview image, and offers download, share, web search, zip
 * manager and streaming from the options menu. newDetails packs the position and URLs into the
 * arguments. onCreateView reads them, gets the result JSON from the application by position,
 * inflates a layout and binds it through updateViewFor. The preview image loads lazily: loadImage
 * does its work at most once per instance, started from onCreateView when asked or when
 * setMenuVisibility(true) arrives. dataRef, position, root, previewImage and progressBar are set
 * during view creation and read by the menu and image handlers.
 */
package org.galvovo.android.easybrowser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvonia.compat.ui.TitleBarProgressManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.util.LinkedHashMap;
import java.util.Map;

import org.galvovo.android.easybrowser.net.Request;
import org.galvovo.android.easybrowser.util.IJSONViewBinder;
import org.galvovo.android.easybrowser.util.JSONViewBinder;
import org.galvovo.android.easybrowser.util.StringUtil;
import org.galvovo.android.easybrowser.util.ToastUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultsDetailFragment extends Fragment {
	
	/**
	 * Maps JSON keys of a result to the view ids that show them; one static map is shared by every
	 * instance and given whole to each JSONViewBinder. LinkedHashMap keeps the put order for
	 * anything that iterates it.
	 */
	private static Map<String,Integer> mapBinding = new LinkedHashMap<String,Integer>();
	static {
		mapBinding.put("fullres", R.id.field_resolution);
		mapBinding.put("4", R.id.field_size);
		mapBinding.put("5", R.id.field_datetime);
		mapBinding.put("6", R.id.field_subject);
		mapBinding.put("7", R.id.field_poster);
		mapBinding.put("9", R.id.field_group);
		mapBinding.put("10", R.id.field_filename);
		mapBinding.put("11", R.id.field_filetype);
		mapBinding.put("12", R.id.field_vcodec);
		mapBinding.put("14", R.id.field_runtime);
		mapBinding.put("16", R.id.field_abr);
		mapBinding.put("17", R.id.field_fps);
		mapBinding.put("18", R.id.field_acodec);
		mapBinding.put("expires",R.id.field_expires);
		mapBinding.put("type", R.id.field_type);
		// The "filename" entry only picks the target view; bindValue fills field_filename_full
		// from keys "10" and "11" instead of this key's value.
		mapBinding.put("filename", R.id.field_filename_full);
		mapBinding.put("alangs", R.id.field_languages);
	}
	
	public SearchResultsDetailFragment() {
		
	}

	/**
	 * Settings travel in the arguments Bundle rather than fields, so Android can restore them when
	 * it recreates the fragment.
	 */
	public static SearchResultsDetailFragment newDetails(int pos, String baseUrl, String baseThumbUrl, boolean showImageNow) {
		SearchResultsDetailFragment f = new SearchResultsDetailFragment();
		f.setArguments(createBundleArgs(pos, baseUrl, baseThumbUrl, showImageNow));
		return f;
	}

	/**
	 * The keys written here must match the ones onCreateView reads; showImageNow asks for the
	 * preview to load as soon as the view is built.
	 */
	public static Bundle createBundleArgs(int pos, String baseUrl, String baseThumbUrl, boolean showImageNow) {
		Bundle b = new Bundle();
		b.putInt("detail_position", pos);
		b.putString("baseURL", baseUrl);
		b.putString("thumbURL", baseThumbUrl);
		b.putBoolean("show_image", showImageNow);
		return b;
	}


	/**
	 * Base URL used to build preview and video thumbnail addresses.
	 */
	private String baseThumbUrl = null;
	
	/**
	 * Index into the application's search details; updateViewFor also compares it with the
	 * requested index to pick the failure message.
	 */
	private int position = 0;
	private JSONObject dataRef = null;
	private View root; 
	private ImageView previewImage;
	/**
	 * Set on the first loadImage call and never cleared, so later calls do nothing.
	 */
	private boolean imageLoaded = false;
	
	/**
	 * Null when the inflated layout has no progress bar; showProgress then falls back to the
	 * activity's title bar progress.
	 */
	private ProgressBar progressBar = null;
	
	/**
	 * dataRef is overwritten before the null check, so a missing result leaves it null, which
	 * hides the watch item and makes loadImage skip. With position 3, a missing pos 2 shows the
	 * "previous" message, a missing pos 4 the "next" one, and a missing pos 3 shows nothing.
	 */
	protected void updateViewFor(int pos) {
		dataRef = ((EasyBrowserApp)getActivity().getApplication()).getSearchDetailsFor(pos);
		if (dataRef != null) {
			position = pos;
			bindData(dataRef);
		} else {
			if (pos < position) {
				ToastUtil.longMmessage(getActivity(), R.string.msg_unable_to_get_details_previous);
			}
			if (pos > position) {
				ToastUtil.longMmessage(getActivity(), R.string.msg_unable_to_get_details_next);
			}
		}
	}
		
	private void bindData(JSONObject data) {
		JSONViewBinder jvb = new JSONViewBinder(mapBinding);
		jvb.setViewBinder(new IJSONViewBinder() {
			// Returning false reports the field as unhandled to JSONViewBinder; true means this
			// code has set the view.
			public boolean bindValue(int position, View parent, View item, JSONObject jo, String fromField, int toField, String fieldValue) {
				boolean handled = false;
				if (jo != null && item != null) {
					if (toField == R.id.field_filename_full) {		
						// optString gives "" for an absent key, so "movie" and ".mkv" give
						// "movie.mkv" and a missing "11" gives just "movie".
						String filename = jo.optString("10") + jo.optString("11");
						((TextView)item).setText(filename);
						handled = true;
					} else if ("alangs".equals(fromField)) {
						JSONArray arr = jo.optJSONArray(fromField);
						// Entries are joined with a trailing space, so ["en","de"] shows "en de ";
						// an empty or absent array leaves the view as it was but still counts as
						// handled.
						if (arr != null && arr.length() > 0) {
							StringBuilder sb = new StringBuilder();
							for (int i = 0; i < arr.length(); i++) {
								sb.append(arr.optString(i)).append(" ");
							}
							((TextView)item).setText(sb);
						}
				    	handled = true;
					} else if ("6".equals(fromField)) { // Subject
						((TextView)item).setText(StringUtil.unescape(fieldValue));
						handled = true;
					} else if ("expires".equals(fromField)) { // rendered as HTML
						((TextView)item).setText(Html.fromHtml(fieldValue));
						handled = true;
					} else if (toField == R.id.field_group) {
				        // The group name becomes one link per space-separated word, each searching
				        // under the "ns" extra.
				        linkSearchByWord((TextView)item, "ns", fieldValue);
						handled = true;
					} else if (toField == R.id.field_poster) {
						// The poster becomes one underlined link that searches under the "from"
						// extra.
						linkSearch((TextView)item,"from",fieldValue);
						handled = true;
					}
				}
				return handled;
			}
		});

		jvb.bindView(root, data);
		// Clears the old picture so a rebind shows no stale preview; only the first loadImage call
		// can set a new one.
		previewImage.setImageBitmap(null);
	}
	

	/**
	 * fieldValue goes into the HTML unescaped, so entities are decoded for display, and the click
	 * also searches the decoded text, e.g. "a &amp; b" searches "a & b".
	 */
	protected void linkSearch(TextView item, final String field, final String fieldValue) {
		item.setText(Html.fromHtml("<u>" + fieldValue + "</u>"));
		item.setBackgroundResource(android.R.drawable.list_selector_background);
		
		item.setClickable(true);
		item.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				startSearchFor(field, Html.fromHtml(fieldValue).toString());
			}
		});
	}

	/**
	 * The field name becomes the extra key, so linkSearch(..., "from", "x") sends extra "from" =
	 * "x" with the custom SEARCH action.
	 */
	protected void startSearchFor(String field, String value) {
		Intent i = new Intent(getActivity(), SearchActivity.class);
		i.setAction("org.galvovo.android.easybrowser.SEARCH");
		i.putExtra( field, value);
		startActivity(i);
	}

	protected void linkSearchByWord(TextView tv, final String field, String value) {
		if (value != null) {
			// Splitting on single spaces turns doubled spaces into empty words, which become empty
			// links.
			String[] parts = value.split(" ");
			// Each pass prepends a space before the next word, so "alt bin" becomes " alt bin"
			// with a leading space.
			CharSequence src = Spannable.Factory.getInstance().newSpannable("");
			
		        for (final String word : parts) {
		        	Spannable span = (Spannable) Html.fromHtml("<u>" + word + "</u>");
		        	span.setSpan(new ClickableSpan() {
		        		public void onClick(View v) {
		        			startSearchFor(field, word);
		        		}
		        	}, 0,  span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	
		        	src = TextUtils.concat(src,  " ", span);
		        }

			tv.setText(src);
			// ClickableSpan only reacts to taps once a LinkMovementMethod is installed on the
			// TextView.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * The host activity must implement DownloadDelegate.HandleDownload; otherwise the cast throws,
	 * and onOptionsItemSelected logs it. prompt is true for the "download to" item.
	 */
	private void downloadTo(int position, boolean prompt) {
		((DownloadDelegate.HandleDownload)this.getActivity()).downloadTo(dataRef, prompt);
	}

	
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflator) {
        super.onCreateOptionsMenu(menu, inflator);
        
        // Watching is offered only for VIDEO results; a null dataRef hides the item.
        if (dataRef != null && "VIDEO".equals(dataRef.optString("type"))) {
        	menu.findItem(R.id.menu_watch_now).setVisible(true);
        } else {
        	menu.findItem(R.id.menu_watch_now).setVisible(false);
        }
        
    }
    private void share(JSONObject jo) {
            // The link is built from keys "0", "10" and "11" of the given result, and key "10"
            // also serves as the share subject.
            String url = ((EasyBrowserApp) getActivity().getApplication()).getEasynewsClient().getMediaDownloadUrl(jo.optString("0"), jo.optString("10"), jo.optString("11"));
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, jo.optString("10"));
    	
            // With the preference on, the URL first passes through encodeAuthInUrl and is then
            // round-tripped through Uri.parse before being shared.
            boolean embed = EasyBrowserApp.get().getPreferences().getBoolean("prefs_share_username_password_in_url", false);
            if (embed) {
                share.putExtra(Intent.EXTRA_TEXT, Uri.parse(EasyBrowserApp.get().encodeAuthInUrl(url)).toString());
            } else {
                share.putExtra(Intent.EXTRA_TEXT, url);
            }

            startActivity(Intent.createChooser(share, "Share Download Link"));
    }
    
	public boolean onOptionsItemSelected(MenuItem item) {
		System.out.println("Handling Option Menu");
		boolean result = false;
		// Each result flag is set only after its action returns, so an action that throws is
		// logged and the item then falls through to super.onOptionsItemSelected.
		try {
			switch(item.getItemId()) {
			case R.id.menu_download:
				downloadTo(position, false);
				result = true;
				break;
			case R.id.menu_download_to:
				downloadTo(position, true);
				result = true;
				break;
			case R.id.menu_share:
				share(dataRef);
				result = true;
				break;
				
			case R.id.menu_imdb:
    			EasyBrowserApp.get().webSearch(dataRef);
   				result = true;
   				break;
   				
			case R.id.menu_add_to_zipmanager:
				addToZipManager();
				result = true;
				break;
			case R.id.menu_watch_now:
				streamIt();
				result = true;
				break;
				
			default:
				break;
			}
		} catch (Exception e) {
			Log.e("EasyBrowser", "Error?", e);
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	};

	private void streamIt() {
		// Streaming needs the unlocked state; otherwise only a message is shown.
		if (!EasyBrowserApp.get().isUnlocked()) {
			LicenseCheck.message(getActivity(), "Streaming is only available in the paid version");
		} else {
			EasyBrowserApp.get().playVideo(getActivity(), dataRef);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		
		Bundle args = getArguments();
		// Without arguments the fragment pops itself and returns a null view.
		if (args == null) {
			this.getFragmentManager().popBackStack();
		} else {
			position = args.getInt("detail_position", 0);			
			baseThumbUrl = args.getString("thumbURL");
			boolean showImage = args.getBoolean("show_image", false);
			// Fetched here only to choose the layout; updateViewFor fetches the same position
			// again and stores it in dataRef.
			JSONObject data = ((EasyBrowserApp)getActivity().getApplication()).getSearchDetailsFor(position);
			
			if (data == null) {
				Log.w("EasyBrowser", "missing data for position: " + position);
				ToastUtil.longMmessage(getActivity(), R.string.msg_missing_data);
				this.getFragmentManager().popBackStack();
			} else {
				if ("IMAGE".equals(data.optString("type"))) {
					view = inflater.inflate(R.layout.details_images, container, false);	
				} else if ("AUDIO".equals(data.optString("type"))) {
					view = inflater.inflate(R.layout.details_music, container, false);
				} else if ("VIDEO".equals(data.optString("type"))) {
					view = inflater.inflate(R.layout.details_videos, container, false);
				} else {
					view = inflater.inflate(R.layout.details_generic, container, false); 	
				}
		
				// Whatever the layout, the binder's root is the view with id details_generic.
				root = view.findViewById(R.id.details_generic);
				previewImage = (ImageView) view.findViewById(R.id.preview_image);
				progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
				updateViewFor(position);
				
				// The image loads now if the caller asked or the prefetch preference is on;
				// otherwise it waits for setMenuVisibility(true).
				if (showImage || EasyBrowserApp.get().getPreferences().getBoolean("prefs_prefetch_next_image_details", false)) {
					onVisibleToUser();
				}
			}
		}
		return view;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the options menu callbacks above are never invoked for this fragment.
		setHasOptionsMenu(true);
	}

	public void addToZipManager() {		
		EasyBrowserApp.get().addToZipManager(getActivity(), position);
	}

	
	public void loadImage() {
		if (dataRef != null && !imageLoaded) {
			imageLoaded = true;
			
				final JSONObject data = dataRef;
				final String type = data.optString("type");
				if ("VIDEO".equals(type) || "IMAGE".equals(type)) {
					// fetch thumbnail and display image
					final String previewUrl = EasyBrowserApp.get().getEasynewsClient().getPreviewImage(data.optString("type"), this.baseThumbUrl, data.optString("0"));
					
					previewImage.setVisibility(View.VISIBLE);
					// Without high-res mode a small preview loads first, and one long press
					// upgrades it, after which long press is turned off.
					if (!EasyBrowserApp.get().hiresImagesEnabled()) {
						Request.image(getActivity(), previewUrl, previewImage);
						previewImage.setLongClickable(true);
						previewImage.setOnLongClickListener(new View.OnLongClickListener() {
							
							public boolean onLongClick(View v) {
								loadHiResImage(data, type, previewUrl);
								previewImage.setLongClickable(false);
								return true;
							}
						});
					} else {
						loadHiResImage(data, type, previewUrl);
					}
				} else {
					previewImage.setVisibility(View.GONE);
				}
		}
		
	}
	
	/**
	 * For IMAGE the full file URL comes from AppInstance.searchData's "data" array at position,
	 * not from the data parameter, and any failure is only logged. Other types load a video
	 * thumbnail instead. A non-null URL makes the image open ImageViewActivity when unlocked.
	 */
	private void loadHiResImage(JSONObject data, String type, String previewUrl) {
		String url = null;
		if ("IMAGE".equals(type)) {
			try{
				JSONObject jo = AppInstance.searchData.optJSONArray("data").optJSONObject(position);
				url = EasyBrowserApp.get().getEasynewsClient().getMediaDownloadUrl( jo.optString("0"), jo.optString("10"), jo.optString("11"));
				showProgress(true); 
				Request.image(getActivity(), url, previewImage, uilCallback, uilProgressListener);
			} catch (Throwable t) {
				Log.i("EasyBrowser", "Image Failed",t);
			}
		} else {
			url = EasyBrowserApp.get().getEasynewsClient().getVideoThumbnail(this.baseThumbUrl, data.optString("0"));
			Request.image(getActivity(), url, previewImage, uilCallback, uilProgressListener);
		}
		if (url != null) {
			final String final_url = url;
			previewImage.setClickable(true);
			previewImage.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if (!EasyBrowserApp.get().isUnlocked()) {
						LicenseCheck.message(getActivity(), "The paid version supports a built-in image viewer with pinch and zoom support.");
					} else {
						// view in activity
						Intent i = new Intent(getActivity(), ImageViewActivity.class);
						i.putExtra("url", final_url);
						startActivity(i);
					}
				}
			});
		}
		
	}
	
	/**
	 * Every way a load ends hides the progress indicator; a failure also logs the cause and shows
	 * a message.
	 */
	ImageLoadingListener uilCallback = new ImageLoadingListener() {
		
		public void onLoadingStarted(String imageUri, View view) {
		}
		
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			Log.e("EasyBrowser", "Image Failed", failReason.getCause());
			ToastUtil.longMmessage(getActivity(), R.string.err_unable_to_load_image);
			showProgress(false);
		}
		
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			showProgress(false);
		}
		
		public void onLoadingCancelled(String imageUri, View view) {
			showProgress(false);
		}
	};
	
	/**
	 * The first update switches the bar from indeterminate to determinate and fixes max to that
	 * update's total; e.g. total 200000 and current 50000 fill a quarter.
	 */
	ImageLoadingProgressListener uilProgressListener = new ImageLoadingProgressListener() {
		
		@Override
		public void onProgressUpdate(String imageUri, View view, int current, int total) {
			if (progressBar != null) {
				if (progressBar.isIndeterminate()) {
					progressBar.setIndeterminate(false);
					progressBar.setMax(total);
				} 
				progressBar.setProgress(current);
			}
		}
	};

	/**
	 * Starting progress resets the bar to indeterminate, so the next load's first update sets its
	 * max again. Without a bar the activity must implement HasTitleBarProgressManager; any error
	 * is printed and ignored.
	 */
	public void showProgress(boolean progress) {
		 try {
		if (progressBar != null) {
			if (progress) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setIndeterminate(true);
			} else {
				progressBar.setVisibility(View.GONE);
			}
		} else {
			if (progress) {
				((TitleBarProgressManager.HasTitleBarProgressManager)getActivity()).getProgress().show();
			} else {
				((TitleBarProgressManager.HasTitleBarProgressManager)getActivity()).getProgress().hide();
			}
		}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void setMenuVisibility(boolean isVisible) {
		super.setMenuVisibility(isVisible);
		if (isVisible) {
			onVisibleToUser();
		}
	}
	
	public void onVisibleToUser() {
		loadImage();
	}
	
}
