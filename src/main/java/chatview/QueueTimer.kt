package chatview

import android.os.CountDownTimer
import listeners.QueueTimerListener

/** Runs out when the queue wait is over and tells its listener. */
class QueueTimer(millisInFuture: Long, interval: Long) : CountDownTimer(millisInFuture, interval) {
    private var listener: QueueTimerListener? = null

    fun setListener(listener: QueueTimerListener) {
        this.listener = listener
    }

    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        listener?.onQueueTimerFinished()
    }
}
