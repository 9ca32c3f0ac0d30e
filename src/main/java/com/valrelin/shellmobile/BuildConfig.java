package com.valrelin.shellmobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.pegaestrada.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pegaestrada";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "1.1.15";
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final String REACT_NATIVE_RELEASE_LEVEL = "stable";
}
