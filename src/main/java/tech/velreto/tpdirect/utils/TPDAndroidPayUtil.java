/*
 * Turns the library's merchant, consumer and cart objects into Google wallet requests. The masked
 * and full requests both get their cart from the same private createCart, so line items and totals
 * match between the two steps. The full request also takes a Google transaction id and a currency
 * code, which the caller supplies.
 */
package tech.velreto.tpdirect.utils;

import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.WalletConstants;

import java.util.ArrayList;
import java.util.List;

import tech.velreto.tpdirect.api.TPDCart;
import tech.velreto.tpdirect.api.TPDConsumer;
import tech.velreto.tpdirect.api.TPDMerchant;

/**
 * Builds the Android Pay wallet requests from the merchant, the consumer and the cart.
 */
@SuppressWarnings("deprecation")
public class TPDAndroidPayUtil {

    /**
     * The wallet returns a network token encrypted with the merchant's public key.
     */
    public static MaskedWalletRequest createMaskedWalletRequest(TPDMerchant merchant, TPDConsumer consumer, TPDCart cart) {
        // The estimated total and the cart total both come from calculateCartTotal, e.g. 2 x
        // "1.25" and 1 x "3" give "5.50" in each. The merchant's currency code labels the request,
        // the cart and every line item.
        return MaskedWalletRequest.newBuilder()
                .setMerchantName(merchant.getMerchantName())
                .setPhoneNumberRequired(consumer.isPhoneNumberRequired())
                .setShippingAddressRequired(consumer.isShippingAddressRequired())
                .setCurrencyCode(merchant.getCurrencyCode())
                .setEstimatedTotalPrice(cart.calculateCartTotal())
                .setCart(createCart(cart, merchant.getCurrencyCode()))
                .setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters.newBuilder()
                        .setPaymentMethodTokenizationType(WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_NETWORK_TOKEN)
                        .addParameter("publicKey", merchant.getPublicKey())
                        .build())
                .build();
    }

    /**
     * currencyCode is passed in rather than read from a merchant, so it has to match the code used
     * for the masked request to keep the carts alike.
     */
    public static FullWalletRequest createFullWalletRequest(TPDCart cart, String googleTransactionId, String currencyCode) {
        return FullWalletRequest.newBuilder()
                .setGoogleTransactionId(googleTransactionId)
                .setCart(createCart(cart, currencyCode))
                .build();
    }

    /**
     * Each item becomes a LineItem with its quantity as a string and its unit and total prices as
     * plain decimal strings; an empty cart gives no line items and a total of "0".
     */
    private static Cart createCart(TPDCart cart, String currencyCode) {
        List<LineItem> lineItems = new ArrayList<>();
        for (TPDCart.Item item : cart.getItems()) {
            lineItems.add(LineItem.newBuilder()
                    .setCurrencyCode(currencyCode)
                    .setDescription(item.getDescription())
                    .setQuantity(String.valueOf(item.getQuantity()))
                    .setUnitPrice(item.getUnitPrice())
                    .setTotalPrice(item.getTotalPrice())
                    .build());
        }
        return Cart.newBuilder()
                .setCurrencyCode(currencyCode)
                .setTotalPrice(cart.calculateCartTotal())
                .setLineItems(lineItems)
                .build();
    }
}
