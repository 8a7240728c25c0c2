package com.t507.utils;

/**
 * Screen rotation, kept in the property com.t507.System.getRotationScreen reads.
 */
public class ScreenRotation {

    /**
     * angle is one of System.ROATION_SCREEN_0, _90, _180 and _270; it is stored in degrees.
     */
    public static void setRotation(int angle) {
        RootCmd.execRootCmd("setprop persist.sys.zennetra_screen_roation " + angle * 90);
    }
}
