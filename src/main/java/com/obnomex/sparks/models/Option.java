/*
 * Selectable option with an id, a label and an enabled flag that also serves as its checked state;
 * it is Parcelable and compared by label alone.
 */
package com.obnomex.sparks.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnomex.helpers.Checkable;

public class Option implements Parcelable, Checkable {
    public static final Parcelable.Creator<Option> CREATOR = new Parcelable.Creator<Option>() {
        @Override
        public Option createFromParcel(Parcel in) {
            return new Option(in);
        }

        @Override
        public Option[] newArray(int size) {
            return new Option[size];
        }
    };
    private int id;
    private String label;
    private boolean enabled;

    public Option(int id, String label, boolean enabled) {
        this.id = id;
        this.label = label;
        this.enabled = enabled;
    }

    /**
     * Reads id, label and flag in the order writeToParcel writes them, with byte 1 meaning
     * enabled.
     */
    public Option(Parcel in) {
        id = in.readInt();
        label = in.readString();
        enabled = in.readByte() == 1;
    }

    @Override
    public void setChecked(boolean checked) {
        // Checking and enabling share one flag, so toggling the check changes enabled.
        enabled = checked;
    }

    @Override
    public boolean isChecked() {
        return enabled;
    }

    @Override
    public String provideUrl() {
        return label;
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Only the label decides equality; id and enabled are ignored, so two options with the
        // same label are equal even with different ids.
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        Option other = (Option) o;
        if (label == null) {
            if (other.label != null) {
                return false;
            }
        } else if (!label.equals(other.label)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the label alone to stay consistent with equals; a null label gives 31.
        int hash = label == null ? 0 : label.hashCode();
        return 31 + hash;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(label);
        dest.writeByte((byte) (enabled ? 1 : 0));
    }
}
