/*
 * Holds the minimum, centre and maximum of one control channel's value range.
 */
package com.belveza.yeeplane.entity;

public class Control {
    public Control(int min,int mid,int max){
        this.MIN=min;
        this.MID=mid;
        this.MAX=max;
    }
    public int MIN;
    public int MID;
    public int MAX;
}
