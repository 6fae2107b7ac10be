/*
 * Parcelable, Gson-mapped record of one threat as four strings: class, name, info and package.
 * Constructors intern their arguments, while setters store values as given. A Parcel round trip
 * relies on writeToParcel and the Parcel constructor using the same field order. toString joins
 * the four values with labels that decode rebuilds from encodedBytes on every call.
 */
package com.caldefen.android.internal.vguard.engine;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import com.caldefen.android.internal.vguard.engine.ThreatInfoCreator;

public class BasicThreatInfo implements Parcelable {

    private static final byte[] encodedBytes = {113, -68, -67, 106, -11, -1, 22, 13, -10, 58, -32, 20, -9, 9, 66, 35, -66, -11, -1, 22, 13, -10, 47, -10, -3, 17, 52, 35, -66, -11, -1, 22, 13, -10, 52, -28, 17, 0, 62, 35, -66, -11, -1, 22, 13, -10, 45, -8, 7, 1, 19, 3, 11, 37, 14, 19, 35};

    @SerializedName("mThreatClass")
    private String threatClass;

    @SerializedName("mThreatInfo")
    private String threatInfo;

    @SerializedName("mThreatName")
    private String threatName;

    @SerializedName("mThreatPackageID")
    private String threatPackage;

    public static final Creator CREATOR = new ThreatInfoCreator();

    /**
     * Leaves threatPackage null, so toString shows it as the text null; a null argument throws
     * NullPointerException at intern.
     */
    public BasicThreatInfo(String threatClass, String threatName, String threatInfo) {
        this.threatClass = threatClass.intern();
        this.threatName = threatName.intern();
        this.threatInfo = threatInfo.intern();
    }

    public String getThreatClass() {
        return threatClass;
    }

    public String getThreatInfo() {
        return threatInfo;
    }

    public String getThreatName() {
        return threatName;
    }

    public String getThreatPackage() {
        return threatPackage;
    }

    public void setThreatClass(String threatClass) {
        this.threatClass = threatClass;
    }

    public void setThreatInfo(String threatInfo) {
        this.threatInfo = threatInfo;
    }

    public void setThreatName(String threatName) {
        this.threatName = threatName;
    }

    public void setThreatPackage(String threatPackage) {
        this.threatPackage = threatPackage;
    }

    @Override
    public String toString() {
        byte[] bArr = encodedBytes;
        byte b4 = bArr[37];
        byte b5 = bArr[5];
        String decode = decode(b4, b5, b4).intern() + this.threatClass + decode(bArr[37], bArr[52], bArr[49]).intern() + this.threatName + decode(bArr[37], 23 + bArr[37], bArr[49]).intern() + this.threatInfo + decode(bArr[49], bArr[15], bArr[49]).intern() + this.threatPackage;
        // Interning makes equal results share one instance, but the labels and the join are still
        // rebuilt on each call.
        return decode.intern();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.threatClass);
        dest.writeString(this.threatInfo);
        dest.writeString(this.threatName);
        dest.writeString(this.threatPackage);
    }


    /**
     * Like the three-argument form, this interns every value, so a null for any argument throws
     * NullPointerException.
     */
    public BasicThreatInfo(String threatClass, String threatName, String threatInfo, String threatPackage) {
        this.threatClass = threatClass.intern();
        this.threatName = threatName.intern();
        this.threatInfo = threatInfo.intern();
        this.threatPackage = threatPackage.intern();
    }

    /**
     * Reads class, info, name, package, which matches writeToParcel but not the constructor
     * parameter order; reordering one side alone swaps fields.
     */
    public BasicThreatInfo(Parcel parcel) {
        this.threatClass = parcel.readString();
        this.threatInfo = parcel.readString();
        this.threatName = parcel.readString();
        this.threatPackage = parcel.readString();
    }

    /**
     * Decodes a string from encodedBytes.
     */
    private static String decode(int lengthSeed, int indexSeed, int valueSeed) {
        // Length is 5 * lengthSeed + 13, so a lengthSeed of 0 gives 13 bytes; a result below 1
        // fails at the allocation or the first store.
        int length = lengthSeed * 5 + 13;
        int index = indexSeed + 4;
        int value = 84 - valueSeed * 75;
        byte[] bytes = encodedBytes;
        byte[] decoded = new byte[length];
        int pos = 0;
        while (true) {
            int next = pos + 1;
            decoded[pos] = (byte) value;
            // The index advances before each read, so an n-byte string reads entries indexSeed + 5
            // through indexSeed + n + 3.
            index++;
            if (next == length) {
                // The hibyte-0 constructor maps each byte b to char b & 0xff, so negative bytes
                // become chars 128 to 255 rather than being charset-decoded.
                return new String(decoded, 0);
            }
            // Each byte is the previous value minus the table entry plus 9, truncated to 8 bits
            // when stored.
            value = value - bytes[index] + 9;
            pos = next;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
