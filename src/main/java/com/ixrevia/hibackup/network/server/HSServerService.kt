package com.ixrevia.hibackup.network.server

import com.ixrevia.hibackup.data.ResultBean
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Feedback server API; paths are relative to the base URL of HSRetrofitClient.
 */
interface HSServerService {

    @POST("log/upload")
    fun uploadLog(@Body body: MultipartBody): Observable<ResultBean>

    @POST("feedback")
    fun feedback(@Body body: RequestBody): Observable<ResultBean>

    @POST("file/upload")
    fun uploadFile(@Body body: MultipartBody): Observable<HSBaseRequestResult<FileResp>>
}
