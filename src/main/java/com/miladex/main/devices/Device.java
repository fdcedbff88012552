package com.miladex.main.devices;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One of the user's devices. type: 0 and 4 PC, 1 and 3 Android, 2 and 5 iOS.
 */
public class Device implements Parcelable {
    public int type;
    public String model;
    public String id;

    public Device() {
    }

    public Device(int type, String model, String id) {
        this.type = type;
        this.model = model;
        this.id = id;
    }

    protected Device(Parcel in) {
        type = in.readInt();
        model = in.readString();
        id = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(model);
        dest.writeString(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
