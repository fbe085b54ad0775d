/*
 * Answers every proxied call by reading the static field of staticClass named like the called
 * method. If the lookup or read fails, a call with exactly one argument returns that argument, and
 * any other call returns null.
 */
package org.galvovo.android.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class StaticFieldInvocationHandler implements InvocationHandler {
  private Class staticClass;
  public StaticFieldInvocationHandler(Class staticClass) {
    this.staticClass = staticClass;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    Object o = null;
    try {
      o = staticClass.getDeclaredField(method.getName()).get(null);
    } catch ( Throwable t ) {
      // field missing: a single argument serves as the default value
      if ( args != null && args.length == 1 ) {
        o = args[0];
      }
    }
    return o;
  }

}
