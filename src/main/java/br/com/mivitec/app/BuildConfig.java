package br.com.mivitec.app;

public final class BuildConfig {
  public static final String TMCE_BASE_URL = "https://www.radio-network.example/br/";
  public static final String APPLICATION_ID = "br.com.mivitec.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.1";
  public static final int VERSION_CODE = 121;
  public static final boolean DEBUG = false;
}
