/*
 * Static typed accessors over keys kept by BasePreferences, each getter giving the default used
 * when the key has not been written. getModel and setMode share the "model" key. The three trim
 * getters (csbhLR, csbhUD, csbhSP) depend on autoSave: when it is on they return the stored value
 * or a computed midpoint, and when it is off they always return the midpoint even though the
 * setters still store values.
 */
package com.belveza.yeeplane.utils;

public class SaveData extends BasePreferences {
    public static void setAutoSave(boolean autoSave) {
        setValue("autoSave", autoSave);
    }

    public static void setRing(boolean ring) {
        setValue("ring", ring);
    }

    public static void setView720p(boolean view720p) {
        setValue("view720p", view720p);
    }

    public static void setRightHand(boolean rightHand) {
        setValue("rightHand", rightHand);
    }

    public static void setSupportHeight(boolean supportHeight) {
        setValue("supportHeight", supportHeight);
    }

    public static boolean getAutoSave() {
        // Auto-save is on by default, so trim values are restored unless the user turns it off.
        return getValue("autoSave", true);
    }


    /**
     * Reads the "model" key that setMode writes; 1 when it was never set.
     */
    public static int getModel() {
        return getValue("model", 1);
    }

    public static void setMode(int mode) {
        setValue("model", mode);
    }

    public static boolean getHL() {
        return getValue("hl", false);
    }

    public static void setHL(boolean hl) {
        setValue("hl", hl);
    }

    public static boolean getRing() {
        return getValue("ring", true);
    }

    public static boolean getView720p() {
        return getValue("view720p", true);
    }

    public static boolean getRightHand() {
        return getValue("rightHand", false);
    }

    public static boolean getSupportHeight() {
        return getValue("supportHeight", false);
    }


    public static int getSpeed() {
        // 30 is returned until setSpeed stores another value.
        return getValue("speed", 30);
    }

    public static void setSpeed(int speed) {
        setValue("speed", speed);
    }


    public static void setCsbhLR(int csbhLR) {
        setValue("csbhLR", csbhLR);
    }

    /**
     * The default is half of MAX - MIN, rounded; with MIN 0 and MAX 31 that is 15.5, rounded to
     * 16.
     */
    public static int getCsbhLR() {
        if (getAutoSave()) {
            return getValue("csbhLR",
                    Math.round((ControlUtil.FINE_TUNING_LEFT_RIGHT.MAX - ControlUtil.FINE_TUNING_LEFT_RIGHT.MIN) / 2f));
        } else {
            // With auto-save off, the stored csbhLR is ignored and the computed half-span is
            // returned.
            return Math.round((ControlUtil.FINE_TUNING_LEFT_RIGHT.MAX - ControlUtil.FINE_TUNING_LEFT_RIGHT.MIN) / 2f);
        }
    }

    public static void setCsbhUD(int csbhUD) {
        setValue("csbhUD", csbhUD);
    }

    public static int getCsbhUD() {
        if (getAutoSave()) {
            // Same rule as getCsbhLR, using the before/after trim limits.
            return getValue("csbhUD", Math.round((ControlUtil.FINE_TUNING_BEFORE_AFTER.MAX - ControlUtil.FINE_TUNING_BEFORE_AFTER.MIN) / 2f));
        } else {
            return Math.round((ControlUtil.FINE_TUNING_BEFORE_AFTER.MAX - ControlUtil.FINE_TUNING_BEFORE_AFTER.MIN) / 2f);
        }
    }

    public static void setCsbhSP(int csbhSP) {
        setValue("csbhSP", csbhSP);
    }

    public static void setRev(boolean rev) {
        setValue("rev", rev);
    }

    public static boolean getRev() {
        return getValue("rev", false);
    }


    public static int getCsbhSP() {
        if (getAutoSave()) {
            // Same rule as getCsbhLR, using the left/right turn trim limits.
            return getValue("csbhSP", Math.round((ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN.MAX - ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN.MIN) / 2f));
        } else {
            return Math.round((ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN.MAX - ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN.MIN) / 2f);
        }
    }
}
