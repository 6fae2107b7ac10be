package com.caldefen.android.secure.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.caldefen.android.DataSyncCheckRespondCreator;

/**
 * The report server's answer to a data-sync check: for each of the threat, app and device
 * hashes, 0 when the server holds a different one (that part must be sent again).
 */
public class DataSyncCheckRespond implements Parcelable {
    public int finishStatus;
    public int startStatus;
    public int progressStatus;

    public DataSyncCheckRespond(Parcel in) {
        finishStatus = in.readInt();
        startStatus = in.readInt();
        progressStatus = in.readInt();
    }

    public static final Creator CREATOR = new DataSyncCheckRespondCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(finishStatus);
        parcel.writeInt(startStatus);
        parcel.writeInt(progressStatus);
    }
}
