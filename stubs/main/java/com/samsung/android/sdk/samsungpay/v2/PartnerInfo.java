// Stand-in for the Samsung Pay SDK partner info (service id and extra data).
package com.samsung.android.sdk.samsungpay.v2;

import android.os.Bundle;

public class PartnerInfo {
    private final String serviceId;

    public PartnerInfo(String serviceId, Bundle data) {
        this.serviceId = serviceId;
    }

    public String getServiceId() {
        return serviceId;
    }
}
