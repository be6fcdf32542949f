/*
 * Makes one of eight top-bar style buttons visible in an activity. bindStyleButtons looks the
 * buttons up and resets them so button 0 shows. showSelectedStyle then swaps in the button for the
 * style id, which is parsed from the fixed "1", so button 1 is shown and a "save" event is logged.
 * setupStyleButtons must bind first because showSelectedStyle uses the fields.
 */
package com.velsania.blendeffect.effect.cut;

import android.app.Activity;
import android.view.View;

import com.velsania.blendeffect.analytics.AnalyticsLogger;

import kada.cutcut.cutpaste.cutout.photo.R;

public class StyleButtonsHelper{

    /**
     * These fields are null until bindStyleButtons runs.
     */
    View styleButton0;
    View styleButton1;
    View styleButton2;
    View styleButton3;
    View styleButton4;
    View styleButton5;
    View styleButton6;
    View styleButton7;

    void setupStyleButtons(Activity activity) {
        bindStyleButtons(activity);
        showSelectedStyle(activity);
    }

    private void showSelectedStyle(Activity activity) {
        String style = "1";
        int styleid = 0;
        try {
            // If parsing fails, the id stays 0, which keeps button 0.
            styleid = Integer.parseInt(style);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // An id of 0 or less keeps button 0. Ids 1 to 7 hide button 0 and show the matching
        // button, and any other id shows button 0 again. With "1", button 0 is hidden, "save_new"
        // or "save_old" is logged with df=1, and button 1 is shown.
        if (styleid > 0) {
            styleButton0.setVisibility(View.GONE);
            AnalyticsLogger.logParamIfContext(activity, "save", "df", styleid + "");
            switch (styleid) {
                case 1:
                    styleButton1.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    styleButton2.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    styleButton3.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    styleButton4.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    styleButton5.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    styleButton6.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    styleButton7.setVisibility(View.VISIBLE);
                    break;
                default:
                    styleButton0.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    private void bindStyleButtons(Activity activity) {
        // All eight ids must exist in the activity's current layout; if any lookup returns null,
        // the visibility calls below throw NullPointerException.
        styleButton0 = activity.findViewById(R.id.btn_top_ok_style_0);
        styleButton1 = activity.findViewById(R.id.btn_top_ok_style_1);
        styleButton2 = activity.findViewById(R.id.btn_top_ok_style_2);
        styleButton3 = activity.findViewById(R.id.btn_top_ok_style_3);
        styleButton4 = activity.findViewById(R.id.btn_top_ok_style_4);
        styleButton5 = activity.findViewById(R.id.btn_top_ok_style_5);
        styleButton6 = activity.findViewById(R.id.btn_top_ok_style_6);
        styleButton7 = activity.findViewById(R.id.btn_top_ok_style_7);

        styleButton0.setVisibility(View.VISIBLE);
        styleButton1.setVisibility(View.GONE);
        styleButton2.setVisibility(View.GONE);
        styleButton3.setVisibility(View.GONE);
        styleButton4.setVisibility(View.GONE);
        styleButton5.setVisibility(View.GONE);
        styleButton6.setVisibility(View.GONE);
        styleButton7.setVisibility(View.GONE);
    }
}
