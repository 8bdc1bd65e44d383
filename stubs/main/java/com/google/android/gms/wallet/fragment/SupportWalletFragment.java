// Stand-in for the Android Pay buy-button fragment (a support-library Fragment). Its button asks
// this host's wallet (see Wallet) for a masked wallet, delivered to the activity's
// onActivityResult under the masked wallet request code.
package com.google.android.gms.wallet.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.wallet.Wallet;

public class SupportWalletFragment extends Fragment {
    private WalletFragmentOptions options;
    private WalletFragmentInitParams params;

    public static SupportWalletFragment newInstance(WalletFragmentOptions options) {
        SupportWalletFragment fragment = new SupportWalletFragment();
        fragment.options = options;
        return fragment;
    }

    public void initialize(WalletFragmentInitParams params) {
        this.params = params;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Button buyButton = new Button(inflater.getContext());
        buyButton.setLayoutParams(new ViewGroup.LayoutParams(options.fragmentStyle.buyButtonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        buyButton.setText("Buy " + params.maskedWalletRequest.getCurrencyCode() + " " + params.maskedWalletRequest.getEstimatedTotalPrice());
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Wallet.Payments.loadMaskedWallet(getActivity(), params.maskedWalletRequest, params.maskedWalletRequestCode);
            }
        });
        return buyButton;
    }
}
