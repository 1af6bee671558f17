package app.valdevik;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "app.valdevik.sgtpreview";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "0.2.0-dev06";
    public static final boolean PRODUCTION_MODE = true;
    public static final String API_ORIGIN = "https://api.backend.example";
    public static final String IDENTITY_ORIGIN = "https://api.backend.example";
    public static final boolean PRODUCTION_CONFIGURED = true;
    public static final String PRODUCTION_APP_NAME = "LoopKivo Test";
    public static final boolean PROXY_CLAIM_ENABLED = false;
    public static final boolean PAYMENTS_ENABLED = false;
    public static final boolean REAL_TRANSACTIONS_ENABLED = false;
}
