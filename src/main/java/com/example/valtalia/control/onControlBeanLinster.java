package com.example.valtalia.control;

import com.example.valtalia.bean.ControlBean;

/** Hands ControlRun the bean whose bytes make up each control packet. */
public interface onControlBeanLinster {
    /**
     * Asked once for each packet, so it may return a new bean every time.
     */
    ControlBean getBean();
}
