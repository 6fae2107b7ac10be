/*
 * Holds the single "code" string that Gson maps from a threat-info reply, and carries it across
 * Android Parcels. writeToParcel writes it, and the Parcel constructor reads it back in the same
 * order.
 */
package com.caldefen.android.secure.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import com.caldefen.android.SendThreatInfoRespondModelCreator;

public class SendThreatInfoRespondModel implements Parcelable {
  @SerializedName("code")
  public String code;

  public SendThreatInfoRespondModel() {
  }

  public SendThreatInfoRespondModel(Parcel in) {
    this.code = in.readString();
  }

  /**
   * Parcelable lookup goes through this static field; the creator builds instances from Parcels.
   */
  public static final Creator CREATOR = new SendThreatInfoRespondModelCreator();

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(this.code);
  }
}
