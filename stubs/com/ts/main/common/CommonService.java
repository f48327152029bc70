package com.ts.main.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the service of the head unit's main system app (com.ts.MainUI), which is not part
 * of this project. It keeps the work mode it is given, answers the brake state and last-memory
 * setting it holds, and records every call, so a host can see what the player asked of the unit.
 */
public class CommonService extends Service {
    public final List<String> calls = new ArrayList<>();
    public int workMode;
    public int brakeState;
    public boolean lastMemory;

    private final ITsCommon.Stub mBinder = new ITsCommon.Stub() {
        @Override
        public void EnterMode(int mode) {
            calls.add("EnterMode(" + mode + ")");
            workMode = mode;
        }

        @Override
        public int nGetWorkMode() {
            return workMode;
        }

        @Override
        public int GetBrakeState() {
            return brakeState;
        }

        @Override
        public boolean IsLastMemory() {
            return lastMemory;
        }

        @Override
        public void GotoEq() {
            calls.add("GotoEq()");
        }

        @Override
        public void VolInc() {
            calls.add("VolInc()");
        }

        @Override
        public void VolDec() {
            calls.add("VolDec()");
        }

        @Override
        public void TsVolumeShow() {
            calls.add("TsVolumeShow()");
        }

        @Override
        public void SendMcuKey(int key) {
            calls.add("SendMcuKey(" + key + ")");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
