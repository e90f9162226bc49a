/*
 * Runnable that re-enters the activity's current state, but only while that state is
 * SECURITY_CODE.
 */
package com.telteno.ms.ui;

class AntiTheftSettingUpActivity$1 implements java.lang.Runnable {
    private com.telteno.ms.ui.AntiTheftSettingUpActivity activity;

    AntiTheftSettingUpActivity$1(com.telteno.ms.ui.AntiTheftSettingUpActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        if (this.activity.state == com.telteno.ms.ui.AntiTheftSettingUpActivity.State.SECURITY_CODE) {
            this.activity.state.enter(this.activity);
        }
    }
}
