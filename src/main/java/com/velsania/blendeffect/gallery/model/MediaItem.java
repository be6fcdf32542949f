/*
 * Holds a media entry's type and its original and cropped URIs, and lets the entry travel between
 * components as a Parcelable. Each URI is written as a string, or as null when it is missing, and
 * parsed back in the same order. Equality and hash code use only the two URIs, so two items of
 * different type but equal URIs compare equal.
 */
package com.velsania.blendeffect.gallery.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class MediaItem implements Parcelable {

    private int type;

    /**
     * The public constructor leaves this null; only a Parcel can fill it.
     */
    private Uri uriCropped;

    private Uri uriOrigin;



    public MediaItem(int type, Uri uriOrigin) {
        this.type = type;
        this.uriOrigin = uriOrigin;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor: type, then cropped URI, then
        // original URI.
        dest.writeInt(type);

        if (uriCropped == null) {
            dest.writeString(null);
        } else {
            dest.writeString(uriCropped.toString());
        }

        if (uriOrigin == null) {
            dest.writeString(null);
        } else {
            dest.writeString(uriOrigin.toString());
        }
    }

    /**
     * Reads fields in the order writeToParcel wrote them; a null string read back leaves the
     * matching URI null.
     */
    private MediaItem(Parcel in) {
        type = in.readInt();

        String cropUrl = in.readString();

        if (!TextUtils.isEmpty(cropUrl)) {
            uriCropped = Uri.parse(cropUrl);
        }

        String originUrl = in.readString();

        if (!TextUtils.isEmpty(originUrl)) {
            uriOrigin = Uri.parse(originUrl);
        }
    }

    public static final Parcelable.Creator<MediaItem> CREATOR = new Creator<MediaItem>() {

        @Override
        public MediaItem createFromParcel(Parcel source) {
            return new MediaItem(source);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }

    };

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((uriCropped == null) ? 0 : uriCropped.hashCode());
        result = prime * result + ((uriOrigin == null) ? 0 : uriOrigin.hashCode());
        return result;
    }

    @SuppressWarnings("all")
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MediaItem other = (MediaItem) obj;
        if (uriCropped == null) {
            if (other.uriCropped != null)
                return false;
        } else if (!uriCropped.equals(other.uriCropped))
            return false;
        if (uriOrigin == null) {
            if (other.uriOrigin != null)
                return false;
        } else if (!uriOrigin.equals(other.uriOrigin))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "CSPMediaItem [type=" + type + ", uriCropped=" + uriCropped + ", uriOrigin=" + uriOrigin + "]";
    }


}
