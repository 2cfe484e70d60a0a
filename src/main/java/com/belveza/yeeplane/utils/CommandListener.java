/*
 * Callback contract for flight commands: a text message, horizontal moves chosen by one of four
 * direction constants, and vertical moves, each carrying a data string.
 */
package com.belveza.yeeplane.utils;

public interface CommandListener {
    /**
     * Interface fields are implicitly static and final; these are the values expected as flyTo's
     * direction.
     */
    public final int left = 0;
    public final int right = 1;
    public final int front = 2;
    public final int back = 3;

    public void onMessage(String msg);

    public void flyTo(int direction, String data);

    public void flyUp(String data);

    public void flyDown(String data);

}
