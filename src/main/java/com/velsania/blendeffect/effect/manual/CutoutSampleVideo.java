/*
 * Shows a sample-video overlay inside an activity and lets its close and ok buttons dismiss it.
 * bindControls must run first: it hides the overlay, wires both buttons to pause the video and
 * hide the overlay, and looks up the VideoView that play and pause use.
 */
package com.velsania.blendeffect.effect.manual;

import android.app.Activity;
import android.view.View;
import android.widget.VideoView;

import kada.cutcut.cutpaste.cutout.photo.R;

public class CutoutSampleVideo {
    private VideoView videoView;


    /**
     * Errors from the VideoView, including a null one before bindControls has run, are printed
     * rather than thrown.
     */
    public void play(){
        try {
            videoView.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void pause(){
        try {
            videoView.pause();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void showSample(Activity activity){
        activity.findViewById(R.id.dialog_cutout_sample).setVisibility(View.VISIBLE);
        play();
    }

    void bindControls(final Activity activity){
        final View sampleView = activity.findViewById(R.id.dialog_cutout_sample);
        sampleView.setVisibility(View.GONE);
        activity.findViewById(R.id.btn_cutoutsample_close).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
                sampleView.setVisibility(View.GONE);
            }
        });
        activity.findViewById(R.id.btn_cutoutsample_ok).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sampleView.setVisibility(View.GONE);
                pause();
            }
        });

        try {
            videoView = activity.findViewById(R.id.video_view);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

}
