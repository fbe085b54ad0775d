/*
 * Fills in list tags that Html leaves to a custom handler: each li opens with a bullet and closes
 * with a newline, a ul adds a newline both when it opens and when it closes, and any other tag is
 * only logged.
 */
package org.galvovo.android.easybrowser.ui;

import android.text.Editable;
import android.text.Html;
import android.util.Log;

import org.xml.sax.XMLReader;

public class HtmlTagHandler implements Html.TagHandler {
    /**
     * Holds no state, so one shared instance can serve every call.
     */
    public static final HtmlTagHandler INSTANCE = new HtmlTagHandler();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if ("li".equalsIgnoreCase(tag)) {
            if (opening) {
                output.append(" \u2022 ");
            } else {
                output.append("\n");
            }
        } else if ("ul".equalsIgnoreCase(tag)) {
            output.append("\n");
        } else {
            Log.i("EasyBrowser", "Unhandled HTML: " + tag);
        }
    }
}
