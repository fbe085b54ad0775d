/*
 * Checked exception type whose four constructors pass an optional message and cause straight to
 * Exception.
 */
package org.galvovo.android.easybrowser.util;

public class URIException extends Exception
{

  public URIException() {
  }

  public URIException(String detailMessage)
  {
    super(detailMessage);
  }

  public URIException(String detailMessage, Throwable throwable)
  {
    super(detailMessage, throwable);
  }

  public URIException(Throwable throwable)
  {
    super(throwable);
  }


}
