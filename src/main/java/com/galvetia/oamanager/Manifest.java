/*
 * Exposes the app's custom message permission name as a string constant.
 */
package com.galvetia.oamanager;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String JPUSH_MESSAGE = "com.galvetia.oamanager.permission.JPUSH_MESSAGE";
  }
}
