/*
 * Lazily built singleton that maps Samsung Pay SDK error codes to constant names, filled once by
 * reflection over SpaySdk's public fields.
 */
package tech.velreto.tpdirect.utils;

import com.samsung.android.sdk.samsungpay.v2.SpaySdk;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Names the Samsung Pay SDK error codes after the SDK's own ERROR_ constants, e.g. -7 gives
 * "ERROR_USER_CANCELED". A code the SDK does not define gives "UNKNOWN_ERROR".
 */
public class SamsungPayErrorCodeUtil {
    private static SamsungPayErrorCodeUtil instance;
    private final Map<Integer, String> names = new HashMap<>();

    private SamsungPayErrorCodeUtil() {
        for (Field field : SpaySdk.class.getFields()) {
            // Only public static int fields whose names start with ERROR_ qualify; if two
            // constants share a value, the one read later wins.
            if (field.getName().startsWith("ERROR_") && field.getType() == int.class && Modifier.isStatic(field.getModifiers())) {
                try {
                    // getInt(null) works because the field is static; a failed read is logged and
                    // skipped, leaving that code unnamed.
                    names.put(field.getInt(null), field.getName());
                } catch (IllegalAccessException e) {
                    SDKLog.e("SamsungPayErrorCodeUtil", "Can not read " + field.getName());
                }
            }
        }
    }

    /**
     * Synchronized, so concurrent first calls build the map only once.
     */
    public static synchronized SamsungPayErrorCodeUtil getInstance() {
        if (instance == null) {
            instance = new SamsungPayErrorCodeUtil();
        }
        return instance;
    }

    public String getErrorCodeName(int errorCode) {
        String name = names.get(errorCode);
        return name == null ? "UNKNOWN_ERROR" : name;
    }
}
