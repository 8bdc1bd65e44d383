package tech.velreto.tpdirect.api;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.callback.TPDTokenFailureCallback;
import tech.velreto.tpdirect.callback.TPDTokenSuccessCallback;
import tech.velreto.tpdirect.constant.TPDErrorConstants;
import tech.velreto.tpdirect.model.TPDStatus;
import tech.velreto.tpdirect.model.TPDTaskListener;
import tech.velreto.tpdirect.model.Validation;
import tech.velreto.tpdirect.utils.CardTypeMapper;
import tech.velreto.tpdirect.utils.SDKLog;

/**
 * TPDCard class is helper class with secure logic. You can use this class to get prime.
 */
public final class TPDCard implements TPDTaskListener {

    /**
     * Credit card type.
     */
    public static enum CardType {
        /**
         * These numbers are the integers TPDForm works with. Its icon switch uses the literals 1
         * to 4, so changing a value here means changing the matching case there too.
         */
        Unknown(0x00),
        Visa(0x02),
        MasterCard(0x03),
        JCB(0x01),
        AmericanExpress(0x04);

        private int value;

        /**
         * Set integer value for card type.
         * @param inputValue
         * An integer for card type.
         */
        private CardType(int inputValue) {
            this.value = inputValue;
        }

        /**
         * Get integer value for card type.
         * @return integer value.
         */
        public int getValue() {
            return this.value;
        }
    }

    /**
     * Auth methods.
     */
    public static enum AuthMethod {
        PanOnly("PAN_ONLY"),
        Cryptogram3DS("CRYPTOGRAM_3DS");

        private String value;

        /**
         * Convert to string value.
         * @param inputValue
         * A string value for auth method.
         */
        private AuthMethod(String inputValue) {
            this.value = inputValue;
        }

        /**
         * Get string value.
         * @return string value.
         */
        public String getValue() {
            return this.value;
        }
    }
    /**
     * If the constructor gets a null context, every field below stays unset, including setup and
     * the card buffers.
     */
    private Context context;
    private TPDForm form;
    private TPDTokenSuccessCallback successCallback;
    private TPDTokenFailureCallback failureCallback;
    private TPDSetup setup;
    /**
     * getPrime clears and refills these buffers in place. A buffer handed to the constructor is
     * overwritten, not replaced.
     */
    private StringBuffer cardNumber;
    private StringBuffer dueMonth;
    private StringBuffer dueYear;
    private StringBuffer ccv;
    private String geoLocation;

    /**
     * Constructs a new TPDCard object.
     * @param context
     * Activity or Application's Context.
     * @param inputCardNumber
     * StringBuffer object which contains credit card number.
     * @param inputDueMonth
     * StringBuffer object which contains due month (MM, example: 02).
     * @param inputDueYear
     * StringBuffer object which contains due year (YY, example: 17).
     */
    public TPDCard(Context context, StringBuffer inputCardNumber, StringBuffer inputDueMonth, StringBuffer inputDueYear) {
        this(context, inputCardNumber, inputDueMonth, inputDueYear, new StringBuffer(""));
    }

    /**
     * Constructs a new TPDCard object.
     * @param context
     * Activity or Application's Context.
     * @param inputCardNumber
     * StringBuffer object which contains credit card number.
     * @param inputDueMonth
     * StringBuffer object which contains due month (MM, example: 02).
     * @param inputDueYear
     * StringBuffer object which contains due year (YY, example: 17).
     * @param ccv
     * StringBuffer object which contains credit card's CCV or CVC. (3 or 4 digit, example: 123)
     */
    public TPDCard(Context context, StringBuffer inputCardNumber, StringBuffer inputDueMonth, StringBuffer inputDueYear, StringBuffer ccv) {
        if (context == null) {
            return;
        }
        this.context = context;

        // A null buffer becomes an empty one, so later delete, append and validation calls never
        // receive null.
        this.cardNumber = inputCardNumber != null ? inputCardNumber : new StringBuffer("");
        this.dueMonth = inputDueMonth != null ? inputDueMonth : new StringBuffer("");
        this.dueYear = inputDueYear != null ? inputDueYear : new StringBuffer("");
        this.ccv = ccv != null ? ccv : new StringBuffer("");

        // This is read once. createToken takes the app ID, the key and c1 from this instance.
        setup = TPDSetup.getInstance(this.context);
    }

    /**
     * The usage of this static method is usually like this :
     * TPDCard tpdCard = TPDCard.setup(tpdForm);
     * @param inputTPDForm
     * An instance of TPDForm. Get instance of TPDForm and settup TPDCard.
     * @return
     * An instance of TPDCard.
     */
    public static TPDCard setup(TPDForm inputTPDForm) {
        // A null form returns null instead of a card, so callers must check before chaining the
        // callback setters.
        if (inputTPDForm == null) {
            return null;
        }
        // These start as empty buffers. getPrime fills them from the form on each call, so nothing
        // typed before setup is carried over.
        TPDCard card = new TPDCard(inputTPDForm.getContext(),
                new StringBuffer(""),
                new StringBuffer(""),
                new StringBuffer(""),
                new StringBuffer(""));

        // getPrime depends on this. Without a form it reports failure code 88007 and sends no
        // request.
        card.setForm(inputTPDForm);

        return card;
    }

    private void setForm(TPDForm inputTPDForm) {
        this.form = inputTPDForm;
    }

    /**
     * Validate card information in card.
     * @param inputCardNumber
     * StringBuffer object which contains credit card number.
     * @param inputDueMonth
     * StringBuffer object which contains due month (MM, example: 02).
     * @param inputDueYear
     * StringBuffer object which contains due year (YY, example: 17).
     * @param ccv
     * StringBuffer object which contains credit card's CCV or CVC. (3 or 4 digit, example: 123)
     * @return
     * Contains card information.
     */
    public static TPDCardValidationResult validate(StringBuffer inputCardNumber, StringBuffer inputDueMonth, StringBuffer inputDueYear, StringBuffer ccv) {
        // Each check is false when its input is null. A null card number also leaves the type as
        // Unknown.
        TPDCardValidationResult result = new TPDCardValidationResult();

        CardType cardType = CardType.Unknown;
        if (inputCardNumber != null) {
            int cardTypeInt = CardTypeMapper.getCardTypeByPartialCardNumber(inputCardNumber);
            cardType = CardTypeMapper.getCardTypeEnumByCardType(cardTypeInt);
        }

        Boolean cardNumberAvailable = false;
        if (inputCardNumber != null) {
            cardNumberAvailable = Validation.isCardNumberValid(inputCardNumber);
        }

        Boolean dueDateAvailable = false;
        if (inputDueMonth != null && inputDueYear != null) {
            dueDateAvailable = Validation.isDueDateValid(inputDueYear, inputDueMonth);
        }

        Boolean ccvAvailable = false;
        if (ccv != null) {
            // The CCV is judged against the type found from the number, so a null number means the
            // CCV is checked against Unknown.
            ccvAvailable = Validation.isCardCCVAndCardTypeValid(ccv, cardType);
        }

        result.setCardType(cardType);
        result.setCardNumberValid(cardNumberAvailable);
        result.setExpiryDateValid(dueDateAvailable);
        result.setCCVValid(ccvAvailable);
        return result;
    }

    /**
     * Requests a prime with the card data held by this object.
     * The result is delivered to the registered callbacks.
     * @param geoLocation
     * Kept on this object; the request uses the stored card fields.
     */
    public void createToken(final String geoLocation) {
        this.geoLocation = geoLocation;

        // The result arrives through onTaskSuccess or onTaskFailed on this object, tagged
        // GetPrime.
        TPDAPIHelper.getPrime(context,
                setup.getAppID(),
                setup.getAppKey(),
                cardNumber,
                dueYear,
                dueMonth,
                this.ccv,
                setup.getStoredC1(),
                this
        );
    }

    /**
     * Copies the card data from the form set by {@link #setup(TPDForm)} and requests a prime.
     */
    public void getPrime() {
        if (this.form == null) {
            if (this.failureCallback != null) {
                this.failureCallback.onFailure(TPDErrorConstants.ERROR_TPDFORM_NOT_SET, TPDErrorConstants.MSG_TPDFORM_NOT_SET);
            }
            return;
        }

        TPDStatus status = TPDStatus.getInstance();
        // When TPDStatus refuses a prime, the method returns with no request and no callback. Only
        // a missing form reports a failure here.
        if (!status.isCanGetPrime()) {
            return;
        }

        // Clearing first is required because append alone adds to the previous call's digits. A
        // second call for a 16-digit card would otherwise send 32 digits.
        this.cardNumber.delete(0, this.cardNumber.length());
        this.dueYear.delete(0, this.dueYear.length());
        this.dueMonth.delete(0, this.dueMonth.length());
        this.ccv.delete(0, this.ccv.length());

        this.cardNumber.append(this.form.getCardNumber());
        this.dueYear.append(this.form.getDueYear());
        this.dueMonth.append(this.form.getDueMonth());
        this.ccv.append(this.form.getCCV());

        // The argument is only stored. The request reads the buffers filled above.
        createToken("UNKNOWN");
    }

    /**
     * A callback method for error occurs.
     * @param failureCallback
     * Return error code and error messenge.
     * @return
     * self.
     */
    public TPDCard onFailureCallback(TPDTokenFailureCallback failureCallback) {
        // A second call replaces the earlier callback, and passing null silences failures.
        this.failureCallback = failureCallback;
        return this;
    }

    /**
     * A callback method for get prime success.
     * @param successCallback
     * Return prime and TPDCardInfo.
     * @return
     * self.
     */
    public TPDCard onSuccessCallback(TPDTokenSuccessCallback successCallback) {
        this.successCallback = successCallback;
        return this;
    }

    // TPDTaskListener
    @Override
    public void onTaskFailed(int responseCode, String response, TPDAPIHelper.TPDAPI tpdApi) {
        // These defaults go into the report unless a case below overrides them.
        String hasForm = "without form";
        Context context = null;
        TPDAPIHelper.TPDAPI api = null;

        switch (tpdApi) {
            case GetPrime: {
                // The failure callback runs before the fraud id request and the report, so the app
                // hears of the failure first.
                if (null != this.failureCallback) {
                    this.failureCallback.onFailure(responseCode, response);
                }
                if (form != null) {
                    hasForm = "with form";
                }
                // A fraud id is requested after every prime failure too. If that request fails it
                // lands in the GetFraudId case, which only logs and reports, so requests never
                // chain.
                context = this.context;
                api = TPDAPIHelper.TPDAPI.GetPrime;

                // Get fraud id
                TPDAPIHelper.getFraudId(context,
                        TPDSetup.getInstance(context).getAppID(),
                        TPDSetup.getInstance(context).getAppKey(),
                        TPDSetup.getInstance(context).getStoredC1(),
                        this
                );
                break;
            }
            case GetFraudId: {
                SDKLog.d("TPDCard", " Get fraud id failed :" + response);
                context = this.context;
                api = TPDAPIHelper.TPDAPI.GetFraudId;
                if (form != null) {
                    hasForm = "with form";
                }
                break;
            }
            // An unexpected API only logs and returns, and no report is sent.
            default: {
                SDKLog.e("TPDCard", "Wrong tpdApi:" + tpdApi);
                return;
            }
        }
        // Both handled cases reach this line, and api records which request failed.
        TPDReporter.sendApiFailedReport(context, api, hasForm, responseCode, response, "", "");
    }

    @Override
    public void onTaskSuccess(JSONObject jsonObject, TPDAPIHelper.TPDAPI tpdApi) {
        switch (tpdApi) {
            case GetPrime: {
                // If parsing throws a JSONException, it becomes failure code -4. The app gets at
                // most one of the two callbacks.
                try {
                    HashMap<String, Object> mapObject = parseTokenResponse(jsonObject);
                    String token = (String) mapObject.get("prime");
                    TPDCardInfo cardInfo = (TPDCardInfo) mapObject.get("cardInfo");

                    if (successCallback != null) {
                        successCallback.onSuccess(token, cardInfo);
                    }
                } catch (JSONException e) {
                    // The fraud id request below runs whether parsing succeeded or not.
                    if (failureCallback != null) {
                        failureCallback.onFailure(TPDErrorConstants.ERROR_UNKNOWN, TPDErrorConstants.MSG_UNKNOWN);
                    }
                }

                // Get fraud id
                TPDAPIHelper.getFraudId(context,
                        TPDSetup.getInstance(context).getAppID(),
                        TPDSetup.getInstance(context).getAppKey(),
                        TPDSetup.getInstance(context).getStoredC1(),
                        this
                );
                break;
            }
            case GetFraudId: {
                String newC1 = null;
                try {
                    newC1 = jsonObject.getString("c1");
                    TPDSetup.getInstance(context).saveC1(newC1);
                } catch (Exception e) {
                    // Any exception here, including a missing "c1" or a failing saveC1, is only
                    // logged. Neither card callback fires for fraud id.
                    SDKLog.d("TPDCard", " exception while get fraud id :" + Log.getStackTraceString(e));
                }
                break;
            }
            default: {
                SDKLog.e("TPDCard", "Wrong tpdApi:" + tpdApi);
                return;
            }
        }
    }

    /**
     * The keys "prime" and "cardInfo" must match the reads in onTaskSuccess.
     */
    private HashMap<String, Object> parseTokenResponse(JSONObject jsonObject) throws JSONException {
        HashMap<String, Object> mapObject = new HashMap<String, Object>();
        // token
        JSONObject cardObject = jsonObject.getJSONObject("card");
        // isNull is true for an absent key as well as for JSON null, so a missing string field
        // becomes "".
        String token = cardObject.isNull("prime") ? "" : cardObject.getString("prime");

        // card info
        JSONObject cardInfoObject = jsonObject.getJSONObject("cardinfo");
        String bin = cardInfoObject.isNull("bincode") ? "" : cardInfoObject.getString("bincode");
        String issuer = cardInfoObject.isNull("issuer") ? "" : cardInfoObject.getString("issuer");
        String lastFour = cardInfoObject.isNull("lastfour") ? "" : cardInfoObject.getString("lastfour");
        // type and funding have no fallback. An absent or non-numeric value throws.
        int cardType = cardInfoObject.getInt("type");
        int funding = cardInfoObject.getInt("funding");
        String level = cardInfoObject.isNull("level") ? "" : cardInfoObject.getString("level");
        String country = cardInfoObject.isNull("country") ? "" : cardInfoObject.getString("country");
        String countryCode = cardInfoObject.isNull("countrycode") ? "" : cardInfoObject.getString("countrycode");
        TPDCardInfo cardInfo = new TPDCardInfo(bin, lastFour, issuer, cardType, funding, level, country, countryCode);

        mapObject.put("prime", token);
        mapObject.put("cardInfo", cardInfo);
        return mapObject;
    }
}
