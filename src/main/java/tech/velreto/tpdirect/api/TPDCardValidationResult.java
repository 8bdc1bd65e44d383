/*
 * Holds the outcome of a card check: the detected card type and one flag each for number, expiry
 * date and CCV, filled through package-private setters and read through public getters.
 */
package tech.velreto.tpdirect.api;

/**
 * What TPDCard.validate found: card type and the validity of number, expiry date and CCV.
 */
public class TPDCardValidationResult {
    /**
     * Starts as Unknown, so a result whose type is never set reports Unknown; the three flags
     * start false.
     */
    private TPDCard.CardType cardType = TPDCard.CardType.Unknown;
    private boolean cardNumberValid;
    private boolean expiryDateValid;
    private boolean ccvValid;

    void setCardType(TPDCard.CardType cardType) { this.cardType = cardType; }
    void setCardNumberValid(boolean valid) { this.cardNumberValid = valid; }
    void setExpiryDateValid(boolean valid) { this.expiryDateValid = valid; }
    void setCCVValid(boolean valid) { this.ccvValid = valid; }

    public TPDCard.CardType getCardType() { return cardType; }
    public boolean isCardNumberValid() { return cardNumberValid; }
    public boolean isExpiryDateValid() { return expiryDateValid; }
    public boolean isCCVValid() { return ccvValid; }
}
