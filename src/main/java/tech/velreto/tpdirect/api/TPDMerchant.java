/*
 * Holds the merchant settings as a plain mutable bean with no validation. TPDGooglePay reads the
 * name, the supported card networks and the auth methods from it.
 */
package tech.velreto.tpdirect.api;

import tech.velreto.tpdirect.utils.CardTypeMapper;

public class TPDMerchant {
  private String merchantName;
  private String countryCode;
  private String currencyCode;
  private String publicKey;
  private String androidMerchantId;
  private String samsungMerchantId;
  /**
   * Has no default and stays null until one of the setters runs.
   */
  private TPDCard.CardType[] supportedNetworks;
  /**
   * Defaults to both auth methods, so the empty check in TPDGooglePay passes unless a caller
   * replaces this with null or an empty array.
   */
  private TPDCard.AuthMethod[] supportedAuthMethods = { TPDCard.AuthMethod.PanOnly, TPDCard.AuthMethod.Cryptogram3DS };

  public String getAndroidMerchantId() {
    return androidMerchantId;
  }

  public String getCountryCode() {
    return countryCode;
  }

  public String getCurrencyCode() {
    return currencyCode;
  }

  public String getMerchantName() {
    return merchantName;
  }

  public String getPublicKey() {
    return publicKey;
  }

  public String getSamsungMerchantId() {
    return samsungMerchantId;
  }

  public TPDCard.AuthMethod[] getSupportedAuthMethods() {
    return supportedAuthMethods;
  }

  public TPDCard.CardType[] getSupportedNetworks() {
    return supportedNetworks;
  }

  public void setAndroidMerchantId(String androidMerchantId) {
    this.androidMerchantId = androidMerchantId;
  }

  public void setCountryCode(String countryCode) {
    this.countryCode = countryCode;
  }

  public void setCurrencyCode(String currencyCode) {
    this.currencyCode = currencyCode;
  }

  public void setMerchantName(String merchantName) {
    this.merchantName = merchantName;
  }

  public void setPublicKey(String publicKey) {
    this.publicKey = publicKey;
  }

  public void setSamsungMerchantId(String samsungMerchantId) {
    this.samsungMerchantId = samsungMerchantId;
  }

  public void setSupportedAuthMethods(TPDCard.AuthMethod[] supportedAuthMethods) {
    this.supportedAuthMethods = supportedAuthMethods;
  }

  /**
   * Converts the integer card constants one by one through CardTypeMapper, keeping their order and
   * count. A null array throws NullPointerException.
   */
  @Deprecated
  public void setSupportedNetworks(int[] supportedNetworks) {
    TPDCard.CardType[] cardTypes = new TPDCard.CardType[supportedNetworks.length];
    for (int i = 0; i < cardTypes.length; i++) {
      cardTypes[i] = CardTypeMapper.getCardTypeEnumByGooglePayCardType(supportedNetworks[i]);
    }
    this.supportedNetworks = cardTypes;
  }

  /**
   * Stores the caller's array itself, so later changes to that array show up here.
   */
  public void setSupportedNetworks(TPDCard.CardType[] supportedNetworks) {
    this.supportedNetworks = supportedNetworks;
  }
}
