/*
 * Shows short or long toasts from a string resource, a formatted string resource or a literal
 * string. Every method swallows any Throwable, so a bad resource id or a failed toast is dropped
 * silently instead of reaching the caller.
 */
package org.galvovo.android.easybrowser.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil
{
  public static void message(Context ctx, int msgId)
  {
    try {
      Toast.makeText(ctx, ctx.getString(msgId), Toast.LENGTH_SHORT).show();
    } catch(Throwable t) {}
  }
  
  public static void message(Context ctx, int msgId, Object...fmtArgs)
  {
    try {
      // fmtArgs fill the resource's format placeholders through Context.getString.
      Toast.makeText(ctx, ctx.getString(msgId, fmtArgs), Toast.LENGTH_SHORT).show();
    } catch(Throwable t) {}
  }

  public static void message(Context ctx, String str)
  {
    try {
      Toast.makeText(ctx, str, Toast.LENGTH_SHORT).show();
    } catch(Throwable t) {}
  }

  public static void longMmessage(Context ctx, int msgId)
  {
    try {
      Toast.makeText(ctx, ctx.getString(msgId), Toast.LENGTH_LONG).show();
    } catch(Throwable t) {}
  }

  public static void longMmessage(Context ctx, String str)
  {
    try {
      Toast.makeText(ctx, str, Toast.LENGTH_LONG).show();
    } catch(Throwable t) {}
  }
}
