package com.dormenix.presenter.inter;

/** View side of the presenter of the same name: the callbacks the presenter makes. */
public interface RtSettingRecordView extends RtBaseView {
    void getRecordCapabilityCallBack(String[] modes, int position);
    /**
     * recstatus arrives as a double; the record screen treats any nonzero value as recording.
     */
    void getRecordStateCallBack(double recstatus, int loop, int length);
    void setRecordStateCallBack(boolean result);
    void setLoopRecordStateCallBack(boolean result);
    void setLoopRecordLengthCallBack(boolean result);
    void setRecordModelCallBack(boolean result);
}
