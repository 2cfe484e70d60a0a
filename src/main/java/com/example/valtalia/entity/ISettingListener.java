package com.example.valtalia.entity;

/**
 * Callback for the result of a settings request.
 */
public interface ISettingListener {
    /**
     * 设置成功
     *
     * @param code
     * @param obj
     */
    void onSuccess(int code, Object obj);

    /**
     * 设置失败
     *
     * @param message
     */
    void onFailure(String message);
}
