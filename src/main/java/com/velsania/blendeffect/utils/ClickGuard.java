package com.velsania.blendeffect.utils;

public class ClickGuard {
    public static int clickIdOne = 590593;
    public static int clickIdTwo = 590594;
    public static int clickIdThree = 590595;
    public static int clickIdFour = 590596;
    public static int clickIdFive = 590597;
    public static int clickIdSix = 590598;
    public static int clickIdSeven = 590599;
    public static int clickIdEight = 590600;
    private static int lastClickId;
    private static long lastClickTime;

    // Returns true when the click differs from the last one or enough time has passed since it.
    public static boolean isClickAllowed(int id) {
        boolean ret = false;
        long time = System.currentTimeMillis();
        if (id != lastClickId || time-lastClickTime > 400) {
            ret = true;
        }
        lastClickId = id; lastClickTime = time;
        return ret;
    }

    /**
     * Same rule, with intervalMs as the threshold. Shares state with the overload above.
     */
    public static boolean isClickAllowed(int id, int intervalMs) {
        boolean ret = false;
        long time = System.currentTimeMillis();
        if (id != lastClickId || time-lastClickTime > intervalMs) {
            ret = true;
        }
        lastClickId = id; lastClickTime = time;
        return ret;
    }
}
