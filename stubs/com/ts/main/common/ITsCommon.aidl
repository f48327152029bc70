package com.ts.main.common;

/**
 * Stand-in for the interface of the head unit's main system app (com.ts.MainUI), which the media
 * player binds with action android.intent.action.MAIN_UI: work mode, brake state, last-memory
 * setting, equaliser and volume screens, and keys sent to the unit's MCU.
 */
interface ITsCommon {
    void EnterMode(int mode);
    int nGetWorkMode();
    int GetBrakeState();
    boolean IsLastMemory();
    void GotoEq();
    void VolInc();
    void VolDec();
    void TsVolumeShow();
    void SendMcuKey(int key);
}
