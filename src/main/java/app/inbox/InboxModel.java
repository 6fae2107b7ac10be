/*
 * Holds one inbox message as four strings, filled either from a JSON object or from a Parcel, and
 * written back to a Parcel so it can be passed between Android components, for example as an
 * Intent extra.
 */
package app.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class InboxModel implements Parcelable {

    public String messageId;
    public String title;
    public String body;
    public String publishedTimestamp;

    /**
     * Each of the four keys must be present: getString throws JSONException for a missing key, and
     * SneakyThrows rethrows it without a throws clause.
     */
    @SneakyThrows
    public InboxModel(JSONObject data) {
        messageId = data.getString("messageId");
        title = data.getString("title");
        body = data.getString("body");
        publishedTimestamp = data.getString("publishedTimestamp");
    }

    @Override
    public String toString() {
        return "InboxModel{" +
                "messageId='" + messageId + '\'' +
                ", title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", publishedTimestamp='" + publishedTimestamp + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The Parcel constructor reads these values back by position, so this write order and its
        // read order must stay identical.
        parcel.writeString(messageId);
        parcel.writeString(title);
        parcel.writeString(body);
        parcel.writeString(publishedTimestamp);
    }

    public InboxModel(Parcel in) {
        messageId = in.readString();
        title = in.readString();
        body = in.readString();
        publishedTimestamp = in.readString();
    }

    public static final Creator<InboxModel> CREATOR = new Creator<InboxModel>() {
        @Override
        public InboxModel createFromParcel(Parcel in) {
            return new InboxModel(in);
        }

        @Override
        public InboxModel[] newArray(int size) {
            return new InboxModel[size];
        }
    };
}
