/*
 * Extracts a title from release names: either a movie title with its four-digit year, or a TV
 * series name found before a season and episode marker. In both cases non-alphanumeric characters
 * become spaces and the ends are trimmed. Both methods return null on null input or when there is
 * no match.
 */
package org.galvovo.android.easybrowser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galvovo.android.easybrowser.util.NumberUtil;
import org.galvovo.android.easybrowser.util.Pair;

public class ParseUtils { 
	public static final Pattern moviePattern = Pattern.compile("(.*)[(\\[\\.\\ ]([0-9]{4})[)\\]\\.\\ ]");
	public static final Pattern tvPattern = Pattern.compile("(.*)s[0-9]{1,3}[ex\\.\\ ][0-9]{1,3}", Pattern.CASE_INSENSITIVE);

	public static Pair<String, Integer> parseMovie(String in) {
		Pair<String,Integer> pair = null;
		if(in != null) { 
			Matcher m = moviePattern.matcher(in);
			if(m.find()) {
				// The greedy first group makes the last year-like match win:
				// "2001.A.Space.Odyssey.1968.720p" gives "2001 A Space Odyssey" and 1968. A year
				// with no separator after it, as in "Movie 1999", does not match.
				pair = new Pair<String,Integer>(m.group(1), NumberUtil.toInt(m.group(2), 0));
				pair.first = pair.first.replaceAll("[^a-zA-Z0-9]", " ");
				pair.first = pair.first.trim();
			}
		}
		return pair;
	}
	
	public static String parseTVSeries(String in) {
		String s = null;
		if(in != null) { 
			Matcher m = tvPattern.matcher(in);
			if(m.find()) {
				// Inner runs of spaces are not collapsed: "Show - Name S01E02" gives "Show
				// Name".
				s = m.group(1).replaceAll("[^a-zA-Z0-9]", " ").trim();
			}
		}
		return s;
	}
}
