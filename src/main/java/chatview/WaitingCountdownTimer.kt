package chatview

import android.os.CountDownTimer
import listeners.WaitingCountdownListener

/** Counts down the wait of the chat [chid]; every observer gets the seconds left on each tick, then the end. */
class WaitingCountdownTimer(val chid: String?, millisInFuture: Long, interval: Int) :
    CountDownTimer(millisInFuture, interval.toLong()) {
    private val observers = ArrayList<WaitingCountdownListener>()

    fun addObserver(observer: WaitingCountdownListener) {
        observers.add(observer)
    }

    override fun onTick(millisUntilFinished: Long) {
        val seconds = (millisUntilFinished / 1000).toInt()
        observers.forEach { it.onTick(seconds) }
    }

    override fun onFinish() {
        observers.forEach { it.onTick(0) }
        observers.forEach { it.onWaitingTimeOver(chid) }
    }
}
