package com.vallerex.utils

import com.google.gson.Gson

object JsonUtils {
    val gson: Gson = Gson()
}
