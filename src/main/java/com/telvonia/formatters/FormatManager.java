package com.telvonia.formatters;

import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.telvonia.db.dao.DAOSchema;
import com.telvonia.util.math.INumberFormat;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one formatter per table field, made from the field's @Formatter class, and writes raw
 * stored values into views in that formatter's long form.
 */
public class FormatManager {
	private static final Map<String, INumberFormat> formatters = new HashMap<String, INumberFormat>();

	private static String key(String table, String field) {
		return table + "." + field;
	}

	/**
	 * Fields without a @Formatter class are left unregistered.
	 */
	public static void registerFormatter(String table, DAOSchema.FieldInfo info) {
		if (info.formatterClass == null) {
			return;
		}
		try {
			formatters.put(key(table, info.fieldName), (INumberFormat) info.formatterClass.newInstance());
		} catch (Exception e) {
			Log.w("AEALIB", "FormatManager: cannot create " + info.formatterClass, e);
		}
	}

	public static boolean hasFormatter(String table, String field) {
		return formatters.containsKey(key(table, field));
	}

	/**
	 * Returns false, leaving the view alone, when the field has no formatter or the value is empty
	 * or not a number.
	 */
	public static boolean format(String table, String field, TextView view, String value) {
		INumberFormat f = formatters.get(key(table, field));
		if (f == null || TextUtils.isEmpty(value)) {
			return false;
		}
		try {
			view.setText(f.format(new BigDecimal(value.trim()), INumberFormat.Format.Long));
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
