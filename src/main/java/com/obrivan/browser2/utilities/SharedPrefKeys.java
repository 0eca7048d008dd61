/*
 * Names the preference keys the app reads and writes, used as SharedPrefKeys.X.toString() the way
 * AccountType does. Each constant is built with a lowercase text, but toString returns the enum's
 * own name, so the stored key is, for example, "ACCOUNT_TYPE" rather than "account_type".
 */
package com.obrivan.browser2.utilities;

public enum SharedPrefKeys {
    CHANGELOG_VERSION_SHOWN("changelog_version_shown"),

    TIMES_RUN("times_run"),

    PASSCODE("passcode"),
    USE_LOCKSCREEN("use_lockscreen"),
    LAST_LOCKSCREEN_TIMESTAMP("last_lockscreen_timestamp"),

    IS_UPGRADED("is_upgraded"),
    IS_REGISTERED("is_registered"),
    IS_SPIRIT_MODE_ACTIVE("spirit_mode_active"),
    TIMESTAMP_ON_BROWSER_PAUSE("browseer_pause_timestamp"),
    CACHED_GOM_SERVER_IP("cached_gom_ip"),
    IS_PURCHASE_REGISTERED("unsent_purchase"),
    GOM_LOGIN("gom_login"),
    PURCHASE_JSON("purchase_json"),
    PREV_VERSION("prev_version"),
    PROXY_JSON_STR("proxy_json_str"),

    LOCKSCREEN_INTERVAL_CHOICE("lockscreen_interval"),

    HAS_LEFT_APP("has_left_app"),

    OPT_OUT_ANALYTICS("analytics_opt_out"),

    ADBLOCK_ENABLED("is_adblock_enabled"),

    READABILITY_TITLE_FONT_SIZE_IN_SP("readability_title"),
    READABILITY_BODY_FONT_SIZE_IN_SP("readability_body"),
    READABILITY_THEME("readability_theme"),

    IS_FROM_INTENT("is_from_intent"),
    SKIP_RESETTING_INTENT_ONE_TIME("skip_intent_reset_one_time"),
    SKIP_SETTING_INTENT_ONE_TIME("skip_intent_setting_one_time"),

    IS_BOOKMARK_USING_EXTERNAL_STORAGE("is_bookmark_using_external_storage"),

    IS_JAVELIN_ONBOARDED("is_javelin_onboarded"),
    BEEN_GIFTED("been_gifted"),

    HAS_SHOWN_SWIPE_TOOLTIP("has_shown_swipe_tooltip"),
    HAS_SHOWN_TABSWITCHER_TOOLTIP("has_shown_tabswitcher_tooltip"),

    HAS_SHOWN_FAILED_GIFT_TOOLTIP("has_shown_failed_gift_tooltip"),

    ACCOUNT_TYPE("account_type"),

    JAVELIN_PRO_PURCHASE_JSON("pro_purchase_json"),

    /**
     * AccountType stores this as a long; isInit treats zero, the default when absent, as not yet
     * initialised.
     */
    FIRST_USED("first_used_json"),

    LAST_SYNC_TIMESTAMP("last_sync"),

    HAS_SHOWN_JAVELIN_PRO_TOOLTIP("javelin_pro_shown_tooltip"),

    HAS_SENT_JAVELIN_PRO_PURCHASE("has_shown_javelin_purchase_json"),

    GIFT_URL("jav_pro_gift_url");

    private final String text;

    private SharedPrefKeys(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        // Enum.toString returns name(); returning text here instead would change every stored key,
        // and values already saved under the constant names would no longer be found.
        return super.toString();
    }
}
