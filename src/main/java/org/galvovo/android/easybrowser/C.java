/*
 * Groups string constants into nested classes by what they key: item and manager records with
 * their column lists, account fields, preference keys, search query parameters, user info fields,
 * media type labels and search result fields. Nothing holds state; each value is the literal
 * string that other code reads or writes.
 */
package org.galvovo.android.easybrowser;

public class C {
	/**
	 * Keys for one zip item record; ALL_COLUMNS lists all thirteen of them.
	 */
	public static final class ez_zipitem {
		public static final String _id = "_id";
		public static final String _checkbox = "_checkbox";
		public static final String qname = "qname";
		public static final String item_name = "item_name";
		public static final String item_value = "item_value";
		public static final String filename = "filename";
		/**
		 * The Java name differs from the value: code using filesize reads and writes the key
		 * "fsize".
		 */
		public static final String filesize = "fsize";
		public static final String expires = "expires";
		public static final String group = "group";
		public static final String poster = "poster";
		public static final String download_url = "download_url";
		public static final String header_url = "header_url";
		public static final String thumb_url = "thumb_url";

		/**
		 * Starts with _checkbox, then _id, and after that follows declaration order, so anything
		 * iterating the array sees that sequence.
		 */
		public static final String[] ALL_COLUMNS = {
				_checkbox,
				_id,
				qname,
				item_name,
				item_value,
				filename,
				filesize,
				expires,
				group,
				poster,
				download_url,
				header_url,
				thumb_url
		};
	}

	/**
	 * Keys for one ZipManager queue record.
	 */
	public static final class ez_zipmanager {
		public static final String _id = "_id";
		public static final String qname = "qname";
		public static final String desc = "desc";
		public static final String name = "name";
		public static final String filename = "filename";
		public static final String download_http = "download_http";
		public static final String is_default = "isdefault";
		/**
		 * Left out of ALL_COLUMNS, so code that walks that array never sees this key. The values
		 * here drop the underscore of the Java name, as in "isdefault".
		 */
		public static final String is_empty = "isempty";
		public static final String expires = "expires";

		/**
		 * Eight entries: every key above except is_empty, in declaration order.
		 */
		public static final String[] ALL_COLUMNS = {
			_id,
			qname,
			desc,
			name,
			filename,
			download_http,
			is_default,
			expires
		};
		
	};

	/**
	 * Field names for account usage data; no column list is kept for these.
	 */
	public static final class ez_account {

		public static final String gigbank = "gigbank";
		public static final String gigs_available = "gigs_available";
		public static final String loyalty = "loyalty";
		public static final String safemode = "safemode";
		public static final String total_usage = "total_usage";
		public static final String web_usage = "web_usage";
		public static final String nntp_usage = "nntp_usage";
		public static final String unlimited_nntp_usage = "unlimited_nntp_usage";
		
	}

	/**
	 * Preference keys. Every value starts with "prefs_" except prefs_use_saf, whose value is
	 * "pref_use_saf", so lookups must use the constant rather than rebuild the string.
	 */
	public static class prefs {	
		public static final String username = "prefs_username";
		public static final String password = "prefs_password";
		public static final String authentication = "prefs_auth";
		public static final String unlock_time = "prefs_unlock_time";
		public static final String use_secure_site = "prefs_use_secure_site";
		public static final String hires_images = "prefs_hires_images";
		public static final String feedback = "prefs_feedback";
		public static final String manage_app = "prefs_manage_app";
		public static final String activation = "prefs_activation";
		public static final String test_connection = "prefs_test_connection";
		public static final String pagesize = "prefs_pagesize";
		public static final String clear_password = "prefs_clear_password_on_exit";
		public static final String use_native_zip_manager = "prefs_native_zipmanager";
		public static final String download_default_dir = "prefs_download_default_dir";
		public static final String download_image_dir = "prefs_download_image_dir";
		public static final String download_audio_dir = "prefs_download_audio_dir";
		public static final String download_video_dir = "prefs_download_video_dir";
		public static final String download_document_dir = "prefs_download_document_dir";
		public static final String clear_caches = "prefs_clear_caches";
		public static final String search_defaults = "prefs_search_defaults";
		public static final String cache_search_results = "prefs_cache_search_results";
		public static final String use_legacy_search = "prefs_use_legacy_search";
		public static final String prefs_remove_duplicates = "prefs_remove_duplicates";
		public static final String prefs_prefetch_next_image_details = "prefs_prefetch_next_image_details";
		public static final String last_version = "prefs_last_version";
		public static final String stored_version = "prefs_stored_version";
		public static final String prefs_use_saf = "pref_use_saf";
		public static final String prefs_share_username_password_in_url = "prefs_share_username_password_in_url";
		public static final String prefs_send_username_password_in_url = "prefs_send_username_password_in_url";
	}

	/**
	 * Query parameter names. Range filters come in from/to pairs whose keys end in 1t and 2t, for
	 * example size_from "b1t" and size_to "b2t".
	 */
	public static class ez_query {

		public static final String keyword = "gps";
		public static final String newsgroups = "ns";
		public static final String poster = "from";
		public static final String subject = "sbj";
		public static final String fileext = "fex";
		public static final String filename = "fil";
		public static final String size_from = "b1t";
		public static final String size_to = "b2t";
		public static final String datetime_from = "d1t";
		public static final String datetime_to = "d2t";
		public static final String vcodec = "vc";
		public static final String pixels_from = "px1t";
		public static final String pixels_to = "px2t";
		public static final String fps_from = "fps1t";
		public static final String fps_to = "fps2t";
		public static final String runtime_from = "rn1t";
		public static final String runtime_to = "rn2t";
		public static final String acodec = "ac";
		public static final String bps_from = "bps1t";
		public static final String bps_to = "bps2t";
		public static final String hz_from = "hz1t";
		public static final String hz_to = "hz2t";
		/**
		 * The brackets are part of the key string "fty[]" itself.
		 */
		public static final String type = "fty[]";

		/**
		 * Up to three sort levels, each a field key plus a matching mode key ending in d.
		 */
		public static final String sort1 = "s1";
		public static final String sort1_mode = "s1d";
		public static final String sort2 = "s2";
		public static final String sort2_mode = "s2d";
		public static final String sort3 = "s3";
		public static final String sort3_mode = "s3d";
		public static final String remove_dups = "u";
		
	}

	/**
	 * Top-level keys of user info data; saved_search holds the keys of each saved search entry.
	 */
	public static class ez_userinfo {
		public static final String api = "api";
		public static final String gigs = "gigs";
		public static final String favs_array = "favs";
		public static final String saved_searches_array = "savedSearches";


		public static class saved_search {
			public static final String label = "label";
			public static final String url = "url";
			public static final String auto_search = "auto_search";
		}

	}
	
	/**
	 * Media type labels; each value equals its constant's name.
	 */
	public static class types {
		public static final String VIDEO = "VIDEO";
		public static final String IMAGE = "IMAGE";
		public static final String AUDIO = "AUDIO";
	}

	/**
	 * Keys for search result data. Most per-item fields use numeric strings, which are keys rather
	 * than indexes. The numbers have gaps (none for 1, 2, 8, 13 or 15), and audio_bitrate "16"
	 * sits after acodec "18". The remaining keys are named.
	 */
	public static class ez_search {
		public static final String data_array = "data";
		/**
		 * A string key "0", looked up by name like the others.
		 */
		public static final String hash = "0";
		public static final String resolution = "3";
		public static final String size = "4";
		public static final String datetime = "5";
		public static final String subject = "6";
		public static final String poster = "7";
		public static final String group = "9";
		public static final String filename = "10";
		public static final String fileext = "11";
		public static final String vcodec = "12";
		public static final String runtime = "14";
		public static final String frames_per_second = "17";
		public static final String acodec = "18";
		public static final String audio_bitrate = "16";
		/**
		 * The same string "expires" as in ez_zipitem and ez_zipmanager, so one key name serves all
		 * three groups.
		 */
		public static final String expires = "expires";
		/**
		 * Here thumb_url is "thumbURL", while ez_zipitem.thumb_url is "thumb_url", so the two
		 * constants are not interchangeable.
		 */
		public static final String thumb_url = "thumbURL";
		public static final String search_url = "search_url";
		public static final String type = "type";
		public static final String num_pages = "numPages";
		public static final String page = "page";
		public static final String rawsize = "rawSize";
		public static final String langs = "alangs";
		public static final String base_url = "baseURL";
		public static final String results = "results";
		public static final String _checked = "_checked";
		public static final String _extra = "_extra";
		public static final String fullres = "fullres";
	}
}
