package com.dormenix.presenter.inter;

import android.content.Context;

/** What every presenter needs from its screen. */
public interface RtBaseView {
    /**
     * Context for the presenter; the setting screens return the activity itself.
     */
    Context getMyContext();
}
