/*
 * A Parcelable.Creator for SendThreatInfoRespondModel: createFromParcel rebuilds an instance
 * through its Parcel constructor, and newArray returns an array of that type with every slot null.
 */
package com.caldefen.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.caldefen.android.secure.net.SendThreatInfoRespondModel;

public final class SendThreatInfoRespondModelCreator
        implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new SendThreatInfoRespondModel(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SendThreatInfoRespondModel[size];
    }
}
