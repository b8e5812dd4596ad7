/*
 * Holds one Retrofit that turns service interfaces into calls returning RxJava2 types, with Gson
 * converting bodies. The base URL goes through ToolUtils.checkUrl when the client is built, so
 * HSApplication.mContext must already be set.
 */
package com.ixrevia.hibackup.network.server

import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.utils.ToolUtils
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Shared Retrofit for the feedback server; the base URL is the string resource server_base_url.
 */
class HSRetrofitClient private constructor() {

    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(ToolUtils.checkUrl(HSApplication.mContext.getString(R.string.server_base_url)))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    fun <T> create(service: Class<T>): T = retrofit.create(service)

    companion object {
        // Kotlin's lazy is synchronized by default, so concurrent first calls still build one
        // client.
        private val client by lazy { HSRetrofitClient() }

        @JvmStatic
        fun getInstance(): HSRetrofitClient = client
    }
}
