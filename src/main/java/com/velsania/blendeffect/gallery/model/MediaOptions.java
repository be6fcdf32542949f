/*
 * Carries picker settings, built once through the nested Builder and passed across components as a
 * Parcelable. Every field is final except the item list. The Parcel form writes booleans as ints
 * in a fixed order, and the Parcel constructor reads them back in that same order. Equality and
 * hash code cover only multi-select, the two crop flags, the GIF flag and the two count limits.
 */
package com.velsania.blendeffect.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaOptions implements Parcelable {

    private final boolean multiSelect;

    private final boolean unlimited;

    private final boolean allowCrop;

    private final boolean forceCrop;

    private final boolean showGif;

    private final boolean showThumbnails;

    private final boolean showVideo;

    /**
     * Upper bound on selected items; the Builder's default of Integer.MAX_VALUE sets no practical
     * limit.
     */
    private final int    maxCount;

    private final int    minCount;

    private final File   cropFile;

    private final File   outputFile;

    private final int    outputWidth;

    private final int    outputHeight;

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    /**
     * True only when crop is both allowed and forced; the Builder's enableCrop sets both flags.
     */
    public boolean isCropEnabled() {
        return allowCrop && forceCrop;
    }

    public boolean isCropAllowed() {
        return allowCrop;
    }

    /**
     * The initialiser runs before either constructor body, so the Parcel constructor has an empty
     * list to fill with readTypedList.
     */
    private List<MediaItem> items = new ArrayList<>();

    /**
     * Copies every Builder value. Items is the Builder's own list reference, so it is null here
     * when setItems was never called, and later changes to that list show through.
     */
    private MediaOptions(Builder builder) {
        multiSelect = builder.multiSelect;
        unlimited = builder.unlimited;
        showGif = builder.showGif;
        maxCount = builder.maxCount;
        minCount = builder.minCount;
        allowCrop = builder.allowCrop;
        forceCrop = builder.forceCrop;
        outputFile = builder.outputFile;
        outputWidth = builder.outputWidth;
        outputHeight = builder.outputHeight;
        showThumbnails = builder.showThumbnails;
        cropFile = builder.cropFile;
        items = builder.items;
        showVideo = builder.showVideo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go out as 1 or 0, files as Serializable and the items as a typed list; this
        // order must stay in step with the Parcel constructor.
        dest.writeInt(multiSelect ? 1 : 0);
        dest.writeInt(unlimited ? 1 : 0);
        dest.writeInt(allowCrop ? 1 : 0);
        dest.writeInt(forceCrop ? 1 : 0);
        dest.writeInt(showGif ? 1 : 0);
        dest.writeInt(showThumbnails ? 1 : 0);
        dest.writeInt(showVideo ? 1 : 0);
        dest.writeInt(maxCount);
        dest.writeInt(minCount);
        dest.writeInt(outputWidth);
        dest.writeInt(outputHeight);
        dest.writeSerializable(outputFile);
        dest.writeSerializable(cropFile);
        dest.writeTypedList(items);
    }

    private MediaOptions(Parcel in) {
        // Any nonzero int reads back as true.
        multiSelect = in.readInt() != 0 ? true : false;
        unlimited = in.readInt() != 0 ? true : false;
        allowCrop = in.readInt() != 0 ? true : false;
        forceCrop = in.readInt() != 0 ? true : false;
        showGif = in.readInt() != 0 ? true : false;
        showThumbnails = in.readInt() != 0 ? true : false;
        showVideo = in.readInt() != 0 ? true : false;
        maxCount = in.readInt();
        minCount = in.readInt();
        outputWidth = in.readInt();
        outputHeight = in.readInt();
        outputFile = (File) in.readSerializable();
        cropFile = (File) in.readSerializable();
        in.readTypedList(items, MediaItem.CREATOR);
    }

    public static final Parcelable.Creator<MediaOptions> CREATOR = new Creator<MediaOptions>() {

        @Override
        public MediaOptions createFromParcel(Parcel source) {
            return new MediaOptions(source);
        }

        @Override
        public MediaOptions[] newArray(int size) {
            return new MediaOptions[size];
        }

    };

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (multiSelect ? 1231 : 1237);
        result = prime * result + (allowCrop ? 1231 : 1237);
        result = prime * result + (forceCrop ? 1231 : 1237);
        result = prime * result + (showGif ? 1231 : 1237);
        result = prime * result + maxCount;
        result = prime * result + minCount;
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
        MediaOptions other = (MediaOptions) obj;
        if ((multiSelect != other.multiSelect) || (allowCrop != other.allowCrop)
                || (forceCrop != other.forceCrop) || (showGif != other.showGif) || (maxCount != other.maxCount)
                || (minCount != other.minCount))
            return false;
        return true;
    }

    /**
     * Defaults are single select, crop allowed but not forced, thumbnails shown, GIF and video
     * hidden, a minimum of 0 with no practical maximum, and an output size of 1 by 1.
     */
    public static class Builder {

        private boolean multiSelect    = false;

        private boolean unlimited      = false;

        private boolean allowCrop      = true;

        private boolean forceCrop      = false;

        private boolean showThumbnails = true;

        private boolean showGif        = false;

        private int     maxCount       = Integer.MAX_VALUE;

        private int     minCount       = 0;

        private File    cropFile;

        private File    outputFile;

        private int     outputWidth    = 1;

        private int     outputHeight   = 1;

        private boolean showVideo      = false;

        private List<MediaItem> items;

        public Builder setItems(List<MediaItem> items) {
            this.items = items;
            return this;
        }

        public Builder setMultiSelect(boolean multiSelect) {
            this.multiSelect = multiSelect;
            return this;
        }

        /**
         * Turning unlimited on resets the counts to 0 and Integer.MAX_VALUE; turning it off leaves
         * them as they were.
         */
        public Builder setUnlimited(boolean unlimited) {
            this.unlimited = unlimited;
            if (this.unlimited) {
                maxCount = Integer.MAX_VALUE;
                minCount = 0;
            }
            return this;
        }

        /**
         * Forces crop as well as allowing it, which is the pair isCropEnabled checks.
         */
        public Builder enableCrop() {
            allowCrop = true;
            forceCrop = true;
            return this;
        }

        public MediaOptions build() {
            return new MediaOptions(this);
        }


    }

}
