// Stand-in for the Google Pay card requirements (the allowed card networks).
package com.google.android.gms.wallet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * Keeps only the allowed card networks, in json; Google Pay's class also offers prepaid-card and
 * billing-address settings.
 */
public final class CardRequirements {
    final JSONObject json = new JSONObject();
    private final JSONArray allowedCardNetworks = new JSONArray();

    private CardRequirements() {
        try {
            json.put("allowedCardNetworks", allowedCardNetworks);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final CardRequirements requirements = new CardRequirements();

        public Builder addAllowedCardNetworks(Collection<Integer> cardNetworks) {
            for (int network : cardNetworks) {
                requirements.allowedCardNetworks.put(network);
            }
            return this;
        }

        public CardRequirements build() {
            return requirements;
        }
    }
}
