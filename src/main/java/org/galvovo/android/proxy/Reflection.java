/*
 * Static helpers that read fields and call methods by name via reflection. All except the first
 * constant overload catch failures, log a warning under the tag "EasyBrowser", and return the
 * caller's default or null instead of throwing.
 */
package org.galvovo.android.proxy;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Reflection {
  
  public static <T> T constant(Class klass, String staticField) throws Exception {
    // get(null) works only for static fields; an instance field throws, which the overload below
    // catches.
    return (T) klass.getDeclaredField(staticField).get(null);
  } 

  public static <T> T constant(Class klass, String staticField, T def) {
    try {
      // On any failure def keeps the caller's value, so a missing field returns def unchanged.
      def = constant(klass, staticField);
    } catch ( Throwable t ) {
      Log.w("EasyBrowser", "constant failed: " + staticField);
    }
    return def;
  }

  public static <T> T value(Object in, String fld, T def) {
    try {
      // getDeclaredField looks only at the runtime class itself, so a field declared in a
      // superclass is not found and def is returned.
      Field f = in.getClass().getDeclaredField(fld);
      def = (T)f.get(in);
    } catch ( Throwable t ) {
      Log.w("EasyBrowser", "field failed: " + fld);
    }
    return def;
  }
  
  public static <T> T invoke(Object in, String method) {
    Object o = null;
    try { 
      // Null parameter types select a public no-argument method; getMethod also finds inherited
      // ones.
      Method m = in.getClass().getMethod(method, (Class[])null);
      o = m.invoke(in, (Object[])null);
    } catch ( Throwable t ) {
      Log.w("EasyBrowser", "Failed to invoke method: " + method, t);
    }
    return (T) o;
  }

  public static <T> T staticInvoke(String className, String method,Class[] argTypes,Object...args) {
    Object o = null;
    try { 
      // The null receiver requires a static method, and argTypes must match its declared
      // parameters exactly.
      o = Class.forName(className).getMethod(method,argTypes).invoke(null,args);
    } catch ( Throwable t ) {
      Log.w("EasyBrowser", "Failed to invoke method: " + method, t);
    }
    return (T) o;
  }
}
