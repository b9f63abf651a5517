package com.zoho.livechat.android.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.ui.fragments.ChatFragment
import listeners.BackPressListener
import listeners.ChatInfoListener

/**
 * Hosts the chat screen: a toolbar as the action bar and the fragment container, into which the
 * chat fragment is added with the intent's extras as its arguments.
 */
class ChatActivity : AppCompatActivity() {
    private var toolbar: Toolbar? = null
    private var keyboardVisible: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_LiveChat)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.livechat_chat_activity)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // A tap on the title opens the chat's details.
        toolbar?.setOnClickListener {
            (supportFragmentManager.findFragmentById(R.id.chat_fragment_container) as? ChatInfoListener)?.replaceWithDetailsFragment()
        }
        if (savedInstanceState == null) {
            val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, CHAT_FRAGMENT)
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                .add(R.id.chat_fragment_container, fragment, CHAT_FRAGMENT)
                .commit()
        }
    }

    fun getToolbar(): Toolbar? = toolbar

    /**
     * The menu depends on whether the keyboard is open, so it is rebuilt when that changes (the
     * fragment reports it on every layout pass, and rebuilding the menu lays the toolbar out again).
     */
    fun onKeyboardVisibilityChanged(visible: Boolean) {
        if (visible == keyboardVisible) return
        keyboardVisible = visible
        invalidateOptionsMenu()
    }

    /** The fragment on top handles Back first. */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.chat_fragment_container)
        // Leaving a chat that can still be rated is confirmed first; confirming leads to the feedback view.
        if (fragment is ChatFragment && fragment.isLeaveConfirmationNeeded()) return fragment.showConfirmDialog()
        if ((fragment as? BackPressListener)?.onBackPressed() == true) return
        super.onBackPressed()
    }

    companion object {
        private const val CHAT_FRAGMENT = "com.zoho.livechat.android.modules.messages.ui.fragments.ChatFragment"
    }
}
