/*
 * Three independent flags telling the wallet request which buyer details to collect; each starts
 * false and changes only through its setter.
 */
package tech.velreto.tpdirect.api;

/**
 * What the wallet must ask the buyer for. Nothing is required by default.
 */
public class TPDConsumer {
    private boolean emailRequired;
    /**
     * Passed to the masked wallet request by TPDAndroidPayUtil, as is the phone number flag.
     */
    private boolean shippingAddressRequired;
    private boolean phoneNumberRequired;

    public boolean isEmailRequired() {
        return emailRequired;
    }

    public boolean isShippingAddressRequired() {
        return shippingAddressRequired;
    }

    public boolean isPhoneNumberRequired() {
        return phoneNumberRequired;
    }

    public void setEmailRequired(boolean emailRequired) {
        this.emailRequired = emailRequired;
    }

    public void setShippingAddressRequired(boolean shippingAddressRequired) {
        this.shippingAddressRequired = shippingAddressRequired;
    }

    public void setPhoneNumberRequired(boolean phoneNumberRequired) {
        this.phoneNumberRequired = phoneNumberRequired;
    }
}
