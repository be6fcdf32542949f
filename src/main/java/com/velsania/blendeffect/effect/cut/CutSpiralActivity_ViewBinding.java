/*
 * Binds CutSpiralActivity's view fields and click handlers from a layout root, following
 * ButterKnife's Unbinder contract. The constructor looks up each required view and stores it on
 * the activity, or attaches a debounced listener that forwards to an activity method, or does
 * both. The views that carry listeners are also kept in this object. unbind reverses the work: it
 * clears the activity's fields, detaches every listener and drops the kept views. A second unbind
 * throws.
 */
package com.velsania.blendeffect.effect.cut;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velsania.blendeffect.effect.manual.NoRecycleImageView;

import kada.cutcut.cutpaste.cutout.photo.R;

public class CutSpiralActivity_ViewBinding implements Unbinder {
    private CutSpiralActivity target;

    /**
     * Views that received a click listener are kept here so that unbind can remove those
     * listeners.
     */
    private View backDialog;
    private View cutBtn;
    private View top_back_container;
    private View top_ok_container;
    private View tipDialogOkBtn;
    private View tipDialogCancelBtn;
    private View backDialogOkBtn;
    private View backDialogCancelBtn;

    /**
     * If the layout lacks an id, the lookup throws, and the description string ("field ..." or
     * "method ...") names the missing binding in the error.
     */
    public CutSpiralActivity_ViewBinding(CutSpiralActivity target, View source) {
        this.target = target;

        target.srcImgView = Utils.findRequiredViewAsType(source, R.id.srcImgView, "field 'srcImgView'", NoRecycleImageView.class);
        target.outputImgView = Utils.findRequiredViewAsType(source, R.id.outputImgView, "field 'outputImgView'", NoRecycleImageView.class);
        target.bgImgView = Utils.findRequiredViewAsType(source, R.id.bgImgView, "field 'bgImgView'", NoRecycleImageView.class);
        target.effectRecyclerView = Utils.findRequiredViewAsType(source, R.id.effectRecyclerView, "field 'effectRecyclerView'", RecyclerView.class);
        target.viewContainer = Utils.findRequiredViewAsType(source, R.id.viewContainer, "field 'viewContainer'", CardView.class);
        // progressContainer and tipDialog are bound as plain View with no type check.
        target.progressContainer = Utils.findRequiredView(source, R.id.progressContainer, "field 'progressContainer'");
        target.progressTextView = Utils.findRequiredViewAsType(source, R.id.progressTextView, "field 'progressTextView'", TextView.class);
        target.bottomBar = Utils.findRequiredViewAsType(source, R.id.bottomBar, "field 'bottomBar'", FrameLayout.class);
        target.tipDialog = Utils.findRequiredView(source, R.id.tipDialog, "field 'tipDialog'");
        // backDialog is both an activity field and a click target, so a single lookup fills the
        // field and gets the listener.
        target.backDialog = Utils.findRequiredView(source, R.id.backDialog, "field 'backDialog' and method 'onBackDialogClicked'");
        backDialog = target.backDialog;
        // ButterKnife's debouncing listener lets one click through and drops further clicks until
        // the main thread has moved on. This means a quick double tap calls the handler once.
        backDialog.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBackDialogClicked();
            }
        });
        // cmpBtn is only stored on the activity and gets no listener here.
        target.cmpBtn = Utils.findRequiredView(source, R.id.cmpBtn, "field 'cmpBtn'");

        View view;
        // cutBtn is bound for its click only, so the activity keeps no field for it.
        view = Utils.findRequiredView(source, R.id.cutBtn, "method 'onCutBtnClicked'");
        this.cutBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCutBtnClicked();
            }
        });

        view = Utils.findRequiredView(source, R.id.top_back_container, "method 'onBackImpl'");
        this.top_back_container = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBackImpl();
            }
        });

        // Taps on the top OK container go to onShareClicked.
        view = Utils.findRequiredView(source, R.id.top_ok_container, "method 'onShareClicked'");
        top_ok_container = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onShareClicked();
            }
        });

        // The four dialog buttons that follow only forward clicks; none of them is stored on the
        // activity.
        view = Utils.findRequiredView(source, R.id.tipDialogOkBtn, "method 'onTipDialogOkBtnClicked'");
        this.tipDialogOkBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onTipDialogOkBtnClicked();
            }
        });

        view = Utils.findRequiredView(source, R.id.tipDialogCancelBtn, "method 'onTipDialogCancelBtnClicked'");
        this.tipDialogCancelBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onTipDialogCancelBtnClicked();
            }
        });

        view = Utils.findRequiredView(source, R.id.backDialogOkBtn, "method 'onBackDialogOkBtnClicked'");
        this.backDialogOkBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBackDialogOkBtnClicked();
            }
        });

        view = Utils.findRequiredView(source, R.id.backDialogCancelBtn, "method 'onBackDialogCancelBtnClicked'");
        this.backDialogCancelBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBackDialogCancelBtnClicked();
            }
        });
    }

    @Override
    public void unbind() {
        // The target is copied to a local first so its fields can still be cleared after
        // this.target is nulled.
        CutSpiralActivity target = this.target;
        // Calling unbind a second time fails here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        // Clearing these fields means the activity no longer holds the views of its old layout.
        target.srcImgView = null;
        target.outputImgView = null;
        target.bgImgView = null;
        target.effectRecyclerView = null;
        target.viewContainer = null;
        target.progressContainer = null;
        target.progressTextView = null;
        target.bottomBar = null;
        target.tipDialog = null;
        target.backDialog = null;
        target.cmpBtn = null;

        // Removing the listeners breaks the link from each view back to the anonymous listener,
        // and through it to the activity.
        this.backDialog.setOnClickListener(null);
        this.backDialog = null;

        this.cutBtn.setOnClickListener(null);
        this.cutBtn = null;

        this.top_back_container.setOnClickListener(null);
        this.top_back_container = null;

        this.top_ok_container.setOnClickListener(null);
        this.top_ok_container = null;

        this.tipDialogOkBtn.setOnClickListener(null);
        this.tipDialogOkBtn = null;

        this.tipDialogCancelBtn.setOnClickListener(null);
        this.tipDialogCancelBtn = null;

        this.backDialogOkBtn.setOnClickListener(null);
        this.backDialogOkBtn = null;

        this.backDialogCancelBtn.setOnClickListener(null);
        this.backDialogCancelBtn = null;
    }
}
