/*
 * Connects GalleryActivity's annotated fields and click methods to the inflated layout. The
 * constructor finds each required view by id and stores it on the activity, then wraps the four
 * click methods in debouncing listeners. unbind undoes this once by nulling the activity fields
 * and detaching the listeners; a second call throws because target is already null.
 */
package com.velsania.blendeffect.gallery.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import kada.cutcut.cutpaste.cutout.photo.R;

public class GalleryActivity_ViewBinding implements Unbinder {
    /**
     * Held until unbind; null afterwards marks the binding as cleared.
     */
    private GalleryActivity target;
    /**
     * The four clickable views are kept here so unbind can remove their listeners.
     */
    private View nextView;
    private View cameraView;
    private View galleryView;
    private View deleteView;

    public GalleryActivity_ViewBinding(GalleryActivity target, View source) {
        this.target = target;
        // findRequiredViewAsType throws if the id is missing or the view has another type; the
        // quoted text names the field in that error.
        target.cover_img = Utils.findRequiredViewAsType(source, R.id.cover_img, "field 'cover_img'", ImageView.class);
        target.cover_ll = Utils.findRequiredViewAsType(source, R.id.cover_ll, "field 'cover_ll'", LinearLayout.class);
        // gallery_next serves as both the okButton field and the onNextBtnClick target, so one
        // lookup fills both.
        nextView = Utils.findRequiredView(source, R.id.gallery_next, "field 'okButton' and method 'onNextBtnClick'");
        target.okButton = nextView;
        // DebouncingOnClickListener filters rapid repeat clicks before doClick, on top of the
        // activity's own isClickBlocked guard.
        nextView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onNextBtnClick();
            }
        });
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.gallery_recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.selectImageNum = Utils.findRequiredViewAsType(source, R.id.gallery_num, "field 'selectImageNum'", TextView.class);
        target.tv_selected = Utils.findRequiredViewAsType(source, R.id.tv_selected, "field 'tv_selected'", TextView.class);
        target.tab = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'tab'", TabLayout.class);
        target.pager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'pager'", ViewPager.class);
        target.gallery_bottom_bar = Utils.findRequiredView(source, R.id.gallery_bottom_bar, "field 'gallery_bottom_bar'");
        // The camera, gallery and delete buttons have no fields; only their click methods are
        // bound.
        cameraView = Utils.findRequiredView(source, R.id.btn_gallery_camera, "method 'onCameraClick'");
        cameraView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCameraClick();
            }
        });
        galleryView = Utils.findRequiredView(source, R.id.btn_gallery, "method 'onGalleryClick'");
        galleryView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onGalleryClick();
            }
        });
        deleteView = Utils.findRequiredView(source, R.id.gallery_delete, "method 'onDeleteClick'");
        deleteView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onDeleteClick();
            }
        });
    }

    /**
     * After this the activity's bound fields are null, so GalleryActivity must not touch them once
     * its views are unbound.
     */
    @Override
    public void unbind() {
        GalleryActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.cover_img = null;
            target.cover_ll = null;
            target.okButton = null;
            target.recyclerView = null;
            target.selectImageNum = null;
            target.tv_selected = null;
            target.tab = null;
            target.pager = null;
            target.gallery_bottom_bar = null;
            nextView.setOnClickListener(null);
            nextView = null;
            cameraView.setOnClickListener(null);
            cameraView = null;
            galleryView.setOnClickListener(null);
            galleryView = null;
            deleteView.setOnClickListener(null);
            deleteView = null;
        }
    }
}
