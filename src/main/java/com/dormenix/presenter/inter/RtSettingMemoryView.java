package com.dormenix.presenter.inter;

/** View side of the presenter of the same name: the callbacks the presenter makes. */
public interface RtSettingMemoryView extends RtBaseView {
    /**
     * A status code, a percentage and the total size in gigabytes of the SD card.
     */
    void getSDSpaceCallBack(int code, double percent, double totalGb);
}
