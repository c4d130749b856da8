package vn.talrolor.vpnpro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "free.vpnpro.unlimited.unblock.proxy";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "modern";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.0.4.220418";
}
