/*
 * Builds and sends three feedback requests through HSServerService: a multipart log upload, a JSON
 * feedback message and a multipart file upload. Each path first runs configRequestBean, which
 * fills device, app and message fields on the caller's bean and derives accessToken from them, so
 * every call changes the bean it is given. submitFeedback and submitFeedbackFile set msgType
 * before that step because the token depends on it. Each returned Observable runs the request on
 * the io scheduler and delivers results on the Android main thread.
 */
package com.ixrevia.hibackup.feedback

import android.content.Context

import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.data.ResultBean
import com.ixrevia.hibackup.feedback.bean.HSFeedbackBean
import com.ixrevia.hibackup.network.server.FileResp
import com.ixrevia.hibackup.network.server.HSBaseRequestResult
import com.ixrevia.hibackup.network.server.HSRetrofitClient
import com.ixrevia.hibackup.network.server.HSServerService
import com.ixrevia.hibackup.utils.ToolUtils
import com.ixrevia.hibackup.utils.UUIDUtil

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

class HSFeedbackManager {

    /**
     * 上传日志
     */
    fun submitLog(feedbackBean: HSFeedbackBean): Observable<ResultBean> {
        val service = HSRetrofitClient.getInstance().create(HSServerService::class.java)
        // Must run before buildBody, which reads every field filled here, accessToken included.
        // msgType is whatever the caller already set, and it goes into the token.
        configRequestBean(feedbackBean)
        return service.uploadLog(buildBody(feedbackBean))
            .subscribeOn(Schedulers.io())//请求在新的线程中执行
            .observeOn(AndroidSchedulers.mainThread())//请求结果接收线程
    }

    /**
     * 生成请求参数 sourceVersion sourceModel msgId sourceId accessToken checkId
     */
    private fun configRequestBean(bean: HSFeedbackBean) {
        bean.sourceVersion = ToolUtils.getAppVersion()
        bean.sourceModel = ToolUtils.getPhoneModel()
        // msgId feeds both the token and checkId, so both follow whatever value is returned here.
        bean.msgId = ToolUtils.getMsgId()
        // sourceId has to be assigned before the token is built, because the token reads it. For
        // example, with sourceType 1 and msgType 119, the hashed text is "1", then sourceId, then
        // "119", then msgId, then the fixed key.
        bean.sourceId = UUIDUtil.getMyUUID(HSApplication.getInstance())
        //accessToken md5加密：按 sourceType、sourceId、msgType、msgId、秘钥 的顺序拼接后进行MD5加密
        bean.accessToken = ToolUtils.md5Encrypt(
            bean.sourceType.toString()
                .plus(bean.sourceId)
                .plus(bean.msgType.toString())
                .plus(bean.msgId)
                .plus("SECRET_KEY_PLACEHOLDER")
        )
        //checkId 与 msgId 相同
        bean.checkId = bean.msgId
    }

    /**
     *创建body
     */
    private fun buildBody(bean: HSFeedbackBean): MultipartBody {
        // FORM sends the body as multipart/form-data, and each addFormDataPart call adds one text
        // field.
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        builder.addFormDataPart("sourceType", bean.sourceType.toString())
        builder.addFormDataPart("sourceModel", bean.sourceModel)
        builder.addFormDataPart("sourceVersion", bean.sourceVersion)
        builder.addFormDataPart("sourceId", bean.sourceId)
        builder.addFormDataPart("msgType", bean.msgType.toString())
        builder.addFormDataPart("msgId", bean.msgId)
        builder.addFormDataPart("secretVersion", bean.secretVersion.toString())
        builder.addFormDataPart("accessToken", bean.accessToken)
        builder.addFormDataPart("contact", bean.contact)
        builder.addFormDataPart("accountId", bean.accountId.toString())
        builder.addFormDataPart("envInfo", bean.envInfo)
        builder.addFormDataPart("logType", bean.logType)
        builder.addFormDataPart("errorCode", bean.errorCode.toString())
        builder.addFormDataPart("sysModel", bean.sysModel)
        builder.addFormDataPart("errorMsg", bean.errorMsg)
        builder.addFormDataPart("checkId", bean.checkId)
        // bean.file must be non-null. Its name becomes the part's filename, and its bytes are sent
        // as the part body.
        builder.addFormDataPart(
            "file",
            bean.file!!.name,
            RequestBody.create(MediaType.parse("multipart/form-data"), bean.file)
        )
        return builder.build()
    }

    /**
     * JSONObject.put can throw JSONException. The annotation declares this for Java callers.
     */
    @Throws(JSONException::class)
    fun submitFeedback(feedbackBean: HSFeedbackBean): Observable<ResultBean> {
        val service = HSRetrofitClient.getInstance().create(HSServerService::class.java)
        // Set before configRequestBean so the token covers 119. The literal "119" in head must
        // stay equal to it.
        feedbackBean.msgType = 119
        configRequestBean(feedbackBean)
        // Sent as {head, body}. head carries identity, message and token fields, and body carries
        // the feedback content.
        val json = JSONObject()
        val head = JSONObject()
        val body = JSONObject()
        head.put("sourceType", feedbackBean.sourceType.toString())
        head.put("sourceModel", feedbackBean.sourceModel)
        head.put("sourceVersion", feedbackBean.sourceVersion)
        head.put("sourceId", feedbackBean.sourceId)
        head.put("accessToken", feedbackBean.accessToken)
        head.put("msgType", "119")
        head.put("sessionId", "")
        head.put("msgId", feedbackBean.msgId)
        head.put("secretVersion", feedbackBean.secretVersion.toString())
        body.put("contact", feedbackBean.contact)
        body.put("accountId", feedbackBean.accountId.toString())
        body.put("envInfo", feedbackBean.envInfo)
        body.put("logType", feedbackBean.logType)
        body.put("errorCode", feedbackBean.errorCode.toString())
        body.put("sysModel", feedbackBean.sysModel)
        body.put("errorMsg", feedbackBean.errorMsg)
        body.put("checkId", feedbackBean.checkId)
        // This request sends only the fileUrl already on the bean; no file bytes are uploaded
        // here.
        body.put("attachment", feedbackBean.fileUrl)
        json.put("head", head)
        json.put("body", body)
        return service.feedback(
            body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), json.toString()
            )
        )
            .subscribeOn(Schedulers.io())//请求在新的线程中执行
            .observeOn(AndroidSchedulers.mainThread())//请求结果接收线程
    }

    /**
     * Uploads bean.file as a multipart form with the given fileType and returns the server's
     * FileResp wrapper instead of a ResultBean.
     */
    fun submitFeedbackFile(
        feedbackBean: HSFeedbackBean,
        fileType: String
    ): Observable<HSBaseRequestResult<FileResp>> {
        val service = HSRetrofitClient.getInstance().create(HSServerService::class.java)
        // Set before configRequestBean for the same token reason as in submitFeedback, and it must
        // match the "109" field below.
        feedbackBean.msgType = 109
        configRequestBean(feedbackBean)
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        builder.addFormDataPart("sourceType", feedbackBean.sourceType.toString())
        builder.addFormDataPart("sourceModel", feedbackBean.sourceModel)
        builder.addFormDataPart("sourceVersion", feedbackBean.sourceVersion)
        builder.addFormDataPart("sourceId", feedbackBean.sourceId)
        builder.addFormDataPart("accessToken", feedbackBean.accessToken)
        builder.addFormDataPart("msgType", "109")
        builder.addFormDataPart("sessionId", "")
        builder.addFormDataPart("msgId", feedbackBean.msgId)
        builder.addFormDataPart("secretVersion", feedbackBean.secretVersion.toString())
        builder.addFormDataPart("fileType", fileType)
        // feedbackBean.file must be non-null, because its name and contents form the file part.
        builder.addFormDataPart(
            "file",
            feedbackBean.file!!.name,
            RequestBody.create(MediaType.parse("multipart/form-data"), feedbackBean.file)
        )
        return service.uploadFile(builder.build())
            .subscribeOn(Schedulers.io())//请求在新的线程中执行
            .observeOn(AndroidSchedulers.mainThread())//请求结果接收线程
    }


}
