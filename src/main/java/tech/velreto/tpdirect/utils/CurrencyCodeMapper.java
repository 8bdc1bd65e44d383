/*
 * Turns a currency name into its three-digit numeric code, ignoring case, e.g. "usd" gives "840".
 * Unknown names and any exception, such as one from a null argument, fall back to "901".
 */
package tech.velreto.tpdirect.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 該類用來取的幣別 Code
 */

public class CurrencyCodeMapper {

    private static Map<String, String> currencyCodes;

    static {
        currencyCodes = new HashMap<>();
        currencyCodes.put("TWD", "901");
        currencyCodes.put("USD", "840");
    }

    public static String getCode(String currency){
        try{
            currency = currency.toUpperCase();

            if(  currencyCodes.containsKey( currency )  ){
                return currencyCodes.get( currency );
            }

            return "901";
        }
        catch (Exception e){
            return "901";
        }
    }
}
