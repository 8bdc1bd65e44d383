/*
 * Immutable holder for the card details returned with a prime. The constructor sets all eight
 * fields once, and each has a plain getter. Card type and funding are int codes. The other six,
 * including bin code, last four digits and country code, are strings kept exactly as given.
 */
package tech.velreto.tpdirect.api;

/**
 * Card details returned with a prime.
 */
public class TPDCardInfo {
    private final String binCode;
    private final String lastFour;
    private final String issuer;
    private final int cardType;
    private final int funding;
    private final String level;
    private final String country;
    private final String countryCode;

    /**
     * Parameters follow the field order and are stored without any check, so a null string stays
     * null.
     */
    public TPDCardInfo(String binCode, String lastFour, String issuer, int cardType, int funding, String level, String country, String countryCode) {
        this.binCode = binCode;
        this.lastFour = lastFour;
        this.issuer = issuer;
        this.cardType = cardType;
        this.funding = funding;
        this.level = level;
        this.country = country;
        this.countryCode = countryCode;
    }

    public String getBinCode() { return binCode; }
    public String getLastFour() { return lastFour; }
    public String getIssuer() { return issuer; }
    public int getCardType() { return cardType; }
    public int getFunding() { return funding; }
    public String getLevel() { return level; }
    public String getCountry() { return country; }
    public String getCountryCode() { return countryCode; }
}
