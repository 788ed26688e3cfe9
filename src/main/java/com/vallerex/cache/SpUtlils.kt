/*
 * Every call goes through MmkvManager.store(), so each one throws IllegalStateException before
 * MmkvManager.init. The puts commit with apply() instead of commit().
 */
package com.vallerex.cache

/**
 * Typed reads and writes on the SDK's store.
 */
object SpUtlils {
    /**
     * getString is typed as nullable, so ?: def keeps this return non-null.
     */
    fun getString(key: String, def: String): String = MmkvManager.store().getString(key, def) ?: def

    fun putString(key: String, value: String) = MmkvManager.store().edit().putString(key, value).apply()

    fun getInt(key: String, def: Int): Int = MmkvManager.store().getInt(key, def)

    fun putInt(key: String, value: Int) = MmkvManager.store().edit().putInt(key, value).apply()

    fun getBoolean(key: String, def: Boolean): Boolean = MmkvManager.store().getBoolean(key, def)

    fun putBoolean(key: String, value: Boolean) = MmkvManager.store().edit().putBoolean(key, value).apply()
}
