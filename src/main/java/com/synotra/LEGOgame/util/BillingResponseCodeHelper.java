package com.synotra.LEGOgame.util;

/**
 * Response codes of the billing library with their numeric ids. An id that is not listed maps to
 * ERROR.
 */
public enum BillingResponseCodeHelper {
    SERVICE_TIMEOUT(-3),
    FEATURE_NOT_SUPPORTED(-2),
    SERVICE_DISCONNECTED(-1),
    OK(0),
    USER_CANCELED(1),
    SERVICE_UNAVAILABLE(2),
    BILLING_UNAVAILABLE(3),
    ITEM_UNAVAILABLE(4),
    DEVELOPER_ERROR(5),
    ERROR(6),
    ITEM_ALREADY_OWNED(7),
    ITEM_NOT_OWNED(8);

    private final int id;

    BillingResponseCodeHelper(int id) {
        this.id = id;
    }

    public static BillingResponseCodeHelper fromId(int id) {
        for (BillingResponseCodeHelper code : values()) {
            if (code.id == id) {
                return code;
            }
        }
        return ERROR;
    }
}
