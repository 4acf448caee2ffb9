package com.zalnovio.app;

/**
 * This class represents the environment we are working in.
 */
public final class EnvironmentSettings {

    // The possible environment states:
    public static final int ENVIRONMENT_STATE_DEVELOPMENT = 0;
    public static final int ENVIRONMENT_STATE_QA = 1;
    public static final int ENVIRONMENT_STATE_PRODUCTION = 2;
    public static final String DEVELOPMENT_STRING = "DEV";
    public static final String QA_STRING = "QA";
    public static final String PRODUCTION_STRING = "PROD";

    /**
     * Constructor arguments, in order: logging, mock or offline mode, save to storage, colored log
     * lines. isOfflineModeAllowed is stored as shouldAppendMock and read back through allowMock.
     */
    private class EnvironmentAttributes {
        private boolean shouldLog;
        private boolean shouldAppendMock;
        private boolean shouldSaveToStorage;
        private boolean shouldOverrideColors;

        public EnvironmentAttributes(boolean isLoggable, boolean isOfflineModeAllowed, boolean shouldSaveToStorage, boolean overrideColors) {
            this.shouldLog = isLoggable;
            this.shouldAppendMock = isOfflineModeAllowed;
            this.shouldSaveToStorage = shouldSaveToStorage;
            this.shouldOverrideColors = overrideColors;
        }

        /**
         * If true, it represents the log should be allowed for the current environment.
         */
        public boolean isLoggable() {
            return this.shouldLog;
        }

        /**
         * If true, it represents the offline mode should be allowed for the current environment.
         */
        public boolean allowMock() {
            return this.shouldAppendMock;
        }

        /**
         * If true, it represents the values should be saved to storage
         */
        public boolean shouldSaveToStorage() {
            return this.shouldSaveToStorage;
        }

        /**
         * If true, it represents an override build configuration flag to determine if should show colored lines when logging
         */
        public boolean overrideColors() {
            return this.shouldOverrideColors;
        }
    }

    /**
     * Holds the current EnvironmentSettings class instance.
     */
    private static EnvironmentSettings sInstance;

    static {
        // Created eagerly and set to production, so the getters return production values before
        // the app calls setEnvironment.
        sInstance = new EnvironmentSettings();
        sInstance.setEnvironment(EnvironmentSettings.ENVIRONMENT_STATE_PRODUCTION);
    }

    /**
     * Holds the current environment state settings object.
     */
    private EnvironmentAttributes mAttributes;

    /**
     * Holds the current environment state.
     */
    private int mCurrentEnvironment;

    /**
     * No constructor allowed, singleton.
     */
    private EnvironmentSettings() {
        // Nothing.
    }

    //------------------------------------------------------
    // Public Statics
    //------------------------------------------------------

    /**
     * Returns the current environment settings class instance.
     */
    public static EnvironmentSettings getInstance() {
        return sInstance;
    }

    //------------------------------------------------------
    // Public Methods
    //------------------------------------------------------

    /**
     * Sets the appropriate environment.
     * <p/>
     * See implementation for more details.
     */
    public void setEnvironment(int environmentState) {

        int validState;
        EnvironmentAttributes attributes;

        // Define the allowed/denied parameters:
        switch (environmentState) {
            case ENVIRONMENT_STATE_DEVELOPMENT:
                attributes = new EnvironmentAttributes(true, true, true, true);
                validState = ENVIRONMENT_STATE_DEVELOPMENT;
                break;

            case ENVIRONMENT_STATE_QA:
                attributes = new EnvironmentAttributes(true, false, false, false);
                validState = ENVIRONMENT_STATE_QA;
                break;

            default:
                attributes = new EnvironmentAttributes(false, false, false, false);
                validState = ENVIRONMENT_STATE_PRODUCTION;
                break;
        }

        // Set them:
        mCurrentEnvironment = validState;
        // Never null after class initialization; the delegating getters depend on that.
        mAttributes = attributes;
    }

    /**
     * Returns the currently set environment.
     */
    public int getCurrentEnvironment() {
        return mCurrentEnvironment;
    }

    /**
     * returns the current Application environment
     *
     * @return {@link #DEVELOPMENT_STRING} if on development environment
     * @link #QA_STRING if on QA environment
     * @link #PRODUCTION_STRING if on Production environment
     */
    public String getCurrentEnvironmentString() {
        String value;
        switch (getCurrentEnvironment()) {
            case EnvironmentSettings.ENVIRONMENT_STATE_DEVELOPMENT:
                value = DEVELOPMENT_STRING;
                break;
            case EnvironmentSettings.ENVIRONMENT_STATE_QA:
                value = QA_STRING;
                break;
            default:
                value = PRODUCTION_STRING;
                break;
        }

        return value;
    }

    /**
     * If true, it represents the log should be allowed for the current environment.
     */
    public boolean isLoggable() {
        return mAttributes.isLoggable();
    }

    /**
     * If true, it represents the offline mode should be allowed for the current environment.
     */
    public boolean allowMock() {
        return mAttributes.allowMock();
    }

    /**
     * If true, it represents the values should be saved to device storage
     */
    public boolean shouldSaveToStorage() {
        return mAttributes.shouldSaveToStorage();
    }

    /**
     * If true, it represents an override build configuration flag to determine if should show colored lines when logging
     */
    public boolean overrideColors() {
        return mAttributes.overrideColors();
    }
}
