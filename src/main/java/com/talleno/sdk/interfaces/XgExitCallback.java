/*
 * Exit outcomes: no exit screen shown, exit confirmed, or exit cancelled.
 */
package com.talleno.sdk.interfaces;

/**
 * 退出回调：渠道无退出界面时 onNoUi，由游戏自行处理
 */
public interface XgExitCallback {
    void onNoUi();

    void onExit();

    void onCancel();
}
