package com.britenia.sunday;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.britenia.sunday";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sundayXwalkShafa";
  public static final String FLAVOR_channel = "shafa";
  public static final String FLAVOR_engine = "xwalk";
  public static final String FLAVOR_spapp = "sunday";
  public static final int VERSION_CODE = 53077;
  public static final String VERSION_NAME = "7.2.3077";
  public static final boolean DEBUG_PLUGIN = false;
  public static final String MarketCode = "2004";
  public static final String spCode = "";
  public static final boolean checkInstallThirdApp = true;
  public static final boolean checkNetworkOnLaunch = true;
  public static final boolean checkStorageOnLaunch = true;
  public static final String BUILD_DATE_TIME = "Sun Sep 01 10:39:20 CST 2024";
  public static final String ENTRY_PLATFORM = "zlzp";
  public static final boolean ENTRY_QUERY = false;
}
