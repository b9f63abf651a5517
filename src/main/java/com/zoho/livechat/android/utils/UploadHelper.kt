package com.zoho.livechat.android.utils

/** Type of the chat screen's upload-helper field; nothing is called on it. */
class UploadHelper
