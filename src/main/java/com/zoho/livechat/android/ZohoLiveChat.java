/*
 * Static entry point of the SDK. It lazily builds one AppManager from the application context that
 * the init provider holds. It keeps the host's pre-set chat question in memory, and it reads and
 * writes the visitor's email and phone through ChatPreferences. While those preferences are
 * unavailable, the visitor getter returns null and the setters do nothing.
 */
package com.zoho.livechat.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

import core.ChatPreferences;

/** SDK entry point: the host application and what the host set for the chat and the visitor. */
public final class ZohoLiveChat {

    private static volatile AppManager applicationManager;

    private ZohoLiveChat() {
    }

    /** The host application, as the init provider received it; null before the app has started. */
    public static AppManager getApplicationManager() {
        // Lock-free path once the manager exists; the local copy reads the volatile field only
        // once.
        AppManager manager = applicationManager;
        if (manager != null) {
            return manager;
        }
        Context context = MobilistenInitProvider.Companion.applicationContext();
        // Nothing is cached on this path, so a later call can still succeed once the provider has
        // an Application.
        if (!(context instanceof Application)) {
            return null;
        }
        // Rechecks under the class lock, so two threads cannot each build a manager and register
        // lifecycle callbacks twice.
        synchronized (ZohoLiveChat.class) {
            if (applicationManager == null) {
                applicationManager = new AppManager((Application) context);
            }
            return applicationManager;
        }
    }

    public static final class Chat {
        /**
         * Volatile, so a question set on one thread is seen by readers on other threads; the
         * question is kept only in memory.
         */
        private static volatile String question;

        private Chat() {
        }

        /** The question the host pre-set for the next chat. */
        public static String getQuestion() {
            return question;
        }

        public static void setQuestion(String question) {
            Chat.question = question;
        }
    }

    public static final class Visitor {
        private static final String EMAIL = "visitor_email";
        private static final String PHONE = "visitor_phone";

        private Visitor() {
        }

        public static String getEmail() {
            SharedPreferences preferences = ChatPreferences.INSTANCE.getPreferences();
            return preferences != null ? preferences.getString(EMAIL, null) : null;
        }

        public static void setEmail(String email) {
            SharedPreferences preferences = ChatPreferences.INSTANCE.getPreferences();
            if (preferences != null) {
                // apply updates the in-memory values at once and writes to disk in the background.
                preferences.edit().putString(EMAIL, email).apply();
            }
        }

        public static void setPhone(String phone) {
            SharedPreferences preferences = ChatPreferences.INSTANCE.getPreferences();
            if (preferences != null) {
                preferences.edit().putString(PHONE, phone).apply();
            }
        }
    }
}
