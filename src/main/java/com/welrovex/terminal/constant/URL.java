/*
 * Holds the service's relative endpoint paths as string constants, covering auth, ad publishing
 * and editing, billing top-ups, base data lookups, device tokens, logging, feedback and forms.
 */
package com.welrovex.terminal.constant;

public class URL {
    /**
     * Most paths end in a slash, but PUBLISHING_LIST, PUBLICATIONS, COMM_SECTION, BALANCE, PHOTO
     * and EDIT_PUBLICATION do not, so text appended to those gets no separator from the constant.
     */
    public static final String AUTH = "v1.1/auth/";
    public static final String PUBLISHING_LIST = "v1.1/ad/edition";
    public static final String PUBLICATIONS = "v1.1/ad/publication";
    public static final String COMM_SECTION = "v1.1/ad/commercialsection";
    public static final String PUBLISH_FORM = "v1.1/ad/add/";
    public static final String BALANCE = "v1.1/billing/balance";
    /**
     * This is the only path without the v1.1/ version prefix.
     */
    public static final String LOTTERY_SITE = "lottery/";
    public static final String SEND_GCM_ID = "v1.1/base/token/";
    public static final String REMOVE_GCM_ID = "v1.1/base/tokendelete/";
    public static final String ERROR_REPORT = "v1.1/log/";
    public static final String OBJECTS = "v1.1/stat/agent/";
    public static final String COUNTER = "v1.1/base/counter/";
    public static final String UNZIP = "v1.1/unarchive/";
    public static final String UPDATE_STREETS = "v1.1/base/list/street/";
    public static final String NEAREST = "v1.1/base/near/";
    public static final String NEWS = "v1.1/base/start/";
    public static final String FEEDBACK = "v1.1/feedback/";
    public static final String EMLS_ID = "v1.1/base/emlsid/";
    public static final String CHECK_REMOVED = "v1.1/base/deleted/";
    public static final String BALANCE_ASSIST = "v1.1/billing/moneyaddassist/";
    public static final String BALANCE_MOBILE = "v1.1/billing/moneyaddmobile/";
    public static final String BALANCE_QIWI = "v1.1/billing/moneyaddqiwi/";
    public static final String AGENTS = "v1.1/base/agent/";
    public static final String PHOTO = "v1.1/photo";
    public static final String EDIT_PUBLICATION = "v1.1/ad/edit";

    /**
     * These two sit directly under v1.1/, apart from the ad/edit and ad/add/ paths above.
     */
    public static final String EDIT = "v1.1/formedit/";
    public static final String ADD = "v1.1/formadd/";
}
