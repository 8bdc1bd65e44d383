package tech.velreto.tpdirect.constant;

/**
 * Leading digits CardTypeMapper matches, checked in the order JCB, Visa, MasterCard, American
 * Express.
 */
public class TPDConstants {
    public static final String[] PREFIXES_JCB = {"35", "2131", "1800"};
    public static final String[] PREFIXES_VISA = {"4"};
    public static final String[] PREFIXES_MASTERCARD = {"51", "52", "53", "54", "55", "22", "23", "24", "25", "26", "27"};
    public static final String[] PREFIXES_AMERICAN_EXPRESS = {"34", "37"};
}
