/*
 * A titled list of Parcelable items that can be written to a Parcel and rebuilt from one. The
 * written order is title, a byte marking whether the list exists, the size, the class of the first
 * item (null for an empty list), and then the list. The Parcel constructor reads the fields back
 * in that same order.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ExpandableGroup<T extends Parcelable> implements Parcelable {
    public String title;

    public List<T> items;


    public ExpandableGroup(String title, List<T> items) {
        super();
        this.title = title;
        this.items = items;
    }

    public int getItemCount() {
        // A null list counts as zero items, so collapsed and expanded sizes still work for it.
        return items == null ? 0 : items.size();
    }

    @Override
    public String toString() {
        return "ExpandableGroup{" +
                "title='" + title + '\'' +
                ", items=" + items +
                '}';
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        // A null list still writes the byte and a size, so the reader consumes the same leading
        // fields in both cases.
        if (this.items == null) {
            dest.writeByte((byte) 0);
            dest.writeInt(0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.items.size());
            // The first item's class supplies the class loader for reading, which assumes every
            // item loads through that same loader.
            dest.writeSerializable(this.items.isEmpty() ? null : this.items.get(0).getClass());
            dest.writeList(this.items);
        }
    }

    public ExpandableGroup(Parcel in) {
        this.title = in.readString();
        byte hasItems = in.readByte();
        // The size is read in both branches to keep the reading position aligned; it only serves
        // as the initial capacity.
        int size = in.readInt();
        if (hasItems == 1) {
            this.items = new ArrayList<>(size);
            Class<T> clazz = (Class<T>) in.readSerializable();
            // An empty list was written with a null class, so it is read with a null loader.
            in.readList(this.items, clazz == null ? null : clazz.getClassLoader());
        } else {
            this.items = null;
        }
    }

    public static final Parcelable.Creator<ExpandableGroup> CREATOR = new Parcelable.Creator<ExpandableGroup>() {
        @Override
        public ExpandableGroup createFromParcel(Parcel source) {
            return new ExpandableGroup(source);
        }

        @Override
        public ExpandableGroup[] newArray(int size) {
            return new ExpandableGroup[size];
        }
    };
}
