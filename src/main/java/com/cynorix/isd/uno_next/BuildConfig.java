package com.cynorix.isd.uno_next;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.cynorix.isd.uno_next_eng";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "eng";
  public static final int VERSION_CODE = 34;
  public static final String VERSION_NAME = "1.2.04-engineer";
  public static final boolean ENG_MODE = true;
}
