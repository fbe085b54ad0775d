/*
 * Gives an EditText a clear icon as a compound drawable on its left or right side, shown by mode:
 * never, always, editing (only while text is present) or unlessEditing (only while empty). The
 * first icon is set by hand, then a touch listener resets the field when the icon is tapped, and a
 * text watcher recomputes the icon after every change. Both listeners share the same final mode,
 * side, reset text and icon captured here.
 */
package org.galvovo.android.easybrowser.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class ViewUtil {

  public static void addClearButtonToEditText(Context ctx, final EditText et) {
    // Resets to the empty string, in editing mode, on the right.
    addClearButtonToEditText(ctx, et,  "", null, null);
  }

  public static void addClearButtonToEditText(Context ctx, final EditText et, String xClear, String xViewMode, String xViewSide) {
    // A null mode or side takes the one-argument overload's defaults: editing, on the right.
    final String clear = xClear;
    final String viewMode = xViewMode == null ? "editing" : xViewMode;
    final String viewSide = xViewSide == null ? "right" : xViewSide;

    // This replaces any text already in the field and runs before the watcher is attached, so the
    // icon is worked out by hand just below.
    et.setText(clear);

    final Drawable clearIcon = ctx.getResources().getDrawable(android.R.drawable.presence_offline);
    // setCompoundDrawables needs explicit bounds; here they match the icon's natural size.
    clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

    Drawable startIcon = null;
    Drawable endIcon = null;

    // A mode matching none of the four names leaves the icon null, so no icon shows.
    if (viewMode.equals("never")) {
      endIcon = null;
    } else if (viewMode.equals("always")) {
      endIcon = clearIcon;
    } else if (viewMode.equals("editing")) {
      if(et.getText().toString().equals("")) {
        endIcon = null;
      } else {
        endIcon = clearIcon;
      }
    } else if (viewMode.equals("unlessEditing")) {
      if(et.getText().toString().equals("")) {
        endIcon = clearIcon;
      } else {
        endIcon = null;
      }
    }

    // Moves the chosen icon to the requested side; a side other than left or right ends with no
    // icon at all.
    startIcon = viewSide.equals("left") ? endIcon : null;
    endIcon   = viewSide.equals("right") ? endIcon : null;

    et.setCompoundDrawables(startIcon, null, endIcon, null);

    et.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Index 0 is the left drawable and 2 the right; a tap is ignored unless the icon is
        // showing on the configured side.
        boolean check = et.getCompoundDrawables()[viewSide.equals("left") ? 0 : 2] != null;
        if (check) {

          if (event.getAction() == MotionEvent.ACTION_UP) {
            // The hit area is the icon's width measured in from the padding edge. Example: width
            // 400, right padding 10 and icon width 32 give a hit for any x above 358.
            if ((viewSide.equals("left") && event.getX() < et.getPaddingLeft() + clearIcon.getIntrinsicWidth()) || (viewSide.equals("right") && event.getX() > et.getWidth() - et.getPaddingRight() - clearIcon.getIntrinsicWidth())) {
              Drawable startIcon = null;
              Drawable endIcon = null;
              // After a tap, editing mode ends with no icon, while always and unlessEditing keep
              // it.
              if (viewMode.equals("never")) {
                startIcon = null;
                endIcon = null;
              } else if (viewMode.equals("always")) {
                startIcon = null;
                endIcon = clearIcon;
              } else if (viewMode.equals("editing")) {
                startIcon = null;
                endIcon = null;
              } else if (viewMode.equals("unlessEditing")) {
                startIcon = null;
                endIcon = clearIcon;
              }


              startIcon = viewSide.equals("left") ? endIcon : null;
              endIcon   = viewSide.equals("right") ? endIcon : null;

              // setText fires the text watcher first, so the setCompoundDrawables call after it
              // decides the final icon.
              et.setText(clear);
              et.setCompoundDrawables(startIcon, null, endIcon, null);
            }
          }
        }
        // Returning false lets the EditText still handle the touch itself, for example to place
        // the cursor.
        return false;
      }
    });

    et.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Runs on every edit, including the reset in the touch listener, and applies the same mode
        // rules to the new text.
        Drawable startIcon = null;
        Drawable endIcon = null;
        if (viewMode.equals("never")) {
          startIcon = null;
          endIcon = null;
        } else if (viewMode.equals("always")) {
          startIcon = null;
          endIcon = clearIcon;
        } else if (viewMode.equals("editing")) {
          if (et.getText().toString().equals("")) {
            startIcon = null;
            endIcon = null;
          } else {
            startIcon = null;
            endIcon = clearIcon;
          }
        } else if (viewMode.equals("unlessEditing")) {
          if (et.getText().toString().equals("")) {
            startIcon = null;
            endIcon = clearIcon;
          } else {
            startIcon = null;
            endIcon = null;
          }
        }

        startIcon = viewSide.equals("left") ? endIcon : null;
        endIcon   = viewSide.equals("right") ? endIcon : null;

        et.setCompoundDrawables(startIcon, null, endIcon, null);
      }

      @Override public void afterTextChanged(Editable s) {}
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    });
  }
}
