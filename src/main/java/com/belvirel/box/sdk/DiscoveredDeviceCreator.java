/*
 * A Parcelable.Creator that rebuilds DiscoveredDevice objects through their Parcel constructor and
 * makes DiscoveredDevice arrays of the requested size.
 */
package com.belvirel.box.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates DiscoveredDevice instances from a Parcel.
 *
 */
final class DiscoveredDeviceCreator implements
        Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new DiscoveredDevice(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new DiscoveredDevice[size];
    }
}
