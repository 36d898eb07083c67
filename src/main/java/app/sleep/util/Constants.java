package app.sleep.util;

/**
 * App-wide constants: the billing key parts, the condition names offered in the profile, the
 * store's product ids and the sample medication names shown to free users.
 */
public abstract class Constants {

    // The billing key parts are not part of this source tree; they stay empty.
    static final String keyPart1 = "";
    static final String keyPart2 = "";
    static final String keyPart3 = "";
    static final String keyPart4 = "";
    static final String keyPart5 = "";

    public static final String[] CONDITIONS = {
            "Insomnia", "Sleep apnea", "Restless legs", "Narcolepsy", "Anxiety", "Depression",
            "Chronic pain", "Shift work"
    };

    // Entries 0-3 and 8-11 are the 1, 3, 6 and 12 month plans of the two price sets StoreActivity
    // chooses between; 4-7 follow the same scheme.
    public static final String[] SKU_IDS = {
            "slp_sub_1m", "slp_sub_3m", "slp_sub_6m", "slp_sub_12m",
            "slp_sub_1m_2020", "slp_sub_3m_2020", "slp_sub_6m_2020", "slp_sub_12m_2020",
            "slp_sub_1m_2021", "slp_sub_3m_2021", "slp_sub_6m_2021", "slp_sub_12m_2021"
    };

    public static final String[] PLACEHOLDER_MEDICATIONS = {"Melatonin", "Zolpidem", "Valerian"};
}
