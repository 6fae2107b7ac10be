/*
 * Holds one transaction message built from a JSON object or rebuilt from a Parcel, with a local
 * unread flag that the JSON form never carries. Instances are Parcelable so they can be passed
 * between components, and CREATOR is the hook the framework calls to rebuild them and their
 * arrays.
 */
package app.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * Transaction Message
 */
public class TransactionMessage implements Parcelable {

    public String transactionNo;
    public String status;
    public final String type;
    public final String timestamp; // Timestamp of Transaction
    public String reportTimestamp;  // Timestamp of Report
    /**
     * A message built from JSON always starts with this false, because that constructor never sets
     * it.
     */
    public boolean unread = false;  // Flag for unread message

    /**
     * transactionNo, status, type and timestamp are required and throw JSONException when absent;
     * reportTimestamp is optional and stays null when its key is missing.
     */
    @SneakyThrows
    public TransactionMessage(JSONObject obj) {
        this.transactionNo = obj.getString("transactionNo");
        this.status = obj.getString("status");
        this.type = obj.getString("type");
        this.timestamp = obj.getString("timestamp");
        this.reportTimestamp = obj.has("reportTimestamp") ? obj.getString("reportTimestamp") : null;
    }

    @Override
    public String toString() {
        return "Message(id=" + transactionNo
                + ", timestamp=" + timestamp
                + ", status=" + status
                + ", type=" + type
                + ", unread=" + unread
                + ", reported=" + reportTimestamp + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Strings go out in the order transactionNo, timestamp, status, type, then
        // reportTimestamp, and the Parcel constructor must consume them in that same order.
        parcel.writeString(transactionNo);
        parcel.writeString(timestamp);
        parcel.writeString(status);
        parcel.writeString(type);
        parcel.writeInt(unread ? 1 : 0);
        parcel.writeString(reportTimestamp);
    }

    public TransactionMessage(Parcel in) {
        transactionNo = in.readString();
        timestamp = in.readString();
        status = in.readString();
        type = in.readString();
        unread = in.readByte() != 0;
        reportTimestamp = in.readString();
    }

    public static final Creator<TransactionMessage> CREATOR = new Creator<TransactionMessage>() {
        @Override
        public TransactionMessage createFromParcel(Parcel in) {
            return new TransactionMessage(in);
        }

        @Override
        public TransactionMessage[] newArray(int size) {
            return new TransactionMessage[size];
        }
    };
}
