package tech.velreto.tpdirect.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A device identifier made once and kept in the library's preferences, so it stays the same
 * across calls and restarts.
 */
public class Securities {

    public static String getIdentifier(Context context) {
        SharedPreferences sp = context.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
        String identifier = sp.getString("TPD_IDENTIFIER", null);
        if (identifier == null) {
            identifier = UUID.randomUUID().toString();
            sp.edit().putString("TPD_IDENTIFIER", identifier).apply();
        }
        return identifier;
    }
}
