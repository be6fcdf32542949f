package com.velsania.blendeffect.effect.spiral;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * One effect of the built-in list in assets/effects/effects.json. File names in the list are
 * relative to that folder; fg and bg are optional.
 */
public class EffectRes implements Cloneable {

    public enum Type { None, Gallery, DoubleExposure, Drip, DripVideo, DripVideoTA }

    static final String ASSET_DIR = "effects/";

    private final String name;
    private final String groupname;
    private final Type type;
    private final boolean hot;
    private final boolean isNew;
    final String icon;
    final String fg;
    final String bg;

    EffectRes(String groupname, JSONObject json) {
        this.groupname = groupname;
        this.name = json.optString("name");
        this.type = Type.valueOf(json.optString("type"));
        this.icon = json.optString("icon", null);
        this.fg = json.optString("fg", null);
        this.bg = json.optString("bg", null);
        this.hot = json.optBoolean("hot");
        this.isNew = json.optBoolean("new");
    }

    public String getName() {
        return name;
    }

    public String getGroupname() {
        return groupname;
    }

    public Type getType() {
        return type;
    }

    public boolean isOnlineRes() {
        return false;
    }

    public boolean isHot() {
        return hot;
    }

    public boolean isNew() {
        return isNew;
    }

    /** A path Glide can load. */
    public String getIconPath() {
        return "file:///android_asset/" + ASSET_DIR + icon;
    }

    /** The gallery cards show the same image as the strip. */
    public String getDisIconPath() {
        return getIconPath();
    }

    /** An asset path here (the video views open it as an asset); null when there is no fg. */
    public String getFgPath() {
        return fg == null ? null : ASSET_DIR + fg;
    }

    public Bitmap getFgBitmap(Context ctx) {
        return decode(ctx, fg);
    }

    public Bitmap getBgBitmap(Context ctx) {
        return decode(ctx, bg);
    }

    Bitmap decode(Context ctx, String file) {
        if (file == null) {
            return null;
        }
        try (InputStream in = ctx.getAssets().open(ASSET_DIR + file)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** An effect is known by its name and group, as the lists are rebuilt after each fetch. */
    @Override
    public boolean equals(Object o) {
        return o instanceof EffectRes && ((EffectRes) o).name.equals(name)
                && ((EffectRes) o).groupname.equals(groupname);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + groupname.hashCode();
    }
}
