/*
 * Count-down timer whose only effect is to hide the pay icon when time runs out.
 */
package ybad;

import android.os.CountDownTimer;

final class TimeoutTimer extends CountDownTimer {

    TimeoutTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onFinish() {
        // Called once the full time has passed; each tick does nothing.
        PayManager.hidePayIcon();
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }
}
