/*
 * A LinearLayout that inflates a card entry layout of seven numeric fields (four card number
 * groups, month, year, CCV) plus a card type icon, and keeps a shared TPDStatus current as the
 * user types. Every field's text watcher recomputes all three field statuses, recolors the fields
 * and notifies the update listener, and most also move focus forward once their field is full; the
 * key listener moves focus back when delete is pressed in an empty field. The first group's
 * watcher also detects the card type, which sets the icon, the CCV length limit and the lengths
 * the status checks expect. TPDCard reads the entered values through the protected getters.
 */
package tech.velreto.tpdirect.api;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import tech.velreto.tpdirect.R;
import tech.velreto.tpdirect.api.TPDCard.CardType;
import tech.velreto.tpdirect.callback.TPDFormUpdateListener;
import tech.velreto.tpdirect.model.TPDStatus;
import tech.velreto.tpdirect.model.Validation;
import tech.velreto.tpdirect.utils.CardTypeMapper;
import tech.velreto.tpdirect.utils.SDKLog;

/**
 * TPDForm is default card information input form.
 * Field status values: 0 valid, 1 no input, 2 invalid, 3 still inputting.
 */
public final class TPDForm extends LinearLayout implements View.OnKeyListener {

	/**
	 * Applied only to fields whose status is 2 (invalid); setTextErrorColor changes it.
	 */
	private int				errorTextColor	= Color.RED;
	/**
	 * Captured in bindViews from the first card number field, so fields return to the layout's own
	 * styling once an error clears.
	 */
	private int				defaultTextColor;
	private TPDNumberEditText			cardNumberPart1;
	private TPDNumberEditText			cardNumberPart2;
	private TPDNumberEditText			cardNumberPart3;
	private TPDNumberEditText			cardNumberPart4;
	private TPDNumberEditText			monthEditText;
	private TPDNumberEditText			yearEditText;
	private TPDNumberEditText			ccvEditText;
	private ImageView		cardTypeIcon;

	/**
	 * Card type code from CardTypeMapper, refreshed only when the first group changes; American
	 * Express (4) lowers the expected number length to 15, the last group to 3 digits and raises
	 * the CCV to 4.
	 */
	private int cardType = CardType.Unknown.getValue();
	/**
	 * Fetched lazily in updateStatus from TPDStatus.getInstance, which TPDCard.getPrime also
	 * queries before requesting a prime.
	 */
	private TPDStatus status;
	private LayoutInflater inflater;
	private TPDFormUpdateListener updateListener;

	/**
	 * Constructs a new TPDForm object.
	 */
	public TPDForm(Context context) {
		super(context);
		this.inflater = LayoutInflater.from(context);
		this.initialize();
	}

	/**
	 * Constructs a new TPDForm object.
	 */
	public TPDForm(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.inflater = LayoutInflater.from(context);
		this.initialize();
	}

	/**
	 * Constructs a new TPDForm object.
	 */
	public TPDForm(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.inflater = LayoutInflater.from(context);
		this.initialize();
	}

	private void initialize() {
		// Passing this with attachToRoot true adds the layout's views as children of this form;
		// the returned view is then searched for the fields.
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.tpdform,
				this, true);

		// Must run before the watchers are attached below, since they dereference the bound
		// fields.
		this.bindViews(ll);
		
		cardNumberPart1.addTPDTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The type is detected from the first group only, and the icon and cardType are
				// updated before updateStatus so the length checks use the new type.
				int cardType = CardTypeMapper
						.getCardTypeByPartialCardNumber(cardNumberPart1.getNumber());
				TPDForm.this.updateCardTypeIcon(cardType);
				TPDForm.this.updateStatus();
				if (cardNumberPart1.getNumber().length() == 4) {
					cardNumberPart2.requestFocus();
				}
			}

			@Override
			public void afterTextChanged(Editable s) { }

		});
		
		cardNumberPart2.addTPDTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				TPDForm.this.updateStatus();
				if (cardNumberPart2.getNumber().length() == 4) {
					cardNumberPart3.requestFocus();
				}
			}

			@Override
			public void afterTextChanged(Editable s) { }
		});

		cardNumberPart3.addTPDTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				TPDForm.this.updateStatus();
				if (cardNumberPart3.getNumber().length() == 4) {
					cardNumberPart4.requestFocus();
				}
			}

			@Override
			public void afterTextChanged(Editable s) { }
		});

		cardNumberPart4.addTPDTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				TPDForm.this.updateStatus();
				// American Express numbers split 4+4+4+3, so with cardType 4 the last group counts
				// as full at 3 digits; any other type needs 4.
				if (cardNumberPart4.getNumber().length() == (cardType == CardType.AmericanExpress.getValue() ? 3 : 4) ) {
					monthEditText.requestFocus();
				}
			}

			@Override
			public void afterTextChanged(Editable s) { }
		});

		monthEditText.addTPDTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				TPDForm.this.updateStatus();
				if (monthEditText.getNumber().length() == 2) {
					yearEditText.requestFocus();
				}
			}

			@Override
			public void afterTextChanged(Editable s) { }
		});

		yearEditText.addTPDTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				TPDForm.this.updateStatus();
				if (yearEditText.getNumber().length() == 2) {
					ccvEditText.requestFocus();
				}
			}

			@Override
			public void afterTextChanged(Editable s) { }
		});

		ccvEditText.addTPDTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The CCV is the last field, so there is no forward focus move here.
				TPDForm.this.updateStatus();
			}

			@Override
			public void afterTextChanged(Editable s) { }
		});
	}

	/**
	 * The case codes match CardType values (JCB 1, Visa 2, MasterCard 3, American Express 4); only
	 * American Express gets a 4-digit CCV limit, every other code including unknown gets 3.
	 */
	private void updateCardTypeIcon(int inputCardType) {
		switch (inputCardType) {
			case 2: {
				this.cardTypeIcon.setImageResource(R.drawable.card_type_visa);
				setCCVMaxlength(3);
				break;
			}
			case 3: {
				this.cardTypeIcon.setImageResource(R.drawable.card_type_mastercard);
				setCCVMaxlength(3);
				break;
			}
			case 4: {
				this.cardTypeIcon.setImageResource(R.drawable.card_type_american_express);
				setCCVMaxlength(4);
				break;
			}
			case 1: {
				this.cardTypeIcon.setImageResource(R.drawable.card_type_jcb);
				setCCVMaxlength(3);
				break;
			}
			default: {
				this.cardTypeIcon.setImageResource(R.drawable.card_type_unknown);
				setCCVMaxlength(3);
				break;
			}
		}
		// Stored after the switch so later status checks and the focus rule for the last group see
		// the new type.
		this.cardType = inputCardType;
	}
	
	private void bindViews(LinearLayout ll) {
		this.cardNumberPart1 = (TPDNumberEditText) ll
				.findViewById(R.id.tpdCardEditText1);
		this.cardNumberPart2 = (TPDNumberEditText) ll
				.findViewById(R.id.tpdCardEditText2);
		this.cardNumberPart3 = (TPDNumberEditText) ll
				.findViewById(R.id.tpdCardEditText3);
		this.cardNumberPart4 = (TPDNumberEditText) ll
				.findViewById(R.id.tpdCardEditText4);
		this.monthEditText = (TPDNumberEditText) ll
				.findViewById(R.id.tpdMonthEditText);
		this.yearEditText = (TPDNumberEditText) ll
				.findViewById(R.id.tpdYearEditText);
		this.ccvEditText = (TPDNumberEditText) ll
				.findViewById(R.id.tpdCCVEditText);

		this.cardTypeIcon = (ImageView) ll.findViewById(R.id.tpdCardTypeIcon);
		
        // The first group gets no key listener because there is no earlier field to step back to.
        this.cardNumberPart2.setOnKeyListener(this);
        this.cardNumberPart3.setOnKeyListener(this);
        this.cardNumberPart4.setOnKeyListener(this);
        this.monthEditText.setOnKeyListener(this);
        this.yearEditText.setOnKeyListener(this);
        this.ccvEditText.setOnKeyListener(this);
		
		// Read here, before any recoloring, so it is the layout's original color.
		ColorStateList defaultTextColors = cardNumberPart1.getTextColors();
		defaultTextColor = defaultTextColors.getDefaultColor();
	}

	/**
	 * All three statuses are recomputed on every change, even when only one field was edited, then
	 * the listener receives the same status object.
	 */
	private void updateStatus() {
		if (status == null) {
			status = TPDStatus.getInstance();
		}
		SDKLog.d("TPDForm", "nowCardType = " + cardType);
		status.setCardNumberStatus(this.getCardNumberStatus());
		status.setExpirationDateStatus(this.getExpirationDateStatus());
		status.setCcvStatus(this.getCcvStatus());

		this.updateTextColors();
		if (this.updateListener != null) {
			this.updateListener.onFormUpdated(status);
		}
	}

	/**
	 * Statuses 1 (empty) and 3 (still inputting) keep the default color, so only completed but
	 * rejected input turns red.
	 */
	private void updateTextColors() {
		int cardNumberTextColor = (status.getCardNumberStatus() == 2) ? this.errorTextColor
				: this.defaultTextColor;
		int dueDateTextColor = (status.getExpirationDateStatus() == 2) ? this.errorTextColor
				: this.defaultTextColor;
		int ccvTextColor = (status.getCcvStatus() == 2) ? this.errorTextColor
				: this.defaultTextColor;

		this.cardNumberPart1.setTextColor(cardNumberTextColor);
		this.cardNumberPart2.setTextColor(cardNumberTextColor);
		this.cardNumberPart3.setTextColor(cardNumberTextColor);
		this.cardNumberPart4.setTextColor(cardNumberTextColor);
		this.monthEditText.setTextColor(dueDateTextColor);
		this.yearEditText.setTextColor(dueDateTextColor);
		this.ccvEditText.setTextColor(ccvTextColor);
	}

	/**
	 * Example: an American Express CCV of "123" returns 3 because fewer than 4 digits are typed,
	 * while a Visa CCV of "123" is passed to Validation.isCCVValid for 0 or 2.
	 */
	private int getCcvStatus() {
		StringBuffer ccv = this.getCCV();
		if (ccv.length() == 0) {
			return 1;
		}
		if (cardType == CardType.AmericanExpress.getValue()) {
			if (ccv.length()<4){
				return 3;
		}
		} else if (ccv.length()<3){
			return 3;
		}
		if (Validation.isCCVValid(ccv)) {
			return 0;
		} else {
			return 2;
		}
	}

	/**
	 * Example: a non-American-Express number of 15 digits returns 3; at 16 digits
	 * Validation.isCardNumberValid decides between 0 and 2.
	 */
	private int getCardNumberStatus() {
		StringBuffer cardNumber = new StringBuffer("");
		cardNumber.append(this.getCardNumber());
		if (cardNumber.length() == 0) {
			return 1;
		}
		if (cardType == CardType.AmericanExpress.getValue()) {
			if (cardNumber.length()<15){
				return 3;
			}
		} else if (cardNumber.length()<16 ){
			return 3;
		}
		if (Validation.isCardNumberValid(cardNumber)) {
			return 0;
		} else {
			return 2;
		}
	}

	private int getExpirationDateStatus() {
		// Only both fields empty counts as no input; month "1" with an empty year returns 3 from
		// the next check.
		if (this.getDueYear().length() == 0 && this.getDueMonth().length() == 0) {
			return 1;
		}
		if (this.getDueYear().length() < 2 || this.getDueMonth().length() < 2) {
			return 3;
		}
		// Reached only when month and year each have at least 2 digits.
		if ( Validation.isDueDateValid(this.getDueYear(), this.getDueMonth())) {
			return 0;
		} else {
			return 2;
		}
	}

	// private functions
	private void setCCVMaxlength(int length) {
		// setFilters replaces the whole filter array, so any other filter the CCV field had is
		// dropped; the limit applies to later edits.
		ccvEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
	}
	
	// public functions
	/**
	 * Clear all TPDNumberEditTexts
	 */
	public void clearAll() {
		// Each setText fires that field's watcher, so statuses are recomputed and the listener
		// notified while clearing; emptying the first group also resets the card type to whatever
		// CardTypeMapper returns for no digits.
		this.cardNumberPart1.setText("");
		this.cardNumberPart2.setText("");
		this.cardNumberPart3.setText("");
		this.cardNumberPart4.setText("");
		this.yearEditText.setText("");
		this.monthEditText.setText("");
		this.ccvEditText.setText("");
	}

	// protected functions
	protected StringBuffer getCCV() {
		return this.ccvEditText.getNumber();
	}

	protected StringBuffer getCardNumber() {
		// Joins the groups in order, so groups "4111", "1111", "1111", "1111" give a 16-digit
		// number.
		return this.cardNumberPart1.getNumber()
				.append(this.cardNumberPart2.getNumber())
				.append(this.cardNumberPart3.getNumber())
				.append(this.cardNumberPart4.getNumber());
	}

	protected StringBuffer getDueMonth() {
		return this.monthEditText.getNumber();
	}

	protected StringBuffer getDueYear() {
		return this.yearEditText.getNumber();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Navigation happens on key up; the down event is passed through untouched.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			return false;
		}
		// Delete in an empty field steps focus back one field along the chain CCV, year, month,
		// group 4, group 3, group 2, group 1.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			if (v.getId() == this.ccvEditText.getId()
					&& this.ccvEditText.getText().length() == 0) {
				this.yearEditText.requestFocus();
				return false;
			}
			if (v.getId() == this.yearEditText.getId()
					&& this.yearEditText.getText().length() == 0) {
				this.monthEditText.requestFocus();
				return false;
			}
			if (v.getId() == this.monthEditText.getId()
					&& this.monthEditText.getText().length() == 0) {
				this.cardNumberPart4.requestFocus();
				return false;
			}
			if (v.getId() == this.cardNumberPart4.getId()
					&& this.cardNumberPart4.getText().length() == 0) {
				this.cardNumberPart3.requestFocus();
				return false;
			}
			if (v.getId() == this.cardNumberPart3.getId()
					&& this.cardNumberPart3.getText().length() == 0) {
				this.cardNumberPart2.requestFocus();
				return false;
			}
			if (v.getId() == this.cardNumberPart2.getId()
					&& this.cardNumberPart2.getText().length() == 0) {
				this.cardNumberPart1.requestFocus();
				return false;
			}
		}
		// Always false, so the key event still reaches the field's own handling after any focus
		// change.
		return false;
	}

	/**
	 * Set form's update listener
	 * @param updateListener
	 * Listen form content update
	 */
	public void setOnFormUpdateListener(TPDFormUpdateListener updateListener) {
		this.updateListener = updateListener;
	}

	/**
	 * Set form's error highligt text color
	 * @param errorColor
	 * Highlight color
	 */
	public void setTextErrorColor(int errorColor){
		// Only stored; fields are repainted with it on the next updateStatus.
		errorTextColor = errorColor;
	}
}
