/*
 * Checks the names and parameters AnalyticsLogger passes to analytics by reading what the test
 * environment logs under the FirebaseAnalytics tag.
 */
package com.velsania.blendeffect.analytics;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velsania.blendeffect.application.SquareBlendApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsLoggerTest {

    /** Users not new today get "_old"; parameters travel as the Bundle; the context-only forms skip a null context. */
    @Test
    public void eventsReachAnalyticsWithSuffixAndParameters() {
        Context app = RuntimeEnvironment.getApplication();
        // A user not new today, so every event gets the _old suffix.
        SquareBlendApplication.newUserToday = false;
        AnalyticsLogger.logEventWithVersion("Homepage");
        AnalyticsLogger.logParamIfContext(app, "EffectSave", "Basic", "Drip");
        AnalyticsLogger.logParamIfContext(null, "EffectSave", "Basic", "Drip");
        AnalyticsLogger.logParam(null, "AICutoutTime", "df", "1s");
        AnalyticsLogger.logParamEventWithFlag(null, "Effect_save_click_Basic", "df", "Drip", true);
        List<String> events = ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(l -> l.msg).collect(Collectors.toList());
        // Only three of the five calls log: logParamIfContext and logParam both log nothing with a
        // null context. So the last three lines are exactly these, with parameters shown as
        // Bundle[{key=value}].
        assertEquals(List.of("Homepage_old", "EffectSave_old Bundle[{Basic=Drip}]",
                "Effect_save_click_Basic_old Bundle[{df=Drip}]"), events.subList(events.size() - 3, events.size()));
    }
}
