/*
 * Static checks on merchant settings and card input, each returning true or false without changing
 * its arguments. Card numbers must have 15 or 16 digits, pass the Luhn checksum and have the
 * length that CardTypeMapper's type requires. Due dates, CCVs and geolocations are matched against
 * fixed patterns. isUriValid, isCCVValid and isGeoLocationValid throw NullPointerException on null
 * input instead of returning false.
 */
package tech.velreto.tpdirect.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tech.velreto.tpdirect.api.TPDCard;
import tech.velreto.tpdirect.utils.CardTypeMapper;

public class Validation {

    public static boolean isUriValid(String uri) {
        Pattern p = Pattern.compile("\\w+:\\/\\/\\w*[^\\s]+");
        Matcher m = p.matcher(uri);
        return m.matches();
    }

    public static boolean isValidLuhnNumber(StringBuffer number) {
        if (number == null) return false;
        boolean ctrl = true;
        int sum = 0;
        // Works from the rightmost digit. ctrl flips before each use, so the last digit is kept
        // and every second one to its left is doubled, with 9 taken off results above 9. For "18",
        // 8 + 1×2 = 10, a multiple of 10, so true. A non-digit returns false, and an empty buffer
        // sums to 0 and returns true.
        for (int i = number.length() - 1; i >= 0; i--) {
            char c = number.charAt(i);
            if (Character.isDigit(c)) {
                int tmp = Character.getNumericValue(c);
                if ((ctrl = !ctrl) == true) tmp *= 2;
                if (tmp > 9) tmp -= 9;
                sum += tmp;
            } else {
                return false;
            }
        }
        return (sum % 10 == 0);
    }

    /**
     * Check App Key, if App Key is null or equal to "NA" or length == 0, the function will return false.
     */
    public static boolean isAppKeyValid(String appKey) {
        if ((appKey == null) || (appKey.equals("NA")) || (appKey.equals(""))) return false;
        return true;
    }

    /**
     * Any nonzero id passes, negatives included.
     */
    public static boolean isAppIDValid(int appID) {
        return (appID != 0);
    }

    public static boolean isAppNameValid(String appName) {
        return (appName != null);
    }

    public static boolean isIdentifierValid(String identifier) {
        return (identifier != null);
    }

    public static boolean isCardNumberValid(StringBuffer cardNumber) {
        if (cardNumber == null) return false;

        // Luhn runs only after this digit pattern has matched.
        Pattern pattern = Pattern.compile("^\\d{15,16}$");
        Matcher matcher = pattern.matcher(cardNumber);

        boolean isValid = matcher.matches();
        if (isValid && !isValidLuhnNumber(cardNumber)) isValid = false;

        if (isValid) {
            // The length is rechecked against the type found from the number itself, so a 16-digit
            // number of type 4 fails even after passing Luhn.
            int cardType = CardTypeMapper.getCardTypeByPartialCardNumber(cardNumber);
            // card type 4 has 15-digit numbers, all others 16
            if (cardType == 4) {
                if (cardNumber.length() != 15) isValid = false;
            } else {
                if (cardNumber.length() != 16) isValid = false;
            }
        }
        return isValid;
    }

    public static boolean isDueDateValid(StringBuffer expiryYear, StringBuffer expiryMonth) {
        StringBuffer dueDateBuffer = new StringBuffer();
        dueDateBuffer.append("20");
        dueDateBuffer.append(expiryYear);
        dueDateBuffer.append(expiryMonth);

        // Year "25" with month "07" gives "202507", which matches; month "7" or "13" fails. Only
        // the format is checked, not whether the date has passed, and a null buffer is appended as
        // "null" and fails.
        Pattern pattern = Pattern.compile("^20\\d{2}(([0][1-9])|([1][0-2]))$");
        Matcher matcher = pattern.matcher(dueDateBuffer);

        boolean isValid = matcher.matches();
        dueDateBuffer.delete(0, dueDateBuffer.length());
        return isValid;
    }

    public static boolean isCCVValid(StringBuffer ccvBuffer) {
        // The whole buffer must be 3 or 4 digits.
        Pattern pattern = Pattern.compile("^\\d{3,4}$");
        Matcher matcher = pattern.matcher(ccvBuffer);
        return matcher.matches();
    }

    public static boolean isCardCCVAndCardTypeValid(StringBuffer ccvBuffer, TPDCard.CardType cardType) {

        if ((ccvBuffer == null) || (cardType == null)) return false;
        if (!(isCCVValid(ccvBuffer))) return false;
        // The CCV must have 4 digits for the card type tested here and 3 digits for every other
        // type.
        if (cardType.equals(TPDCard.CardType.AmericanExpress)) {
            if (ccvBuffer.length() != 4) return false;
        } else {
            if (ccvBuffer.length() != 3) return false;
        }
        return true;
    }

    public static boolean isGeoLocationValid(String geoLocation) {
        // Accepts "UNKNOWN" or a pair such as "(1.5,2.0)": digits only, a dot required in each
        // number, and no spaces or minus signs.
        Pattern pattern = Pattern.compile("^(\\(\\d*\\.\\d*,\\d*\\.\\d*\\)$)|^(UNKNOWN$)");
        Matcher matcher = pattern.matcher(geoLocation);
        return matcher.matches();
    }
}
