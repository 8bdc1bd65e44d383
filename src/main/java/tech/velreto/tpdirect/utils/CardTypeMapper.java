/*
 * Maps card details to the SDK's card type: a partial card number is matched against the
 * TPDConstants prefix lists, or a Samsung Pay type string is compared, giving codes 1 to 4 or 0
 * for no match. Those codes, or Google Pay's own numbers, are then turned into TPDCard.CardType
 * values.
 */
package tech.velreto.tpdirect.utils;

import java.util.Arrays;

import tech.velreto.tpdirect.api.TPDCard;
import tech.velreto.tpdirect.constant.TPDConstants;

/**
 * 該類用來取得卡別常數
 */

public class CardTypeMapper {

    /**
     * 判斷 prefix 是否符合
     * @return boolean
     */
    private static boolean hasPrefix(StringBuffer unknownPrefix, String refPrefix){

        int unknownLength = unknownPrefix.length();
        char[] refPrefixChars = refPrefix.toCharArray();

        int i = 0;
        int n = refPrefix.length();

        // A buffer shorter than refPrefix never matches, e.g. "35" against "3528". An empty
        // refPrefix matches any buffer, because the loop below never runs.
        if (unknownLength - n < 0) {
            return false;
        }

        char[] unknownPrefixChar = new char[unknownLength];
        unknownPrefix.getChars(0, unknownPrefix.length(), unknownPrefixChar, 0);

        while (--n >= 0) {
            char c = unknownPrefixChar[i++];
            if (c != refPrefixChars[i - 1]) {
                // The copied digits are overwritten with '0' before each return so they do not
                // remain in that array.
                Arrays.fill(unknownPrefixChar,'0');
                return false;
            }
        }

        Arrays.fill(unknownPrefixChar,'0');

        return true;
    }

    /**
     * 判斷 Card Number 的開頭和哪種 Prefix 相符
     * @return boolean
     */
    private static boolean hasAnyPrefix(StringBuffer cardNumberPrefix, String... prefixes){

        // Null input means no match, and the first matching prefix ends the search.
        if( cardNumberPrefix == null || prefixes == null ){
            return false;
        }

        for( String prefix : prefixes ){
            if( hasPrefix(cardNumberPrefix, prefix) ){
                return true;
            }
        }

        return false;
    }

    /**
     * 依照部分卡號取得卡別
     * @param cardNumberPrefix StringBuffer
     * @return cardType int
     */
    public static int getCardTypeByPartialCardNumber(StringBuffer cardNumberPrefix){

        // Lists are tried in the order JCB, Visa, MasterCard, American Express, so a number
        // matching prefixes of two lists gets the earlier one.
        if( hasAnyPrefix( cardNumberPrefix, TPDConstants.PREFIXES_JCB ) ){
            return 1;
        }
        else if( hasAnyPrefix( cardNumberPrefix, TPDConstants.PREFIXES_VISA ) ){
            return 2;
        }
        else if( hasAnyPrefix( cardNumberPrefix, TPDConstants.PREFIXES_MASTERCARD ) ){
            return 3;
        }
        else if( hasAnyPrefix( cardNumberPrefix, TPDConstants.PREFIXES_AMERICAN_EXPRESS ) ){
            return 4;
        }


        return 0;
    }

    /**
     * 依照 Samsung Pay 的 SDK 取得的卡別取得卡別
     * @param samsungPayCardType String
     * @return cardType int
     */
    public static int getCardTypeBySamsungPayCardType(String samsungPayCardType){

        // Comparison is case-sensitive. Besides the exact names, any string containing "MASTER" or
        // "AMERICANEXPRESS" matches, e.g. "MASTERCARD_DEBIT" gives 3, and there is no JCB branch.
        if( "VISA".equals( samsungPayCardType ) || "VI".equals( samsungPayCardType ) ){
            return 2;
        }
        else if( "MASTERCARD".equals( samsungPayCardType ) || "MC".equals( samsungPayCardType ) || samsungPayCardType.contains("MASTER") ){
            return 3;
        }
        else if( "AMEX".equals( samsungPayCardType ) || "AX".equals( samsungPayCardType ) || samsungPayCardType.contains("AMERICANEXPRESS") ){
            return 4;
        }

        return 0;
    }

    /**
     * 取得卡別的 Enum 值
     * @param cardType int
     * @return TPDCard.CardType
     */
    public static TPDCard.CardType getCardTypeEnumByCardType(int cardType){

        switch (cardType){
            case 4:
                return TPDCard.CardType.AmericanExpress;

            case 1:
                return TPDCard.CardType.JCB;

            case 3:
                return TPDCard.CardType.MasterCard;

            case 2:
                return TPDCard.CardType.Visa;

            default:
                return TPDCard.CardType.Unknown;
        }
    }

    /**
     * 取得卡別的 Enum 值
     * @param googlePayCardInfoCardType int
     * @return cardType TPDCard.CardType
     */
    public static TPDCard.CardType getCardTypeEnumByGooglePayCardType(int googlePayCardInfoCardType){

        // Google Pay 的卡別數值
        switch (googlePayCardInfoCardType){
            // Google Pay numbers brands differently: its 1 is American Express, while the SDK code
            // 1 is JCB, so its values must not go through getCardTypeEnumByCardType.
            case 1:
                return TPDCard.CardType.AmericanExpress;

            case 3:
                return TPDCard.CardType.JCB;

            case 4:
                return TPDCard.CardType.MasterCard;

            case 5:
                return TPDCard.CardType.Visa;

            default:
                return TPDCard.CardType.Unknown;
        }
    }
}
