/*
 * Exposes static String fields of android.os.Environment as interface methods of the same name,
 * through a dynamic proxy whose handler reads each field reflectively. Instance.get builds the
 * proxy on its first call and reuses it afterwards.
 */
package org.galvovo.android.proxy;

import android.os.Environment;

import java.lang.reflect.Proxy;

public interface EnvironmentFields {
  
  String DIRECTORY_MOVIES();
  /**
   * Returns def when Environment lacks the field; the no-argument form returns null in that case.
   */
  String DIRECTORY_MOVIES(String def);

  String DIRECTORY_MUSIC();
  String DIRECTORY_MUSIC(String def);
  
  String DIRECTORY_PICTURES();
  String DIRECTORY_PICTURES(String def);
  
  
  public static class Instance {
    private static EnvironmentFields instance;
    public static EnvironmentFields get() {
      if ( instance == null ) {
        instance = (EnvironmentFields)Proxy.newProxyInstance(
            EnvironmentFields.class.getClassLoader(), 
            new Class[] { EnvironmentFields.class }, 
            new StaticFieldInvocationHandler(Environment.class));
      }
      return instance;
    }
  }
}
