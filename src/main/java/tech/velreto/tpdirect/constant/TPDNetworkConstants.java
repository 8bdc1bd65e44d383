/*
 * Collects the status values and the request and response field names used when talking to the
 * payment gateway. They are grouped by feature: common card and device fields, LINE Pay, Android
 * Pay, Samsung Pay, Google Pay, log reports, dash data and the fraud id request.
 */
package tech.velreto.tpdirect.constant;

/**
 * All variables for networkd request / return.
 */
public class TPDNetworkConstants {
    /**
     * NETWORK_OK equals the standard HTTP success status 200, while TPC_OK is a separate value of
     * zero, so the two cannot stand in for each other in a comparison.
     */
    public static final int TPC_OK = 0;
    public static final int NETWORK_OK = 200;
    public static final String KEY_RESPOND_CODE = "respcode";
    public static final int END_OF_LIST = 2;
    public static final int STATUS_LINE_PAY_ORDER_CANCELED = 924;

    // * FUNCTION Common ENUM * //
    public static final String ARG_APPID = "appid";
    /**
     * Key spelling varies by group: this common group joins words without separators, most later
     * groups use underscores, and the Android Pay and Google Pay groups use camel case. A key
     * therefore cannot be derived from its constant name and must be copied exactly as written.
     */
    public static final String ARG_APPKEY = "appkey";
    public static final String ARG_APPNAME = "appname";
    public static final String ARG_CARDNUMBER = "cardnumber";
    public static final String ARG_CARDCCV = "cardccv";
    public static final String ARG_CARDDUEDATE = "cardduedate";
    public static final String ARG_FRAUDID = "fraudid";
    public static final String ARG_OSVERSION = "osversion";
    public static final String ARG_DEVICEMODEL = "devicemodel";
    public static final String ARG_DEVICETYPE = "devicetype";
    public static final String ARG_SDKVERSION = "sdkversion";
    public static final String ARG_GEOLOC = "geoloc";
    public static final String ARG_IDENTIFIER = "identifier";

    // * FUNCTION LINE Pay ENUM * //
    public static final String ARG_CONFIRM_LINE_PAY_ACTION = "action";
    public static final String ARG_CONFIRM_LINE_PAY_URL_ID = "url_id";

    // * FUNCTION LINE Pay Return * //
    public static final String ARG_LINE_PAY_PRIME_MERCHANT_APP_LAUNCH_URI = "merchant_app_launch_uri";
    public static final String ARG_LINE_PAY_PRIME_CAN_OPEN_LINE_APP = "can_open_line_app";

    // * FUNCTION Android Pay ENUM * //
    public static final String ARG_ANDROID_PAY_PRIME_ENCRYPTED_MESSAGE = "encryptedMessage";
    public static final String ARG_ANDROID_PAY_PRIME_EPHEMERAL_PUBLIC_KEY = "ephemeralPublicKey";
    public static final String ARG_ANDROID_PAY_PRIME_TAG = "tag";

    // * FUNCTION Samsung Pay ENUM * //
    public static final String ARG_SAMSUNG_PAY_SAMSUNG_MERCHANT_ID = "samsung_merchant_id";

    // * FUNCTION Samsung Pay Return * //
    public static final String ARG_SAMSUNG_PAY_PRIME_VERSION = "version";
    /**
     * This key holds the same string, "type", as ARG_LOG_REPORT_TYPE, and other keys also repeat
     * across groups. Because they are separate constants, editing one group's value leaves the
     * other's untouched.
     */
    public static final String ARG_SAMSUNG_PAY_PRIME_TYPE = "type";
    public static final String ARG_SAMSUNG_PAY_PRIME_DATA = "data";
    public static final String ARG_SAMSUNG_PAY_PRIME_CARD_BRAND = "card_brand";
    public static final String ARG_SAMSUNG_PAY_PRIME_CARD_LAST_FOUR = "card_last_four";

    // * FUNCTION GooglePay Return * //
    public static final String ARG_GOOGLE_PAY_PRIME_PROTOCOL_VERSION = "protocolVersion";
    public static final String ARG_GOOGLE_PAY_PRIME_SIGNATURE = "signature";

    // * FUNCTION TPDLogReporter ENUM * //
    public static final String ARG_LOG_REPORT_TYPE = "type";
    public static final String ARG_LOG_REPORT_DEVICE = "device";
    public static final String ARG_LOG_REPORT_NAME = "name";
    public static final String ARG_LOG_REPORT_MSG = "msg";
    public static final String ARG_LOG_REPORT_APP_ID = "app_id";
    public static final String ARG_LOG_REPORT_ANDROID_MERCHANT_ID = "android_merchant_id";
    public static final String ARG_LOG_REPORT_STATUS = "status";
    public static final String ARG_LOG_REPORT_RESPONSE = "response";
    public static final String ARG_LOG_REPORT_SDK_VERSION = "sdk_version";
    /**
     * This key and ARG_FRAUD_ID_STORED_C1 both name the field c1. In TPDSetup, c1 is read from the
     * fraud id response and stored under TPD_C1 in the preferences.
     */
    public static final String ARG_LOG_REPORT_STORED_C1 = "c1";
    public static final String ARG_LOG_REPORT_SERVER_TYPE = "server_type";
    public static final String ARG_LOG_REPORT_APP_KEY = "app_key";
    public static final String ARG_LOG_REPORT_PACKAGE_NAME = "package_name";
    public static final String ARG_LOG_REPORT_USER_INFO = "user_info";
    public static final String ARG_LOG_REPORT_ANDROID_PUB_KEY = "android_pub_key";
    public static final String ARG_LOG_REPORT_OS_VERSION = "os_version";
    public static final String ARG_LOG_REPORT_GET_PRIME_TYPE = "get_prime_type";
    /**
     * The value is the same string as ARG_DASH_PLATFORM_TYPE, so log reports and dash data send
     * the platform under one field name.
     */
    public static final String ARG_LOG_REPORT_PLATEFORM_TYPE = "platform_type";

    // * DASH Data ENUM * //
    public static final String ARG_DASH_PLATFORM_TYPE = "platform_type";
    public static final String ARG_DASH_APP_NAME = "app_name";
    public static final String ARG_DASH_APP_ID = "app_id";
    public static final String ARG_DASH_APP_KEY = "app_key";
    public static final String ARG_DASH_FRAUD_ID = "fraud_id";
    public static final String ARG_DASH_PAY_TOKEN_DATA = "pay_token_data";
    public static final String ARG_DASH_ANDROID_MERCHANT_ID = "android_merchant_id";

    // * TPD Fraud ID ENUM * //
    public static final String ARG_FRAUD_ID_USER_PLATFORM = "user_platform";
    public static final String ARG_FRAUD_ID_SDK_VERSION_NAME = "sdk_version_name";
    public static final String ARG_FRAUD_ID_OS_VERSION = "os_version";
    public static final String ARG_FRAUD_ID_IDS = "ids";
    public static final String ARG_FRAUD_ID_STORED_C1 = "c1";
    public static final String ARG_FRAUD_ID_SERVER_TYPE = "server_type";
    public static final String ARG_FRAUD_ID_PACKAGE_NAME = "package_name";
    public static final String ARG_FRAUD_ID_UNIQUE_ID = "unique_id";
    public static final String ARG_FRAUD_ID_ANDROID_ID = "android_id";
    public static final String ARG_FRAUD_ID_IMEI = "imei";
    public static final String ARG_FRAUD_ID_USER_INFO = "user_info";
    public static final String ARG_FRAUD_ID_IDENTIFIER = "identifier";
    public static final String ARG_FRAUD_ID_DEVICE_BRAND = "brand";
    public static final String ARG_FRAUD_ID_MANUFACTURER = "manufacturer";
    public static final String ARG_FRAUD_ID_DEVICE_MODEL = "model";
    public static final String ARG_FRAUD_ID_DEVICE_SERIAL = "serial";
    public static final String ARG_FRAUD_ID_DEVICE_PRODUCT = "product";
    public static final String ARG_FRAUD_ID_DEVICE_DEVICE = "device";
}
