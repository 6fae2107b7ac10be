package com.caldefen.android.internal.vguard.engine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds each BasicThreatInfo from a parcel.
 */
public final class ThreatInfoCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new BasicThreatInfo(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new BasicThreatInfo[size];
    }
}
