/*
 * App-private key-value storage for the session and its cache ("auth", "email", "subscription"),
 * kept in a private SharedPreferences file that only this app can read.
 */
package com.quanenor.vpn.data.repositories

import android.content.Context
import androidx.core.content.edit

class PrivateStore(context: Context) {
    private val preferences = context.getSharedPreferences("quanenor_private", Context.MODE_PRIVATE)

    fun read(key: String): String? = preferences.getString(key, null)

    fun write(key: String, value: String) = preferences.edit { putString(key, value) }

    fun remove(key: String) = preferences.edit { remove(key) }
}
