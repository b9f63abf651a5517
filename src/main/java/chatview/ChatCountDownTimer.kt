/*
 * Passes the remaining milliseconds of each tick to a single listener, and ticks that arrive
 * before setListener is called are dropped.
 */
package chatview

import android.os.CountDownTimer
import listeners.TimerListener

/** Counts down the operator wait; each tick reports the milliseconds left. */
class ChatCountDownTimer(millisInFuture: Long, countDownInterval: Long) :
    CountDownTimer(millisInFuture, countDownInterval) {
    private var listener: TimerListener? = null

    fun setListener(listener: TimerListener) {
        this.listener = listener
    }

    override fun onTick(millisUntilFinished: Long) {
        listener?.updateElapsedTime(millisUntilFinished)
    }

    override fun onFinish() {
        // Sends 0 at the end, since CountDownTimer gives no final tick at zero.
        listener?.updateElapsedTime(0L)
    }
}
