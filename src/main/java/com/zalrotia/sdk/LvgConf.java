/*
 * Holds the SDK's app-wide settings: feature flags, screens to open, branding, the server
 * environment and the REST server. The private constructor leaves Builder as the only way to make
 * one. Each setter writes straight into the single instance the builder owns and returns the
 * builder for chaining; build hands that instance out. Settings that are never set keep Java
 * defaults (false, null, 0), except VoIP, which starts on.
 */
package com.zalrotia.sdk;

/**
 * SDK configuration, built once by the Application with {@link Builder} and read through
 * CommonSingleton.getLvgConf(). A plain value class: the SDK only reads it.
 */
public class LvgConf {

    /** Server environment the app talks to; it also prefixes the app's config string resources. */
    public enum Environment { HELLOLIVE, PRODUCTION }

    /**
     * Version of the REST API; APIServerConfiguration always asks for API_V2.
     */
    public enum APIVersion { API_V1, API_V2 }

    /** REST server the client talks to. */
    public static class ServerConf {
        /**
         * May be null, for example when the string resource holding it is missing; ServerConf does
         * not check it.
         */
        private final String baseUrl;
        private final String authBaseUrl;
        private final APIVersion apiVersion;

        /**
         * Private so a ServerConf comes only from build; all fields are final, so a conf never
         * changes after creation.
         */
        private ServerConf(String baseUrl, String authBaseUrl, APIVersion apiVersion) {
            this.baseUrl = baseUrl;
            this.authBaseUrl = authBaseUrl;
            this.apiVersion = apiVersion;
        }

        /**
         * @param authBaseUrl server of the auth endpoints; null when they live on baseUrl
         */
        public static ServerConf build(String baseUrl, String authBaseUrl, APIVersion apiVersion) {
            return new ServerConf(baseUrl, authBaseUrl, apiVersion);
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        /**
         * The fallback happens at read time: a conf built with base URL B and a null auth URL
         * returns B, while a non-null auth URL A returns A.
         */
        public String getAuthBaseUrl() {
            return authBaseUrl != null ? authBaseUrl : baseUrl;
        }

        public APIVersion getApiVersion() {
            return apiVersion;
        }
    }

    private String apiKey;
    private Class<?> openLinkActivity;
    private int companyLogoResource;
    private String copyright;
    /**
     * Backs both isBackBtnEnabled and isRenameBackButtonEnabled; setBackBtnEnabled writes it
     * together with backBtnName.
     */
    private boolean backBtnEnabled;
    private String backBtnName;
    private boolean showPoweredByZalrotia;
    private boolean showDisclaimerScreen;
    /**
     * The only field with a non-default starting value, so VoIP stays on unless
     * setVOIPEnabled(false) is called.
     */
    private boolean voipEnabled = true;
    /**
     * Null until setEnvironment is called; its lowercased name prefixes the app's config resource
     * names.
     */
    private Environment environment;
    private Class<?> agreementScreen;
    private String appName;
    private boolean forceManualSwitchRecordMode;
    private boolean forceProductionMode;
    private ServerConf serverConf;
    private boolean forceHideRecordMode;
    private boolean pitchGaugeFeatureEnabled;
    private String authority;
    private Class<?> splashActivityClass;
    private boolean authEnabled;
    private boolean backUpEnabled;
    private Class<?> backUpActivityClass;
    private boolean tipsFeatureEnabled;
    private boolean inspectorAvailableEnabled;
    /**
     * Byte limit, 0 unless set. The same setter writes it together with
     * validationAttachmentSizeEnabled.
     */
    private long validationAttachmentSize;
    private boolean validationAttachmentSizeEnabled;

    /**
     * Private so instances come only from Builder.
     */
    private LvgConf() {
    }

    public String getApiKey() {
        return apiKey;
    }

    /** Screen that opens deep links. */
    public Class<?> getOpenLinkActivity() {
        return openLinkActivity;
    }

    /** Drawable resource of the company logo. */
    public int getCompanyLogoResource() {
        return companyLogoResource;
    }

    public String getCopyright() {
        return copyright;
    }

    public boolean isBackBtnEnabled() {
        return backBtnEnabled;
    }

    /** Label of the back button; null for the default label. */
    public String getBackBtnName() {
        return backBtnName;
    }

    /** Whether screens put the app's own label on their back button (see setBackBtnEnabled). */
    public boolean isRenameBackButtonEnabled() {
        // Returns the same flag as isBackBtnEnabled, so the two always agree.
        return backBtnEnabled;
    }

    public boolean isShowPoweredByZalrotia() {
        return showPoweredByZalrotia;
    }

    public boolean isShowDisclaimerScreen() {
        return showDisclaimerScreen;
    }

    /** VoIP calls are on unless the app switches them off. */
    public boolean isVOIPEnabled() {
        return voipEnabled;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public Class<?> getAgreementScreen() {
        return agreementScreen;
    }

    public String getAppName() {
        return appName;
    }

    /** The user switches between recording and streaming by hand. */
    public boolean isForceManualSwitchRecordMode() {
        return forceManualSwitchRecordMode;
    }

    /** Behave as production whatever the environment. */
    public boolean isForceProductionMode() {
        return forceProductionMode;
    }

    public ServerConf getServerConf() {
        return serverConf;
    }

    /** The recording mode is not offered. */
    public boolean isForceHideRecordMode() {
        return forceHideRecordMode;
    }

    /** Pitch/roll gauge on the camera screens and in snapshots. */
    public boolean isPitchGaugeFeatureEnabled() {
        return pitchGaugeFeatureEnabled;
    }

    /** FileProvider authority used to share files. */
    public String getAuthority() {
        return authority;
    }

    public Class<?> getSplashActivityClass() {
        return splashActivityClass;
    }

    /** The user must log in. */
    public boolean isAuthEnabled() {
        return authEnabled;
    }

    public boolean isBackUpEnabled() {
        return backUpEnabled;
    }

    /** Screen opened from the backup notification. */
    public Class<?> getBackUpActivityClass() {
        return backUpActivityClass;
    }

    public boolean isTipsFeatureEnabled() {
        return tipsFeatureEnabled;
    }

    public boolean isInspectorAvailableEnabled() {
        return inspectorAvailableEnabled;
    }

    /** Whether attachments larger than {@link #getValidationAttachmentSize()} are refused. */
    public boolean isValidationAttachmentSizeEnabled() {
        return validationAttachmentSizeEnabled;
    }

    /** Largest attachment in bytes. */
    public long getValidationAttachmentSize() {
        return validationAttachmentSize;
    }

    public static class Builder {
        /**
         * Created once per builder; every setter changes this object, not a copy.
         */
        private final LvgConf conf = new LvgConf();

        public Builder setApiKey(String apiKey) {
            conf.apiKey = apiKey;
            return this;
        }

        public Builder setOpenLinkActivity(Class<?> activity) {
            conf.openLinkActivity = activity;
            return this;
        }

        public Builder setCompanyLogoResource(int drawableRes) {
            conf.companyLogoResource = drawableRes;
            return this;
        }

        public Builder setCopyright(String copyright) {
            conf.copyright = copyright;
            return this;
        }

        /**
         * @param name label of the back button; null for the default label
         */
        public Builder setBackBtnEnabled(boolean enabled, String name) {
            // Both values are replaced on each call, so passing null for name drops any label set
            // earlier.
            conf.backBtnEnabled = enabled;
            conf.backBtnName = name;
            return this;
        }

        public Builder setShowPoweredByZalrotia(boolean show) {
            conf.showPoweredByZalrotia = show;
            return this;
        }

        public Builder setShowDisclaimerScreen(boolean show) {
            conf.showDisclaimerScreen = show;
            return this;
        }

        public Builder setVOIPEnabled(boolean enabled) {
            conf.voipEnabled = enabled;
            return this;
        }

        public Builder setEnvironment(Environment environment) {
            conf.environment = environment;
            return this;
        }

        public Builder setAgreementScreen(Class<?> activity) {
            conf.agreementScreen = activity;
            return this;
        }

        public Builder setAppName(String appName) {
            conf.appName = appName;
            return this;
        }

        public Builder setForceManualSwitchRecordMode(boolean force) {
            conf.forceManualSwitchRecordMode = force;
            return this;
        }

        public Builder setForceProductionMode(boolean force) {
            conf.forceProductionMode = force;
            return this;
        }

        /**
         * Stored as given; if it is never called, getServerConf returns null.
         */
        public Builder setAPIServerConf(ServerConf serverConf) {
            conf.serverConf = serverConf;
            return this;
        }

        public Builder setForceHideRecordMode(boolean hide) {
            conf.forceHideRecordMode = hide;
            return this;
        }

        public Builder setEnablePitchGaugeFeature(boolean enabled) {
            conf.pitchGaugeFeatureEnabled = enabled;
            return this;
        }

        public Builder setAuthority(String authority) {
            conf.authority = authority;
            return this;
        }

        public Builder setSplashActivityClass(Class<?> activity) {
            conf.splashActivityClass = activity;
            return this;
        }

        public Builder setAuthEnabled(boolean enabled) {
            conf.authEnabled = enabled;
            return this;
        }

        /**
         * The flag and the target screen are set together; a null activity clears the screen
         * whatever the flag.
         */
        public Builder setBackUpEnabled(boolean enabled, Class<?> activity) {
            conf.backUpEnabled = enabled;
            conf.backUpActivityClass = activity;
            return this;
        }

        public Builder setTipsFeatureEnabled(boolean enabled) {
            conf.tipsFeatureEnabled = enabled;
            return this;
        }

        public Builder setInspectorAvailableEnable(boolean enabled) {
            conf.inspectorAvailableEnabled = enabled;
            return this;
        }

        /**
         * Size comes first and the flag second; the size is stored even when enabled is false.
         */
        public Builder setValidationAttachmentSizeEnabled(long maxBytes, boolean enabled) {
            conf.validationAttachmentSize = maxBytes;
            conf.validationAttachmentSizeEnabled = enabled;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy, so repeated calls give the same object
         * and later setter calls show up in it.
         */
        public LvgConf build() {
            return conf;
        }
    }
}
