/*
 * Fills a ViewGroup with every view an adapter produces, adding after each one, the last included,
 * a full-width image divider 5 pixels high.
 */
package org.galvovo.android.easybrowser.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;

public class ViewPopulator {

  private Activity context;
  private ListAdapter adapter;

  public ViewPopulator(Activity content, ListAdapter adapter) {
    this.context = content;
    this.adapter = adapter;
  }

  public void fillView(ViewGroup layout) {
    int count = adapter.getCount();
    for (int i = 0; i < count; i++) {
      // A null convertView makes the adapter build a fresh view for each position, since none are
      // recycled here.
      View v = adapter.getView(i, null, layout);
      layout.addView(v);
      ImageView iv = new ImageView(context);
      iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 5));
      iv.setImageResource(android.R.drawable.list_selector_background);
      layout.addView(iv);
    }
  }
}
