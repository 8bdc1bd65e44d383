/*
 * Drives the older Google wallet (Android Pay) checkout and turns its result into a prime. The
 * caller first runs canUserPayWithNetworks, which builds the shared GoogleApiClient and asks
 * whether the user can pay with the chosen card networks. generateBuyButton then shows a wallet
 * fragment that requests a masked wallet, confirmWallet asks for the full wallet, and getPrime
 * sends that wallet's payment token through TPDAPIHelper. This object is its own TPDTaskListener,
 * so the answer returns to onTaskSuccess or onTaskFailed. Those methods call the stored token
 * callbacks and then fetch a fraud id, whose c1 value is saved in TPDSetup for later requests.
 */
package tech.velreto.tpdirect.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.android.gms.wallet.fragment.SupportWalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.R;
import tech.velreto.tpdirect.callback.TPDAndroidPayListener;
import tech.velreto.tpdirect.callback.TPDTokenFailureCallback;
import tech.velreto.tpdirect.callback.TPDTokenSuccessCallback;
import tech.velreto.tpdirect.constant.TPDErrorConstants;
import tech.velreto.tpdirect.exception.TPDAndroidPayException;
import tech.velreto.tpdirect.model.TPDTaskListener;
import tech.velreto.tpdirect.utils.SDKLog;
import tech.velreto.tpdirect.utils.TPDAndroidPayUtil;

@SuppressWarnings("deprecation")
@Deprecated
public class TPDAndroidPay implements GoogleApiClient.OnConnectionFailedListener, TPDTaskListener {

    /**
     * Wallet environment for both the client and the default fragment; it stays ENVIRONMENT_TEST
     * unless the constructor sees Production.
     */
    private int environment = WalletConstants.ENVIRONMENT_TEST;
    private GoogleApiClient googleApiClient;
    private FragmentActivity activity;
    private SupportWalletFragment walletFragment;
    private TPDAndroidPayListener tpdAndroidPayListener;
    private String paymentToken;
    /**
     * Set again by each getPrime call, so the answer to an earlier request is delivered to
     * whichever pair was stored last.
     */
    private TPDTokenSuccessCallback tpdTokenSuccessCallback;
    private TPDTokenFailureCallback tpdTokenFailureCallback;
    private Context context;
    private TPDMerchant tpdMerchant;
    private TPDConsumer tpdConsumer;
    private TPDSetup tpdSetup;

    /**
     * @param activity    The activity must extend FragmentActivity.
     * @param tpdMerchant For Android Pay
     * @param tpdConsumer For Android Pay
     */
    @Deprecated
    public TPDAndroidPay(FragmentActivity activity, TPDMerchant tpdMerchant, TPDConsumer tpdConsumer) {
        // With any null argument only an error is logged and every field keeps its default, so
        // activity, context and tpdMerchant stay null for every later call.
        if (activity == null || tpdMerchant == null || tpdConsumer == null) {
            Log.e("TPDAndroidPay", "Incomplete parameters for TPDAndroidPay constructor.");

        } else {
            this.tpdMerchant = tpdMerchant;
            this.tpdConsumer = tpdConsumer;
            // The server type is read once here, so changing it in TPDSetup later does not move an
            // existing instance between test and production.
            this.environment = TPDSetup.getServerType().equals(TPDServerType.Production) ? WalletConstants.ENVIRONMENT_PRODUCTION : WalletConstants.ENVIRONMENT_TEST;
            this.activity = activity;
            // The application context, not the activity, is kept for TPDSetup lookups and reports.
            context = activity.getApplicationContext();
            tpdSetup = TPDSetup.getInstance(context);
        }
    }

    /**
     * Builds an array of the same length and order, mapping each type's getValue() to a wallet
     * constant: 1 to JCB, 2 to Visa, 3 to Mastercard, 4 to Amex, and 0 or any other value to
     * CARD_NETWORK_OTHER. For example, types with values {2, 7} give {CARD_NETWORK_VISA,
     * CARD_NETWORK_OTHER}.
     */
    private int[] toCardNetworkIds(TPDCard.CardType[] cardTypes) {
        int[] cardNetworkIds = new int[cardTypes.length];
        for (int i = 0; i < cardTypes.length; i++) {
            switch (cardTypes[i].getValue()) {
                case 0:
                    cardNetworkIds[i] = WalletConstants.CARD_NETWORK_OTHER;
                    break;
                case 1:
                    cardNetworkIds[i] = WalletConstants.CARD_NETWORK_JCB;
                    break;
                case 2:
                    cardNetworkIds[i] = WalletConstants.CARD_NETWORK_VISA;
                    break;
                case 3:
                    cardNetworkIds[i] = WalletConstants.CARD_NETWORK_MASTERCARD;
                    break;
                case 4:
                    cardNetworkIds[i] = WalletConstants.CARD_NETWORK_AMEX;
                    break;
                default:
                    cardNetworkIds[i] = WalletConstants.CARD_NETWORK_OTHER;
            }
        }
        return cardNetworkIds;
    }

    /**
     * Check whether user defined card types is supported and available.
     *
     * @param tpdAndroidPayListener the android pay result
     * @param tpdCardTypes          card types allowed on the user's card
     */
    @Deprecated
    public void canUserPayWithNetworks(final TPDAndroidPayListener tpdAndroidPayListener, TPDCard.CardType... tpdCardTypes) {
        // Any exception during setup is sent as an exception report; the listener is not told of
        // it.
        try {
            if (tpdAndroidPayListener == null) {
                Log.w("TPDAndroidPay", "Need to add TPDAndroidPayListener for checking Networks");
                return;
            }

            // Kept in a field so that onConnectionFailed can reach the same listener later.
            this.tpdAndroidPayListener = tpdAndroidPayListener;

            Wallet.WalletOptions walletOptions = new Wallet.WalletOptions.Builder().setEnvironment(environment).build();
            // This is the only place googleApiClient is created, so this method must run before
            // generateBuyButton or confirmWallet. enableAutoManage ties the client to the
            // activity's lifecycle and sends connection failures to onConnectionFailed. It takes
            // one client per activity, so a later check reuses it.
            if (googleApiClient == null)
                googleApiClient = new GoogleApiClient.Builder(activity)
                        .addApi(Wallet.API, walletOptions)
                        .enableAutoManage(activity, this)
                        .build();

            IsReadyToPayRequest.Builder isReadyToPayRequestBuilder = IsReadyToPayRequest.newBuilder();

            // When no card types are given, the array is empty and the request lists no allowed
            // networks.
            int[] networkIds = toCardNetworkIds(tpdCardTypes);
            for (int networkId : networkIds) {
                isReadyToPayRequestBuilder.addAllowedCardNetwork(networkId);
            }

            IsReadyToPayRequest isReadyToPayRequest = isReadyToPayRequestBuilder.build();
            Wallet.Payments.isReadyToPay(googleApiClient, isReadyToPayRequest).setResultCallback(new ResultCallback<BooleanResult>() {
                @Override
                public void onResult(@NonNull BooleanResult result) {
                    // There are three outcomes. A successful call that answers yes gives (true,
                    // ""). One that answers no gives false with the localized
                    // want_to_use_android_pay text. A failed call gives false with an empty
                    // message.
                    if (result.getStatus().isSuccess()) {
                        if (result.getValue()) {
                            tpdAndroidPayListener.onReadyToPayChecked(true, "");
                        } else {
                            tpdAndroidPayListener.onReadyToPayChecked(false, googleApiClient.getContext().getString(R.string.want_to_use_android_pay));
                        }
                    } else {

                        // Error making isReadyToPay call
                        if (tpdAndroidPayListener != null) {
                            tpdAndroidPayListener.onReadyToPayChecked(false, "");
                        }
                    }
                }
            });
        } catch (Exception e) {
            TPDReporter.sendExceptionHappendReport(context, e);
        }
    }

    /**
     * @param masked_wallet_code This code should be an unique integer in onActivityResult,
     *                           which on receiving the result, check if result code is the same.
     */
    @Deprecated
    public void confirmWallet(MaskedWallet maskedWallet, TPDCart tpdCart, int masked_wallet_code) throws TPDAndroidPayException {
        // The cart total arrives as a string. A non-numeric value makes parseDouble throw
        // NumberFormatException straight to the caller, because the parse sits outside the try. A
        // total of zero passes; only a negative total is rejected, and it is reported before the
        // exception is thrown.
        double amount = Double.parseDouble(tpdCart.calculateCartTotal());
        if (amount < 0) {
            TPDReporter.sendFunctionFailedReport(context, "confirmWallet", "TPDCart total amount can't be under zero.");
            throw new TPDAndroidPayException("TPDCart total amount can't be under zero.");

        } else {
            try {
                // The full-wallet request reuses the masked wallet's Google transaction id and the
                // merchant's currency. The wallet is delivered to the activity's onActivityResult
                // under masked_wallet_code, not returned here.
                FullWalletRequest fullWalletRequest = TPDAndroidPayUtil.createFullWalletRequest(tpdCart, maskedWallet.getGoogleTransactionId(), tpdMerchant.getCurrencyCode());
                Wallet.Payments.loadFullWallet(googleApiClient, fullWalletRequest, masked_wallet_code);
            } catch (Exception e) {
                TPDReporter.sendExceptionHappendReport(context, e);
            }
        }
    }

    @Deprecated
    public void generateBuyButton(FrameLayout frameLayout, int reqCode, TPDCart tpdCart, WalletFragmentOptions walletFragmentOptions) throws TPDAndroidPayException {
        // The misuse is reported before the exception is thrown, and before the cart total is
        // read.
        if (googleApiClient == null) {
            TPDReporter.sendFunctionFailedReport(context, "generateBuyButton", "Whether Android Pay is available should be determined first");
            throw new TPDAndroidPayException("Whether Android Pay is available should be determined first");
        }
        double amount = Double.parseDouble(tpdCart.calculateCartTotal());
        if (amount < 0) {
            TPDReporter.sendFunctionFailedReport(context, "generateBuyButton", "Total amount can't be under zero.");
            throw new TPDAndroidPayException("Total amount can't be under zero.");
        } else {
            try {

                // Without caller options, a default style and default options are built with this
                // instance's environment. Options from the caller are used as given, including
                // their own environment.
                if (walletFragmentOptions == null) {
                    WalletFragmentStyle walletFragmentStyle =
                            new WalletFragmentStyle()
                                    .setBuyButtonText(5)
                                    .setBuyButtonAppearance(4)
                                    .setBuyButtonWidth(-2);

                    WalletFragmentOptions walletFragmentOptionsNew =
                            WalletFragmentOptions.newBuilder()
                                    .setEnvironment(environment)
                                    .setFragmentStyle(walletFragmentStyle)
                                    .setTheme(1)
                                    .setMode(1)
                                    .build();
                    walletFragment = SupportWalletFragment.newInstance(walletFragmentOptionsNew);

                } else {
                    walletFragment = SupportWalletFragment.newInstance(walletFragmentOptions);
                }

                // The masked-wallet request is built from the merchant, consumer and cart. reqCode
                // is the request code under which the fragment hands the masked wallet back to the
                // activity.
                MaskedWalletRequest maskedWalletRequest = TPDAndroidPayUtil.createMaskedWalletRequest(tpdMerchant, tpdConsumer, tpdCart);
                WalletFragmentInitParams.Builder startParamsBuilder = WalletFragmentInitParams.newBuilder()
                        .setMaskedWalletRequest(maskedWalletRequest)
                        .setMaskedWalletRequestCode(reqCode)
                        .setAccountName(tpdMerchant.getMerchantName());
                walletFragment.initialize(startParamsBuilder.build());
                // replace swaps out any fragment the frame already holds, so a second call shows a
                // fresh button. commit schedules the transaction rather than running it at once.
                activity.getSupportFragmentManager().beginTransaction().replace(frameLayout.getId(), walletFragment).commit();

            } catch (Exception e) {
                TPDReporter.sendExceptionHappendReport(context, e);
            }
        }
    }

    /**
     * <p>Need after confirmWallet result, which provides {@link FullWallet} data.</p>
     */
    @Deprecated
    public void getPrime(FullWallet fullWallet, TPDTokenSuccessCallback tpdTokenSuccessCallback, TPDTokenFailureCallback tpdTokenFailureCallback) {
        try {
            // The callbacks are stored before the request so that the listener methods below can
            // reach them when the answer arrives.
            this.tpdTokenSuccessCallback = tpdTokenSuccessCallback;
            this.tpdTokenFailureCallback = tpdTokenFailureCallback;
            // If reading the token throws, the catch sends an exception report and neither
            // callback is called.
            paymentToken = fullWallet.getPaymentMethodToken().getToken();
            // App ID, key and c1 are read from TPDSetup at call time, so a c1 saved by an earlier
            // fraud-id lookup is the one sent here.
            TPDAPIHelper.getAndroidPayPrime(context,
                    TPDSetup.getInstance(context).getAppID(),
                    TPDSetup.getInstance(context).getAppKey(),
                    paymentToken,
                    tpdMerchant.getAndroidMerchantId(),
                    TPDSetup.getInstance(context).getStoredC1(),
                    this);
        } catch (Exception e) {
            TPDReporter.sendExceptionHappendReport(context, e);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        // A connection failure goes to the listener stored by canUserPayWithNetworks, with the
        // google_service_error text.
        tpdAndroidPayListener.onReadyToPayChecked(false, googleApiClient.getContext().getString(R.string.google_service_error));
    }

    @Override
    public void onTaskFailed(int status, String msg, TPDAPIHelper.TPDAPI tpdApi) {
        switch (tpdApi) {
            // A failed prime goes to the failure callback first. A fraud-id lookup still runs, and
            // an API failure report is sent with the merchant's Android id and public key, or
            // empty strings when no merchant was set.
            case GetAndroidPayPrime:
                if (tpdTokenFailureCallback != null) {
                    tpdTokenFailureCallback.onFailure(status, msg);
                }
                TPDAPIHelper.getFraudId(context,
                        TPDSetup.getInstance(context).getAppID(),
                        TPDSetup.getInstance(context).getAppKey(),
                        TPDSetup.getInstance(context).getStoredC1(),
                        this);

                TPDReporter.sendApiFailedReport(context, TPDAPIHelper.TPDAPI.GetAndroidPayPrime, "", status, msg, tpdMerchant == null ? "" : tpdMerchant.getAndroidMerchantId(), tpdMerchant == null ? "" : tpdMerchant.getPublicKey());
                break;

            // A failed fraud-id lookup is only logged and reported; no user callback hears of it,
            // and the stored c1 stays as it was.
            case GetFraudId:
                SDKLog.d("TPDAndroidPay", " Get fraud id failed :" + msg);
                TPDReporter.sendApiFailedReport(context, TPDAPIHelper.TPDAPI.GetFraudId, "", status, msg, tpdMerchant == null ? "" : tpdMerchant.getAndroidMerchantId(), tpdMerchant == null ? "" : tpdMerchant.getPublicKey());
                break;

            // The requests this object starts use only the two tags above, so any other tag is
            // just logged as an error.
            default:
                SDKLog.e("TPDAndroidPay", "Wrong tpdApi:" + tpdApi);
        }
    }

    @Override
    public void onTaskSuccess(JSONObject response, TPDAPIHelper.TPDAPI tpdApi) {
        switch (tpdApi) {
            case GetFraudId:
                try {
                    // The c1 from the fraud-id answer replaces the stored one, which later
                    // getPrime calls and reports read. A missing c1 field is only logged.
                    String newC1 = response.getString("c1");
                    TPDSetup.getInstance(context).saveC1(newC1);

                } catch (Exception e) {
                    SDKLog.d("TPDAndroidPay", " exception while get fraud id :" + e.getMessage());
                }
                break;

            case GetAndroidPayPrime:
                try {
                    // A missing prime field becomes ERROR_UNKNOWN on the failure callback. On
                    // success, the card info passed along holds only empty strings and zeros.
                    String prime = response.getString("prime");
                    if (tpdTokenSuccessCallback != null) {
                        tpdTokenSuccessCallback.onSuccess(prime, new TPDCardInfo("", "", "", 0, 0, "", "", ""));
                    }

                } catch (JSONException e) {
                    if (tpdTokenFailureCallback != null) {
                        tpdTokenFailureCallback.onFailure(TPDErrorConstants.ERROR_UNKNOWN, TPDErrorConstants.MSG_UNKNOWN);
                    }
                }

                // The fraud id is refreshed after every prime answer, successful or not. Because
                // the GetFraudId branch only saves c1, this chain ends after one lookup.
                TPDAPIHelper.getFraudId(context,
                        TPDSetup.getInstance(context).getAppID(),
                        TPDSetup.getInstance(context).getAppKey(),
                        TPDSetup.getInstance(context).getStoredC1(),
                        this);
                break;

            default:
                SDKLog.e("TPDAndroidPay", "Wrong tpdApi:" + tpdApi);
        }
    }
}
