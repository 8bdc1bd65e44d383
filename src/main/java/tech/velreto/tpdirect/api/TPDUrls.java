/*
 * Holds the payment gateway's base addresses and its endpoint paths. Each path starts with a slash
 * and no base ends with one, so a full endpoint is a base joined to a path by plain concatenation.
 */
package tech.velreto.tpdirect.api;

public class TPDUrls {
    /**
     * The base fields are protected static but not final, so code in this package or a subclass
     * can reassign them at runtime; the endpoint paths further down are final constants.
     */
    protected static String SANDBOX_URL = "https://sandbox.payment-gateway.example/tpc";
    protected static String PRODUCTION_URL = "https://prod.payment-gateway.example/tpc";
    protected static String LOG_PRODUCTION_URL = "https://js.payment-gateway.example";

    protected static final String GET_PRIME_URL = "/directpay/getprimeforapp";
    protected static final String GET_LINE_PAY_PRIME_URL = "/line-pay/get-prime";
    protected static final String GET_ANDROID_PAY_PRIME_URL = "/androidpay/getprime";
    protected static final String GET_FRAUD_ID_URL = "/get_fraud_id";
    protected static final String GET_SAMSUNG_PAY_PRIME_URL = "/samsung-pay/get-prime-mobile";
    protected static final String GET_GOOGLE_PAY_PRIME_URL = "/google-pay/get-prime";
    protected static final String CONFIRM_LINE_PAY_URL = "/redirect/line-pay/mobile";
    protected static final String LOG_URL = "/log";
    protected static String FRAUD_PRODUCTION_URL = "https://fraud.payment-gateway.example";
    protected static String REDIRECT_SANDBOX_URL = "https://sandbox-redirect.payment-gateway.example";
    protected static String REDIRECT_PRODUCTION_URL = "https://prod-redirect.payment-gateway.example";
}
