/*
 * Builds a search form backed by one SearchOptions object. Its basic mode shows only the keyword
 * and type entries, and its advanced mode adds text filters, from/to range pickers and three sort
 * keys. Static tables map option keys to view ids and option codes to labels, and every transfer
 * between widgets and options goes through them. syncEditTextToSearchOptions copies widgets into
 * the options, and updateUIWithSearchOptions copies them back on the view's message queue, while
 * dialogs write choices straight into the options and refresh one display. The options are saved
 * to and restored from instance state as a formatted string, and search() sends them to the
 * application object, asking for a login first when it is not configured.
 */
package org.galvovo.android.easybrowser;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import com.telvonia.ui.AEAPreference;
import com.telvonia.util.NumberUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galvovo.android.easybrowser.account.AccountActivity;
import org.galvovo.android.easybrowser.fav.FavoritesActivity;
import org.galvovo.android.easybrowser.ui.ASEntryField;
import org.galvovo.android.easybrowser.ui.ActionItem;
import org.galvovo.android.easybrowser.util.EventBus;
import org.galvovo.android.easybrowser.util.HasValue;
import org.galvovo.android.easybrowser.util.HttpResponseException;
import org.galvovo.android.easybrowser.util.NameValuePair;
import org.galvovo.android.easybrowser.util.Pair;
import org.galvovo.android.easybrowser.util.StringUtil;
import org.galvovo.android.easybrowser.util.ToastUtil;
import org.galvovo.android.easybrowser.util.ViewUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered for the login event only while a login dialog is pending; handlerEvent then retries
 * the search.
 */
public class SearchFragment extends Fragment implements EventBus.EventHandler {
	/**
	 * Intent action that makes onCreateView fill the options from the intent's extras and start a
	 * search with no user input.
	 */
	public static final String SEARCH_ACTION = "org.galvovo.android.easybrowser.SEARCH";
	/**
	 * Persists the basic/advanced mode in the "search" preferences, so the mode survives restarts.
	 */
	private AEAPreference prefAdvancedSearch = null;
	/**
	 * Gives the starting state of the duplicate-removal checkbox, read once when the view is
	 * built.
	 */
	private AEAPreference removeDups = null;
	private ActionItem type = null;
	/**
	 * Root of the inflated layout; every lookup and post here goes through it, so it must be set
	 * before updateUIWithSearchOptions or syncEditTextToSearchOptions run.
	 */
	View view = null;
	/**
	 * True shows all fields; false leaves only basic_search_fields visible.
	 */
	boolean advancedSearch = false;
	/**
	 * Used both to register with the event bus and to match the event in handlerEvent.
	 */
	private static final String EVENT_LOGIN = "login";
	/**
	 * A keyword equal to this makes search() call unlockFeatures instead of sending a query.
	 */
	private static final String UNLOCKWORD="#unlockme#";

	/**
	 * Ties a range ActionItem to its pair of option keys, index 0 for the lower bound and 1 for
	 * the upper, and to the code/label table its dialog offers.
	 */
	private static class FromTo{
		public int view;
		public String[] fields;
		public List<Pair<String,String>> options;
		public FromTo(int view, String[] fields, List<Pair<String,String>>options) {
			this.view=view;
			this.fields=fields;
			this.options=options;
		}
	}
	
	/**
	 * Each table holds (code, label) pairs in display order: codes go into the options, labels
	 * into spinners and displays. The first entry of each range table has an empty code, so
	 * choosing "Any" stores an empty value.
	 */
	private static final List<Pair<String,String>> dateoptions=new ArrayList<>();
	private static final List<Pair<String,String>> sizeoptions=new ArrayList<>();
	private static final List<Pair<String,String>> pixeloptions=new ArrayList<>();
	private static final List<Pair<String,String>> fpsoptions=new ArrayList<>();
	private static final List<Pair<String,String>> bpsoptions=new ArrayList<>();
	private static final List<Pair<String,String>> hzoptions=new ArrayList<>();
	private static final List<Pair<String,String>> runtimeoptions=new ArrayList<>();
	/**
	 * Codes for the s1/s2/s3 sort keys; sortoptionsmodes supplies the direction codes stored under
	 * s1d/s2d/s3d.
	 */
	private static final List<Pair<String,String>> sortoptions=new ArrayList<>();
	private static final List<Pair<String,String>> sortoptionsmodes=new ArrayList<>();

	/**
	 * Option key to text-entry view id. Both sync directions walk this list, so a new text filter
	 * needs an entry here and a matching HasValue view.
	 */
	private static final List<Pair<String,Integer>> fields=new ArrayList<>();
	/**
	 * Option key to checkbox id; the value is stored as "1" or "0".
	 */
	private static final List<Pair<String,Integer>> fields_booleans=new ArrayList<>();
	/**
	 * Keyed by the range ActionItem id, the same id createDialogForId and updateFromToDisplay
	 * receive.
	 */
	private static final Map<Integer,FromTo> fields_fromto=new HashMap<Integer,FromTo>();
	/**
	 * Views left visible when advancedSearch is false.
	 */
	private static final List<Integer> basic_search_fields=new ArrayList<>();

	static {
		dateoptions.add(new Pair<>("","Any"));
		dateoptions.add(new Pair<>("1","15 Minutes Ago"));
		dateoptions.add(new Pair<>("2","30 Minutes Ago"));
		dateoptions.add(new Pair<>("3","1 Hour Ago"));
		dateoptions.add(new Pair<>("4","4 Hours Ago"));
		dateoptions.add(new Pair<>("5","12 Hours Ago"));
		dateoptions.add(new Pair<>("6","1 Day Ago"));
		dateoptions.add(new Pair<>("7","2 Days Ago"));
		dateoptions.add(new Pair<>("8","3 Days Ago"));
		dateoptions.add(new Pair<>("9","4 Days Ago"));
		dateoptions.add(new Pair<>("10","5 Days Ago"));
		dateoptions.add(new Pair<>("11","6 Days Ago"));
		dateoptions.add(new Pair<>("12","1 Week Ago"));
		dateoptions.add(new Pair<>("13","2 Weeks Ago"));
		dateoptions.add(new Pair<>("14","3 Weeks Ago"));
		dateoptions.add(new Pair<>("15","4 Weeks Ago"));
		dateoptions.add(new Pair<>("16","5 Weeks Ago"));
		dateoptions.add(new Pair<>("17","6 Weeks Ago"));
		dateoptions.add(new Pair<>("18","2 Months Ago"));
		dateoptions.add(new Pair<>("19","3 Months Ago"));
		dateoptions.add(new Pair<>("20","4 Months ago"));
		dateoptions.add(new Pair<>("21","5 Months Ago"));

		sizeoptions.add(new Pair<>("","Any"));
		sizeoptions.add(new Pair<>("1","1k"));
		sizeoptions.add(new Pair<>("2","20k"));
		sizeoptions.add(new Pair<>("3","50k"));
		sizeoptions.add(new Pair<>("4","75k"));
		sizeoptions.add(new Pair<>("5","100k"));
		sizeoptions.add(new Pair<>("6","256k"));
		sizeoptions.add(new Pair<>("7","512k"));
		sizeoptions.add(new Pair<>("8","1M"));
		sizeoptions.add(new Pair<>("9","5M"));
		sizeoptions.add(new Pair<>("10","15M"));
		sizeoptions.add(new Pair<>("11","25M"));
		sizeoptions.add(new Pair<>("12","30M"));
		sizeoptions.add(new Pair<>("13","40M"));
		sizeoptions.add(new Pair<>("14","50M"));
		sizeoptions.add(new Pair<>("15","75M"));
		sizeoptions.add(new Pair<>("16","100M"));
		sizeoptions.add(new Pair<>("17","200M"));
		sizeoptions.add(new Pair<>("18","300M"));
		sizeoptions.add(new Pair<>("19","400M"));
		sizeoptions.add(new Pair<>("20","500M"));
		sizeoptions.add(new Pair<>("21","750M"));
		sizeoptions.add(new Pair<>("22","1G"));
		sizeoptions.add(new Pair<>("23","1.5G"));
		sizeoptions.add(new Pair<>("24","2G"));
		sizeoptions.add(new Pair<>("25","2.5G"));
		sizeoptions.add(new Pair<>("26","3G"));
		sizeoptions.add(new Pair<>("27","3.5G"));
		sizeoptions.add(new Pair<>("28","4G"));
		sizeoptions.add(new Pair<>("29","5G"));
		sizeoptions.add(new Pair<>("30","6G"));
		sizeoptions.add(new Pair<>("31","7G"));
		sizeoptions.add(new Pair<>("32","8G"));
		
		
		pixeloptions.add(new Pair<>("","Any"));
		pixeloptions.add(new Pair<>("1","96x96"));
		pixeloptions.add(new Pair<>("2","128x128"));
		pixeloptions.add(new Pair<>("3","256x256"));
		pixeloptions.add(new Pair<>("4","320x240"));
		pixeloptions.add(new Pair<>("5","640x480"));
		pixeloptions.add(new Pair<>("6","800x600"));
		pixeloptions.add(new Pair<>("7","1024x768"));
		pixeloptions.add(new Pair<>("8","1280x720"));
		pixeloptions.add(new Pair<>("9","1600x900"));
		pixeloptions.add(new Pair<>("10","1920x1080"));
		pixeloptions.add(new Pair<>("11","1920x1200"));

		fpsoptions.add(new Pair<>("","Any"));
		fpsoptions.add(new Pair<>("1","5"));
		fpsoptions.add(new Pair<>("2","10"));
		fpsoptions.add(new Pair<>("3","15"));
		fpsoptions.add(new Pair<>("4","20"));
		fpsoptions.add(new Pair<>("5","30"));
		fpsoptions.add(new Pair<>("6","45"));
		fpsoptions.add(new Pair<>("7","60"));
		fpsoptions.add(new Pair<>("8","90"));

		bpsoptions.add(new Pair<>("","Any"));
		bpsoptions.add(new Pair<>("1","8"));
		bpsoptions.add(new Pair<>("2","16"));
		bpsoptions.add(new Pair<>("3","24"));
		bpsoptions.add(new Pair<>("4","32"));
		bpsoptions.add(new Pair<>("5","48"));
		bpsoptions.add(new Pair<>("6","64"));
		bpsoptions.add(new Pair<>("7","96"));
		bpsoptions.add(new Pair<>("8","128"));
		bpsoptions.add(new Pair<>("9","256"));
		bpsoptions.add(new Pair<>("10","384"));
		
		hzoptions.add(new Pair<>("","Any"));
		hzoptions.add(new Pair<>("1","8000"));
		hzoptions.add(new Pair<>("2","11025"));
		hzoptions.add(new Pair<>("3","12000"));
		hzoptions.add(new Pair<>("4","16000"));
		hzoptions.add(new Pair<>("5","22050"));
		hzoptions.add(new Pair<>("6","24000"));
		hzoptions.add(new Pair<>("7","32000"));
		hzoptions.add(new Pair<>("8","44100"));
		hzoptions.add(new Pair<>("9","48000"));

		runtimeoptions.add(new Pair<>("","Any"));
		runtimeoptions.add(new Pair<>("1","5"));
		runtimeoptions.add(new Pair<>("2","10"));
		runtimeoptions.add(new Pair<>("3","30"));
		runtimeoptions.add(new Pair<>("4","60"));
		runtimeoptions.add(new Pair<>("5","90"));
		runtimeoptions.add(new Pair<>("6","1800"));
		runtimeoptions.add(new Pair<>("7","3600"));
		runtimeoptions.add(new Pair<>("8","7200"));
		runtimeoptions.add(new Pair<>("9","9000"));
		
		sortoptions.add(new Pair<>("nrfile","Filename"));
		sortoptions.add(new Pair<>("next","Extension"));
		sortoptions.add(new Pair<>("dsize","Size"));
		sortoptions.add(new Pair<>("xtime","Expire"));
		sortoptions.add(new Pair<>("nsubject","Subject"));
		sortoptions.add(new Pair<>("nfrom","From"));
		sortoptions.add(new Pair<>("sgroup","Group"));
		sortoptions.add(new Pair<>("head","Header"));
		sortoptions.add(new Pair<>("thmparnzb","TPN"));
		sortoptions.add(new Pair<>("set","Set"));
		sortoptions.add(new Pair<>("svcodec","Video Codec"));
		sortoptions.add(new Pair<>("sacodec","Audio Codec"));
		sortoptions.add(new Pair<>("dpixels","Image Size"));
		sortoptions.add(new Pair<>("druntime","A/V Length"));
		sortoptions.add(new Pair<>("dbps","Bitrate"));
		sortoptions.add(new Pair<>("dhz","Sample rate"));
		sortoptions.add(new Pair<>("dfps","Frames per sec"));
		sortoptions.add(new Pair<>("otime","Day"));

		sortoptionsmodes.add(new Pair<>("-","Desc"));
		sortoptionsmodes.add(new Pair<>("+","Asc"));
		
		fields.add(new Pair<>("gps",R.id.field_keyword));
		fields.add(new Pair<>("sbj",R.id.field_subject));
		fields.add(new Pair<>("from",R.id.field_poster));
		fields.add(new Pair<>("ns",R.id.field_newsgroups));
		fields.add(new Pair<>("fil",R.id.field_filename));
		fields.add(new Pair<>("fex",R.id.field_filetype));
		fields.add(new Pair<>("vc",R.id.field_vcodec));
		fields.add(new Pair<>("ac",R.id.field_acodec));
		
		fields_booleans.add(new Pair<>("u",R.id.field_remove_duplicates));
		
		fields_fromto.put(R.id.field_datetime, new FromTo(R.id.field_datetime,
				new String[] {"d1t","d2t"},dateoptions));
		fields_fromto.put(R.id.field_size, new FromTo(R.id.field_size,
				new String[] {"b1t","b2t"},sizeoptions));
		fields_fromto.put(R.id.field_pixels, new FromTo(R.id.field_pixels,
				new String[] {"px1t","px2t"},pixeloptions));
		fields_fromto.put(R.id.field_fps, new FromTo(R.id.field_fps,
				new String[] {"fps1t","fps2t"},fpsoptions));
		fields_fromto.put(R.id.field_bps, new FromTo(R.id.field_bps,
				new String[] {"bps1t","bps2t"},bpsoptions));
		fields_fromto.put(R.id.field_hz, new FromTo(R.id.field_hz,
				new String[] {"hz1t","hz2t"},hzoptions));
		fields_fromto.put(R.id.field_runtime, new FromTo(R.id.field_runtime,
				new String[] {"rn1t","rn2t"},runtimeoptions));

		basic_search_fields.add(R.id.field_keyword);
		basic_search_fields.add(R.id.field_type);
	}
	
	/**
	 * Implemented by the hosting activity; search() casts the activity to this after a reply that
	 * has results.
	 */
	public interface HandleSearchResults {
		public void showSearchResults();
	}
	
	/** (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		prefAdvancedSearch = new AEAPreference(getActivity().getSharedPreferences("search", Context.MODE_PRIVATE), "advandedSearch", Boolean.FALSE);
		removeDups = new AEAPreference(PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication()), "prefs_remove_duplicates", Boolean.TRUE);
		View v = inflater.inflate(R.layout.search_fragment, container, false);

		CheckBox removeDupsCheck = (CheckBox)v.findViewById(R.id.field_remove_duplicates);
		// The checkbox starts from the app-wide preference; updateUIWithSearchOptions later
		// overrides it when the options carry a value for u.
		removeDupsCheck.setChecked(removeDups.getBoolean());
		
		
		// Each id in fields must name an ASEntryField in search_fragment, since the cast and
		// getEditText depend on it.
		for( Pair<String,Integer> f : fields ) {
			ASEntryField et  = (ASEntryField)v.findViewById(f.second.intValue());
			ViewUtil.addClearButtonToEditText(getActivity(), et.getEditText());
		}
		final SearchFragment search = this;
		
		searchToggle = (Button)v.findViewById(R.id.toggle_search);
		searchToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Syncing before the flip keeps typed text in the options, so the refresh, which
				// rewrites every field from the options, does not wipe it.
				syncEditTextToSearchOptions();
				advancedSearch=!advancedSearch;
				prefAdvancedSearch.setBoolean(advancedSearch);
				updateUIWithSearchOptions();
			}
		});
		
		type = (ActionItem)v.findViewById(R.id.field_type);
		type.setActionHandler(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				search.showDialog(R.id.field_type);
			}
		});
		
		// Every id here must have a case in createDialogForId, which returns null for any other
		// id.
		for( int  fld :new int[]{ R.id.field_type,
				R.id.field_datetime,
				R.id.field_size,
				R.id.field_pixels,
				R.id.field_fps,
				R.id.field_bps,
				R.id.field_hz,
				R.id.field_runtime,
				R.id.field_sort1,
				R.id.field_sort2,
				R.id.field_sort3
		}) {
			ActionItem ai = (ActionItem)v.findViewById(fld);
			ai.setActionHandler(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The enhanced-for variable is a fresh effectively final int on each pass, so
					// each listener opens the dialog for its own id.
					search.showDialog(fld);
				}
			});
		}
		
		this.view=v;
		Button b = (Button)v.findViewById(R.id.search);
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				search(v);
			}
		});
		
		// Arguments overwrite only gps and fty[]; other options keep what onCreate loaded.
		Bundle args = getArguments();
		if( args != null ) {
			// Search Options were passed in, so populate the UI
            searchOptions.setValue("gps",args.getString("gps"));
            searchOptions.setValue("fty[]", args.getString("fty[]"));
		}
		
		boolean autosearch=false;
		if( getActivity().getIntent() != null ) {
			Intent i = getActivity().getIntent();
			// Only on a fresh start: after recreation the saved options, with the user's edits, stay.
			if( SEARCH_ACTION.equals(i.getAction()) && savedInstanceState == null ) {
				// Activity was launched with this action
				// Extract all the search params and launch the search
				searchOptions.clear();
				// The clear() above drops defaults and restored values, so the search uses only
				// these four extras.
				String query = i.getExtras().getString("org.galvovo.android.easybrowser.ARG_QUERY");
                Log.i("EasyBrowser", "Handling Automatic Intent search");
                searchOptions.setValue("gps",query);
                searchOptions.setValue("fty[]",i.getExtras().getString("org.galvovo.android.easybrowser.ARG_TYPE"));
                searchOptions.setValue("ns",i.getExtras().getString("ns"));
                searchOptions.setValue("from",i.getExtras().getString("from"));
                // Forced on so the ns and from filters taken from the intent are visible; the
                // stored mode preference is not changed.
                advancedSearch=true;
                autosearch=true;
			}
		}
		if( prefAdvancedSearch.getBoolean() ) {
			// sync data from the UI to the search options prior to changing the state
			syncEditTextToSearchOptions();
			advancedSearch=true;
		}
		// The refresh is posted, so the search below runs first; because getView() is still null,
		// its sync keeps the intent's options even though the new fields are empty.
		updateUIWithSearchOptions();
		if( autosearch ) {
			// Performs the search without any user intervention
			// This will only be done if there has been an intent passed in
			search(v);
		}
		return v;
	}
	
	/**
	 * Toggles only ActionItem and ASEntryField children of the fields container; other children,
	 * such as the duplicates checkbox, keep their visibility in both modes.
	 */
	private void adjustViewItems() {
		ViewGroup v = (ViewGroup)view.findViewById(R.id.fields);
		int cc=v.getChildCount();
		for( int i=0;i<cc;i++) {
			View f = v.getChildAt(i);
			if( (f instanceof ActionItem) || (f instanceof ASEntryField)) {
				if( advancedSearch || basic_search_fields.contains(f.getId()) ) {
					f.setVisibility(View.VISIBLE);
				}
				else {
					f.setVisibility(View.GONE);
				}
			}
		}
	}
	
	private void showDialog(final int id) {
		createDialogForId(id).show();
	}
	
	/**
	 * Builds a fresh dialog on each call from the current options: a multi-choice list for the
	 * type, a from/to picker for each range field, and a key/direction picker for each sort slot.
	 */
	protected Dialog createDialogForId(int id) {
		Dialog dialog=null;
		if( id== R.id.field_type) {
			final String[] _options = new String[] {
					"AUDIO",
					"VIDEO",
					"IMAGE",
					"ARCHIVE",
					"DOCUMENT",
					"EXECUTABLE",
					"MISC",
					"PARITY"
			};
			// Pre-checks each type already stored under fty[]; stored values not found in _options
			// are ignored.
			final boolean[] _selections = new boolean[_options.length];
			NameValuePair nvps[] = searchOptions.getArray("fty[]");
			if( nvps != null && nvps.length > 0  ) {
				List<String> opts = Arrays.asList(_options);
				for( int i=0;i<nvps.length;i++) {
					int pos = opts.indexOf(nvps[i].getValue());
					if( pos >= 0 ) {
						_selections[pos]=true;
					}
				}
			}
			
			// Left empty because the dialog writes each toggle into _selections, the array passed
			// to setMultiChoiceItems, which the OK handler reads.
			DialogInterface.OnMultiChoiceClickListener multichoice = 
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {

						}
					};
			DialogInterface.OnClickListener ok =
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// Clearing first makes the stored list exactly the checked set, so
								// OK with nothing checked removes the type filter; dismissing
								// without OK leaves fty[] unchanged.
								searchOptions.clear("fty[]");
								for( int i=0;i<_options.length;i++) {
									if( _selections[i] == true ) {
										searchOptions.add("fty[]", _options[i]);
									}
								}
								updateSearchTypeDisplay();
							default:
								break;
							}
						}
					};
			dialog = new AlertDialog.Builder(getActivity())
			.setTitle("Search Type")
			.setMultiChoiceItems(_options, _selections, multichoice)
			.setPositiveButton("OK", ok).create();
		}
		else if( id == R.id.field_datetime) {
			dialog = createToFromDialog(R.string.label_as_datetime,R.id.field_datetime, dateoptions);
		}
		else if( id == R.id.field_size) {
			dialog = createToFromDialog(R.string.label_as_size,R.id.field_size, sizeoptions);
		}
		else if( id == R.id.field_pixels) {
			dialog = createToFromDialog(R.string.label_as_pixels,R.id.field_pixels, pixeloptions);
		}
		else if( id == R.id.field_fps) {
			dialog = createToFromDialog(R.string.label_as_fps,R.id.field_fps, fpsoptions);
		}
		else if( id == R.id.field_bps) {
			dialog = createToFromDialog(R.string.label_as_bps,R.id.field_bps, bpsoptions);
		}
		else if( id == R.id.field_hz) {
			dialog = createToFromDialog(R.string.label_as_hz,R.id.field_hz, hzoptions);
		}
		else if( id == R.id.field_runtime) {
			dialog = createToFromDialog(R.string.label_as_runtime,R.id.field_runtime, runtimeoptions);
		}
		else if( id == R.id.field_sort1) {
			// Each sort slot has its own key pair, the same pairs updateUIWithSearchOptions passes
			// to updateSortDisplay.
			dialog = createSortDialog(R.string.label_as_sort1,R.id.field_sort1, new String[] {"s1","s1d"});
		}
		else if( id == R.id.field_sort2) {
			dialog = createSortDialog(R.string.label_as_sort2,R.id.field_sort2, new String[] {"s2","s2d"});
		}
		else if( id == R.id.field_sort3) {
			dialog = createSortDialog(R.string.label_as_sort3,R.id.field_sort3, new String[] {"s3","s3d"});
		}
		return dialog;
	}
	
	/**
	 * Both spinners list the option labels in table order, so a spinner position equals the table
	 * index. The codes stored under fields[0] (from) and fields[1] (to) are mapped to labels, then
	 * to positions, to preselect them.
	 */
	private Dialog createToFromDialog(int resId, int actionItem, List<Pair<String,String>> options) {
		List<String> opts = new ArrayList<>();
		for( Pair<String,String> p : options ) {
			opts.add(p.second);
		}
		final String[] fields = fields_fromto.get(actionItem).fields;
		View body = getActivity().getLayoutInflater().inflate(R.layout.as_from_to_form, null);
		final Spinner to = (Spinner)body.findViewById(R.id.field_to_spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, opts);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		to.setAdapter(adapter);
		// For example, with the size table a stored b2t of "8" gives label "1M" and position 8.
		String val = getLabelFromOptions(searchOptions.getValue(fields[1]), options);
		if( val != null ) {
			int pos=opts.indexOf(val);
			to.setSelection(pos);
		}
		final Spinner from = (Spinner)body.findViewById(R.id.field_from_spinner);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, opts);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		from.setAdapter(adapter2);
		val = getLabelFromOptions(searchOptions.getValue(fields[0]), options);
		if( val != null ) {
			int pos=opts.indexOf(val);
			from.setSelection(pos);				
		}

		DialogInterface.OnClickListener ok =
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE:
					String sfrom = (String)from.getSelectedItem();
					String sto = (String)to.getSelectedItem();
					// Labels turn back into codes; picking "Any" stores an empty string, which
					// updateFromToDisplay then leaves out of the display.
					searchOptions.setValue(fields[0],getValueFromOptions(sfrom, options));
					searchOptions.setValue(fields[1],getValueFromOptions(sto, options));
					updateFromToDisplay(actionItem);
				default:
					break;
				}
			}
		};
		
		

		return new AlertDialog.Builder(getActivity())
		.setTitle(getString(resId))
		.setPositiveButton("OK", ok).setView(body)
		.create();
	}

	/**
	 * Works like createToFromDialog but over the fixed sortoptions and sortoptionsmodes tables;
	 * fields holds the key and direction option names, for example s1 and s1d.
	 */
	private Dialog createSortDialog(int resId, int actionItem, final String[] fields) {
		List<String> opts = new ArrayList<>();
		for( Pair<String,String> p : sortoptions ) {
			opts.add(p.second);
		}
		List<String> optModes = new ArrayList<String>();
		for( Pair<String,String> p : sortoptionsmodes ) {
			optModes.add(p.second);
		}
		
		View body = getActivity().getLayoutInflater().inflate(R.layout.as_sort_dialog, null);
		final Spinner sort = (Spinner)body.findViewById(R.id.field_sort);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, opts);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sort.setAdapter(adapter);
		String val = getLabelFromOptions(searchOptions.getValue(fields[0]), sortoptions);
		if( val != null ) {
			int pos=opts.indexOf(val);
			sort.setSelection(pos);
		}
		final Spinner sortMode = (Spinner)body.findViewById(R.id.field_sort_mode);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, optModes);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sortMode.setAdapter(adapter2);
		val = getLabelFromOptions(searchOptions.getValue(fields[1]), sortoptionsmodes);
		if( val != null ) {
			int pos=optModes.indexOf(val);
			sortMode.setSelection(pos);				
		}

		DialogInterface.OnClickListener ok =
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE:
					String sortStr = (String)sort.getSelectedItem();
					String sortModeStr = (String)sortMode.getSelectedItem();
					// A value is written only when a label is selected, so an empty selection
					// keeps the stored key.
					if( !StringUtil.isEmpty(sortStr)) {
						searchOptions.setValue(fields[0],getValueFromOptions(sortStr, sortoptions));
					}
					if( !StringUtil.isEmpty(sortModeStr)) {
						String val = getValueFromOptions(sortModeStr, sortoptionsmodes);
						searchOptions.setValue(fields[1],val);
					}
					updateSortDisplay(actionItem, fields);
				default:
					break;
				}
			}
		};
		
		

		return new AlertDialog.Builder(getActivity())
		.setTitle(getString(resId))
		.setPositiveButton("OK", ok).setView(body)
		.create();
	}
	/**
	 * Maps a label back to its code by linear scan; null or an unknown label gives the empty
	 * string. With sizeoptions, "20k" returns "2".
	 */
	protected String getValueFromOptions(String opt, List<Pair<String, String>> options) {
		if( opt != null ) {
			for( Pair<String,String> p : options ) {
				if( opt.equals(p.second)) {
					return p.first;
				}
			}
		}
		return "";
	}
	
	/**
	 * Maps a code to its label by linear scan; null or an unknown code gives the empty string,
	 * never null. With dateoptions, "3" returns "1 Hour Ago".
	 */
	protected String getLabelFromOptions(String opt, List<Pair<String,String>> options ) {
		if( opt != null ) {
			for( Pair<String,String> p : options ) {
				if( opt.equals(p.first)) {
					return p.second;
				}
			}
		}
		return "";
	}
	
	/**
	 * Registers for EVENT_LOGIN before showing the dialog, so the handler is in place when the
	 * dialog reports; a null message selects the generic configure-login text.
	 */
	private void login(View v, String message) {
		AppInstance.eventBus.addHandler(EVENT_LOGIN,this);
		if( message == null ) {
			message = getString(R.string.msg_configure_login);
		}
		LoginDialogFragment ld = LoginDialogFragment.newLoginDialog(message, EVENT_LOGIN, null);
		ld.show(getFragmentManager(), "dialog");
	}
	/**
	 * Assigned in onCreateView; updateSearchToggleButton relies on it being set.
	 */
	private Button searchToggle;

	
	/**
	 * Hides the keyboard and syncs widgets into the options first, so the request uses what is on
	 * screen. Without configuration it opens the login dialog, whose event later calls this method
	 * again.
	 */
	public void search(final View v) {
	    try {
    		AppUtil.hideKeyboard(this.getActivity());
    		EasyBrowserApp app = (EasyBrowserApp)getActivity().getApplication();
    		syncEditTextToSearchOptions();
    		
    		// Configure before we search
    		if( ! app.isConfigured() ) {
    			login(v, null);
    		}
    		else {
    			// State.is "logged in" or "configured"
    			try {
        			// Any exception while reading the keyword, such as a missing gps entry, is
        			// swallowed and the search goes ahead.
        			String query = searchOptions.get("gps").getValue();
        			if( UNLOCKWORD.equals(query)) {
        			    ((EasyBrowserApp)getActivity().getApplication()).unlockFeatures(getActivity());
                        return;
                    }
                }
                catch( Throwable e ) {}
    			// The outcome is handled in the callbacks below, not on return from this call.
    			app.search(getActivity(), getString(R.string.msg_searching_no_args),searchOptions, new AsyncReply<JSONObject>() {
    				@Override public void onSuccess(JSONObject reply) {
    					// optInt gives 0 for a missing results key, so a reply without it also
    					// counts as empty; a reply with a count but no data array is treated the
    					// same way.
    					if( reply == null || reply.optInt("results") == 0) {
    						ToastUtil.longMmessage(getActivity(), R.string.msg_no_search_results);
    						return;
    					}
    					else {
    						JSONArray arr=reply.optJSONArray("data");
    						if( arr == null || arr.length() == 0 ) {
    							ToastUtil.longMmessage(getActivity(), R.string.msg_no_search_results);
    							return;
    						}
    					}
    					((HandleSearchResults)getActivity()).showSearchResults();
    				}
    				// A 401 reopens the login dialog with the bad-username text, and that login
    				// retries the search; a 204 counts as no results; every other failure is
    				// logged and reported as a connection error.
    				@Override public void onError(Throwable t) {
    					if( t instanceof HttpResponseException ) {
    						HttpResponseException se = (HttpResponseException)t;
    						if( se.getStatusCode() == 401 ) {
    							login(v,getString(R.string.msg_bad_username));
    							return;
    						}
    						else if( se.getStatusCode() == 204 ) {
    							ToastUtil.longMmessage(getActivity(), R.string.msg_no_search_results);
    							return;
    						}
    					}
    					Log.w("EasyBrowser","Search Failed - Possible no results", t);
    					ToastUtil.longMmessage(getActivity(), R.string.msg_connection_error);
    				}
    			});
    		}
	    }
	    catch( Throwable t ) {
                // Catches anything thrown while starting the search, including a failed cast of
                // the application object.
                ToastUtil.longMmessage(getActivity(), "Search encountered an error.  Please try again.");
        }
	}
	
	/**
	 * Copies widgets into the options. A non-empty text field sets its key, and the booleans
	 * always write "1" or "0", so the checkbox overwrites any stored value on each sync.
	 */
	private void syncEditTextToSearchOptions() {
		for( Pair<String,Integer> p : fields ) {
			HasValue fld  = (HasValue)view.findViewById(p.second.intValue());
			if( ! StringUtil.isEmpty(fld.getValue())) {
				searchOptions.setValue(p.first,fld.getValue());
			}
			else if( getView() != null ) {
				// A field the user emptied drops its option. Not while the view is still being
				// created, when the fields have not been filled in yet.
				searchOptions.clear(p.first);
			}
		}
		
		for( Pair<String,Integer> p : fields_booleans ) {
			CheckBox fld  = (CheckBox)view.findViewById(p.second.intValue());
			searchOptions.setValue(p.first,fld.isChecked() ? "1" : "0");			
		}
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.search_menu, menu);
	    try {
	        // The unlock item is looked up with a null check; a failure in any other lookup here
	        // ends in the catch and leaves the rest of the menu as inflated.
	        MenuItem mi = menu.findItem(R.id.menu_unlock);
	        if( mi != null ) {
	            mi.setVisible(!EasyBrowserApp.get().isUnlocked());
	        }
	        menu.findItem(R.id.menu_account).setVisible(EasyBrowserApp.get().isConfigured());
        menu.findItem(R.id.menu_goto_zipmanager).setVisible( EasyBrowserApp.get().isConfigured() );
        menu.findItem(R.id.menu_favorites).setVisible( EasyBrowserApp.get().isConfigured() );
	    }
	    catch( Throwable t) {}
	}
	
	/**
	 * Runs each time the menu is prepared, so the account, zip manager and favourites items follow
	 * the configured state after a login in this session.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	   super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.menu_account).setVisible(EasyBrowserApp.get().isConfigured());

    menu.findItem(R.id.menu_goto_zipmanager).setVisible(EasyBrowserApp.get().isConfigured());
    menu.findItem(R.id.menu_favorites).setVisible(EasyBrowserApp.get().isConfigured());
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 String searchUrl=null;
		switch (item.getItemId()) {
		case R.id.menu_preferences:
			getActivity().startActivity(new Intent(this.getActivity(),EasynewsPreferencesActivity.class));
			return true;
		// Syncs first so the saved search includes edits not yet searched; the formatted options
		// string is what the dialog receives.
		case R.id.menu_save_search:
			syncEditTextToSearchOptions();
			searchUrl = searchOptions.format("http://savedsearch");
			SaveSearchDialogFragment d = SaveSearchDialogFragment.newSaveSearchDialog(searchUrl);
			d.show(getFragmentManager(), "save");
			return true;
		case R.id.menu_load_saved_searches:
			// The chosen search is applied on the view's queue. updateForm posts its own widget
			// refresh, so the search is posted as a later message and runs after that refresh; its
			// sync then reads the loaded values instead of writing the old ones back.
			SavedSearchesListDialogFragment f = new SavedSearchesListDialogFragment(new SavedSearchesListDialogFragment.OnSearchSelected() {
				
				@Override
				public void onSearchSelected(final String searchUrl, final boolean autosearch) {
					view.post(new Runnable() {
						
						@Override
						public void run() {
							updateForm(searchUrl);
							if( autosearch ) {
								view.post(new Runnable() {
									
									@Override  public void run() {
										search(view);
									}
								});
							}
						}
					});
				}
			});
			f.show(getFragmentManager(), "picksearch");
			return true;
	        case R.id.menu_clear_search:
	            // Replaces the options with an empty set, not the stored defaults, and clears the
	            // shown results.
	            searchOptions=new EasynewsClient.SearchOptions((String)null);
	            updateUIWithSearchOptions();
	            ((SearchActivity)getActivity()).clearResults();
	            return true;
		// Stores the current values as the defaults that onCreate loads when there is no saved
		// state.
		case R.id.menu_set_defaults:
			syncEditTextToSearchOptions();
			((EasyBrowserApp)this.getActivity().getApplication()).setSearchDefaults(searchOptions.format("http://defaults"));
			ToastUtil.message(getActivity(), R.string.msg_set_search_defaults);
			return true;
		case R.id.menu_goto_zipmanager:
			EasyBrowserApp.get().startZipManager(getActivity());
			return true;
		case R.id.menu_goto_downloads:
			EasyBrowserApp.get().gotoDownloads(getActivity());
			return true;
		case R.id.menu_unlock:
			LicenseCheck.launchBuy(getActivity());
			return true;
		case R.id.menu_rate:{
			// If no activity handles the market link, startActivity throws and the toast is shown
			// instead.
			Intent goRate = new Intent(Intent.ACTION_VIEW);
			goRate.setData(Uri.parse("market://details?id=org.galvovo.android.easybrowser"));
			try {
				startActivity(goRate);
			}
			catch( Exception e ) {
				e.printStackTrace();
				Toast.makeText(getActivity(), "You don't appear to have the Google Play Store installed", Toast.LENGTH_LONG).show();
			}
			return true;
			}
		case R.id.menu_favorites:{
            Intent favoritesIntent=new Intent(getActivity(),FavoritesActivity.class);
            startActivity(favoritesIntent);
			return true;
		}
		case R.id.menu_account:
			startActivity(new Intent(getActivity(),AccountActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Set in onCreate before the view is built, from saved state or the app defaults; later
	 * replaced by updateForm and the clear-search item.
	 */
	private EasynewsClient.SearchOptions searchOptions = null;
	
	/**
	 * Accepts either a JSON object with a url member or a plain options string. If JSON parsing
	 * fails, the plain string is used with each "&amp;" turned into "&". A null argument changes
	 * nothing and opens no drawer.
	 */
	public void updateForm(String data) {
		if( data != null ) {
			try {
				JSONObject jo = new JSONObject(data);
				searchOptions = new EasynewsClient.SearchOptions(jo.getString("url"));
				updateUIWithSearchOptions();
			} catch (JSONException e) {
					if( data.contains("&amp;")) {
						data=data.replace("&amp;", "&");
					}
					searchOptions= new EasynewsClient.SearchOptions(data);
					updateUIWithSearchOptions();
			}
			((SearchActivity)getActivity()).openDrawer();
		}
	}
	
	/**
	 * Runs on the view's message queue, so it sees the options as they are when the runnable runs,
	 * not when it is posted.
	 */
	public void updateUIWithSearchOptions() {
		view.post(new Runnable() {

			@Override
			public void run() {
				adjustViewItems();
		    	for( Pair<String,Integer> f : fields ) {
		    		HasValue fld = (HasValue)view.findViewById(f.second.intValue());
		    		// An empty value blanks the field, so a field never keeps text the options
		    		// lack.
		    		if( ! StringUtil.isEmpty(searchOptions.getValue(f.first))) {
		    			fld.setValue(searchOptions.getValue(f.first));
		    		}
		    		else {
		    			fld.setValue("");
		    		}
		    	}
		    	for( Pair<String,Integer> f : fields_booleans ) {
		    		CheckBox fld = (CheckBox)view.findViewById(f.second.intValue());
		    		// Checkboxes change only when their key has a value: "1" checks the box and
		    		// anything else unchecks it.
		    		if( ! StringUtil.isEmpty(searchOptions.getValue(f.first))) {
		    			fld.setChecked(NumberUtil.toInt(searchOptions.getValue(f.first),0)==1);
		    		}		    		
		    	}
		    	updateSearchTypeDisplay();
		    	for( Map.Entry<Integer,FromTo> me : fields_fromto.entrySet()) {
		    		updateFromToDisplay(me.getKey().intValue());
		    	}
		    	updateSortDisplay(R.id.field_sort1, new String[] {"s1","s1d"});
		    	updateSortDisplay(R.id.field_sort2, new String[] {"s2","s2d"});
		    	updateSortDisplay(R.id.field_sort3, new String[] {"s3","s3d"});
		    	updateSearchToggleButton();
			}
		});
	}
	
	/**
	 * Joins the stored fty[] values with ", ", for example "AUDIO, VIDEO"; with no values the item
	 * shows empty text.
	 */
	public void updateSearchTypeDisplay() {
		NameValuePair[] options = searchOptions.getArray("fty[]");
		if( options == null || options.length == 0) {
			type.setValue("");
		}
		else {
			StringBuilder sb = new StringBuilder();
			for( int i=0;i<options.length;i++) {
				if( sb.length() > 0 ) {
					sb.append(", ");
				}
				if( options[i] != null && options[i].getValue() != null ) {
					sb.append(options[i].getValue());
				}
			}
			type.setValue(sb.toString());
		}
	}
	
	/**
	 * Shows the from and to labels joined by " -> ", and one bound alone has no arrow. With
	 * d1t="3" and d2t="6" the item reads "1 Hour Ago -> 1 Day Ago"; with only d2t set it reads "1
	 * Day Ago".
	 */
	public void updateFromToDisplay(int item) {
		List<Pair<String,String>> options = fields_fromto.get(item).options;
		String[] fields = fields_fromto.get(item).fields;
		String sfrom = searchOptions.getValue(fields[0]);
		String sto = searchOptions.getValue(fields[1]);
		StringBuilder sb = new StringBuilder();
		if( ! StringUtil.isEmpty(sfrom)) {
			sb.append(getLabelFromOptions(sfrom, options));
		}
		if( ! StringUtil.isEmpty(sto)) {
			if( sb.length() > 0 ) {
				sb.append(" -> ");
			}
			sb.append(getLabelFromOptions(sto, options));
		}
		ActionItem action = (ActionItem)view.findViewById(item);
		action.setValue(sb.toString());
	}
	
	/**
	 * Shows the key label, an arrow chosen from the direction code, then the direction label. With
	 * s1="dsize" and s1d="-" it reads "Size ↓ Desc"; with no key it shows only "Desc".
	 */
	public void updateSortDisplay(int item, String fields[]) {
		String sortStr = searchOptions.getValue(fields[0]);
		String sortModeStr = searchOptions.getValue(fields[1]);
		StringBuilder sb = new StringBuilder();
		if( ! StringUtil.isEmpty(sortStr)) {
			sb.append(getLabelFromOptions(sortStr, sortoptions));
		}
		if( ! StringUtil.isEmpty(sortModeStr)) {
			String val = getLabelFromOptions(sortModeStr, sortoptionsmodes);
			if( sb.length() > 0 ) {
			    if( "+".equals(sortModeStr) ) {
			        sb.append(" ↑ ");
			    }
			    else {
		            sb.append(" ↓ ");
			    }
			}
			sb.append(val);
		}
		ActionItem action = (ActionItem)view.findViewById(item);
		action.setValue(sb.toString());
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the string written by onSaveInstanceState; without it, the application's stored
		// defaults are parsed instead.
		if( savedInstanceState != null ) {
			String opts = savedInstanceState.getString("data");
			if( opts !=null ) {
				searchOptions = new EasynewsClient.SearchOptions(opts);
			}
		}
		if( searchOptions == null ) {
			String defsearch = ((EasyBrowserApp)getActivity().getApplication()).getSearchDefaults();
			searchOptions = new EasynewsClient.SearchOptions(defsearch);
		}
		// Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
		// fragment.
		setHasOptionsMenu(true);
	}
	
	/* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Syncs first so text typed since the last sync survives recreation.
        syncEditTextToSearchOptions();
        outState.putString("data", searchOptions.format("http://savedstate"));
    }
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Refills the widgets once the activity is ready; this posts a second refresh after the
        // one from onCreateView.
        updateUIWithSearchOptions();
    }

    public void updateSearchToggleButton() {
		// The button names the mode a tap switches to.
		searchToggle.setText(advancedSearch ? R.string.button_basic_search : R.string.button_advanced_search);
	}

	@Override
	public void handlerEvent(String eventId, Object...msg) {
		// Unregisters first, so one login event produces one retry; the retry uses the stored root
		// view.
		if( EVENT_LOGIN.equals(eventId) ) {
			AppInstance.eventBus.removeHandler(EVENT_LOGIN, this);
			search(this.view);
		}
	}

}
