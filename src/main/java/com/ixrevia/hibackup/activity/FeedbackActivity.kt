/*
 * Collects a feedback report and uploads it in two requests. The report has a problem type, a text
 * of at least 5 and at most MAXNUM characters, a contact that only the fault type requires, and
 * pictures. The text watchers and the problem-type click set flags that refreshRightButtonStatus
 * combines into submitActive. onTopBarClickRight submits when submitActive is set and otherwise
 * lets checkContent name the first rule that fails. Pictures are kept both in mPictureList and in
 * the shared FeedbackPictureManager.feedList, and every change must reach both at the same index.
 * Submitting zips a renamed error log, the pictures and, when the text mentions backups, the
 * checked backup logs, uploads the zip, then sends the report with the returned file URL.
 */
package com.ixrevia.hibackup.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.adapter.FeedbackPictureAdapter
import com.ixrevia.hibackup.adapter.ProblemAdapter
import com.ixrevia.hibackup.data.Constant
import com.ixrevia.hibackup.data.ResultBean
import com.ixrevia.hibackup.feedback.FeedbackPictureManager
import com.ixrevia.hibackup.feedback.HSFeedbackManager
import com.ixrevia.hibackup.feedback.bean.ErrorType
import com.ixrevia.hibackup.feedback.bean.FeedbackPictureBean
import com.ixrevia.hibackup.feedback.bean.HSFeedbackBean
import com.ixrevia.hibackup.feedback.bean.LogType
import com.ixrevia.hibackup.feedback.bean.ProblemBean
import com.ixrevia.hibackup.feedback.bean.stringValue
import com.ixrevia.hibackup.feedback.bean.value
import com.ixrevia.hibackup.logger.LogManager
import com.ixrevia.hibackup.network.server.FileResp
import com.ixrevia.hibackup.network.server.HSBaseRequestResult
import com.ixrevia.hibackup.utils.DensityUtil
import com.ixrevia.hibackup.utils.EmojiFilter
import com.ixrevia.hibackup.utils.FileUtil
import com.ixrevia.hibackup.utils.SP
import com.ixrevia.hibackup.utils.ScreenUtils
import com.ixrevia.hibackup.utils.ToastUtil
import com.ixrevia.hibackup.utils.ToolUtils
import com.ixrevia.hibackup.utils.UmAppUtil
import com.ixrevia.hibackup.utils.ZipUtils
import com.ixrevia.hibackup.view.CustomDialog
import com.ixrevia.hibackup.view.GifLoadingDialog
import com.socks.library.KLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_feed_back.*
import java.io.File
import kotlin.concurrent.thread

/**
 * Most characters the feedback text may hold.
 */
const val MAXNUM = 240

class FeedbackActivity : EditBaseActivity() {
    /**
     * Set once a problem type is tapped, and cleared only by recoverDefaultView.
     */
    private var isProblemTypeRight = false
    private lateinit var mProblemAdapter: ProblemAdapter
    private var mProblemList = arrayListOf<ProblemBean>()
    /**
     * The has flags record that a field holds any text, and onTopBarClickLeft uses them to decide
     * whether leaving needs a warning. The Right flags record that a field is valid, and
     * refreshRightButtonStatus and checkContent use them.
     */
    private var hasFeedbackContent = false
    private var hasContact = false
    private var isFeedbackContentRight = false
    private var isContactRight = false
    /**
     * Set on the worker thread while logs are gathered and read in the report's success callback
     * to decide whether the checked backup log files are deleted. Every outcome of the upload
     * resets it to false.
     */
    private var needUploadBackup = false
    /**
     * Chooses the message checkContent shows for invalid text: ZERO for an empty field, LESS for 1
     * to 4 characters.
     */
    private var feedbackIllegal = FeedbackIllegal.ZERO
    /**
     * errorCode and sysModel come from the ErrorType picked in the problem grid and are copied
     * into the report bean.
     */
    private var errorCode = 0
    private var sysModel = ""
    /**
     * submitActive sets the button color and decides whether a tap on it submits. isSubmit marks a
     * completed submission so leaving needs no warning, and every edit or type change clears it
     * again.
     */
    private var submitActive = false
    private var isSubmit = false
    /**
     * Overwritten in initData by the ScreenShotPath extra, which defaults to false. When it is
     * true, a successful submission closes the screen.
     */
    private var fromScreenShot = true
    private lateinit var mPictureAdapter: FeedbackPictureAdapter
    private var mPictureList = arrayListOf<FeedbackPictureBean>()
    /**
     * Copied into the report's accountId; this class never changes it from -1.
     */
    private var accountId: Long = -1
    enum class FeedbackIllegal {
        ZERO, LESS
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed_back)
        initBaseActivity()
        setCenterTitle(getString(R.string.feedback))
        initData()
        initView()
    }

    /**
     * 初始化View
     */
    private fun initView() {
        setRightBtn(0, R.string.submit)
        // Runs before any input, so the button starts in its inactive color and the picture
        // counter starts at zero.
        refreshRightButtonStatus()
        refreshPictureCount()

        // 保护数据提示框
        val firstTip = SP.get("key_feedback_first_tip", false) as Boolean
        // The data-protection notice appears only on the first visit. The flag is stored as soon
        // as it is shown, so leaving without tapping the close icon still hides the notice next
        // time.
        if (!firstTip) {
            rl_protect_data.visibility = View.VISIBLE
            SP.set("key_feedback_first_tip", true)
        }
        // 保护数据提示框关闭按钮
        img_close.setOnClickListener {
            rl_protect_data.visibility = View.GONE
            UmAppUtil.feedBackEvent("意见反馈-提示框叉号按钮")
        }
        //图片
        val picManager = GridLayoutManager(this, 4)
        rv_picture.layoutManager = picManager
        mPictureAdapter = FeedbackPictureAdapter(this, mPictureList)
        rv_picture.adapter = mPictureAdapter
        mPictureAdapter.setClickListener(object : FeedbackPictureAdapter.OnClickListener {
            override fun addOnClick() {
                UmAppUtil.feedBackEvent("意见反馈-添加图片")
                // The image picker opens only when storage permission is already held; otherwise
                // the tap does nothing more here.
                if (ToolUtils.hasStoragePermission(this@FeedbackActivity, 0)) {
                    val intent = Intent(this@FeedbackActivity, LocalSelectImgActivity::class.java)
                    intent.putExtra("index", 2)
                    startActivity(intent)
                }
            }

            override fun deleteOnClick(position: Int) {
                UmAppUtil.feedBackEvent("意见反馈-删除图片")
                // The same position is removed from FeedbackPictureManager.feedList, which stays
                // correct only while both lists keep the same order. The range change rebinds the
                // remaining items so that each delete button reports its new position.
                mPictureList.removeAt(position)
                mPictureAdapter.notifyItemRemoved(position)
                mPictureAdapter.notifyItemRangeChanged(0, mPictureList.size)
                FeedbackPictureManager.feedList.removeAt(position)
                refreshPictureCount()
            }

        })

        //问题类型
        val availableWidth = ScreenUtils.getScreenWidth(this) - DensityUtil.dip2px(this, 28f)
        val itemWidth = DensityUtil.dip2px(this, 100f)
        val manager = GridLayoutManager(this, 3)
        rvProblemList.layoutManager = manager
        rvProblemList.addItemDecoration(
            SpaceItemDecoration((availableWidth - itemWidth * 3) / 6)
        )
        mProblemAdapter = ProblemAdapter(this, mProblemList)
        rvProblemList.adapter = mProblemAdapter
        mProblemAdapter.setOnItemClickListener(object : ProblemAdapter.IItemClickListener {
            override fun onItemClickListener(position: Int) {
                isProblemTypeRight = true
                // Positions follow the order of mProblemList from initData: fault, advice, other.
                // Only the fault type makes the contact required, which is shown by a star drawn
                // to the right of the contact label.
                when (position) {
                    0 -> {
                        errorCode = ErrorType.FUNCTION.value
                        sysModel = ErrorType.FUNCTION.stringValue
                        needContact = true
                        val drawable = resources.getDrawable(R.mipmap.star_new)
                        // setCompoundDrawables draws a drawable within its own bounds, so they are
                        // set to the intrinsic size first; with empty bounds the star would not
                        // appear.
                        drawable.setBounds(
                            0,
                            0,
                            drawable.intrinsicWidth,
                            drawable.intrinsicHeight
                        )
                        contact_information.compoundDrawablePadding = DensityUtil.dip2px(applicationContext, 12f)
                        contact_information.setCompoundDrawables(null, null, drawable, null)
                        UmAppUtil.feedBackEvent("意见反馈-功能故障")
                    }
                    1 -> {
                        errorCode = ErrorType.ADVICE.value
                        sysModel = ErrorType.ADVICE.stringValue
                        needContact = false
                        contact_information.setCompoundDrawables(null, null, null, null)
                        UmAppUtil.feedBackEvent("意见反馈-产品建议")
                    }
                    2 -> {
                        errorCode = ErrorType.OTHER.value
                        sysModel = ErrorType.OTHER.stringValue
                        needContact = false
                        contact_information.setCompoundDrawables(null, null, null, null)
                        UmAppUtil.feedBackEvent("意见反馈-其他")
                    }
                }
                // A new type can change whether a contact is needed, and it voids a completed
                // submission, so the button state is worked out again.
                isSubmit = false
                refreshRightButtonStatus()
            }

        })

        // 反馈内容监听
        etFeedBackContent.addTextChangedListener(object : TextWatcher {
            // Captured before each edit for the length check in afterTextChanged.
            private lateinit var tempChar:CharSequence
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                tempChar = s
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // Updates the counter and the validity flags: 5 characters or more is valid, 1 to 4
            // sets LESS, and empty sets ZERO.
            override fun afterTextChanged(s: Editable) {
                hasFeedbackContent = s.length > 0
                isSubmit = false
                tvMaxNum.text = "${s.length}/$MAXNUM"
                if (s.isNotEmpty()) {
                    // At the limit only the count before the slash turns red. For example,
                    // "240/240" has length 7 and "/240" has length 4, so characters 0 to 2 are
                    // colored.
                    if (s.length == MAXNUM) {
                        val style = SpannableString(tvMaxNum.text)
                        style.setSpan(
                            ForegroundColorSpan(Color.parseColor("#FD6664")),
                            0,
                            tvMaxNum.text.length - "/$MAXNUM".length,
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                        )
                        tvMaxNum.text = style
                        isFeedbackContentRight = true
                    } else {
                        // The grey span ends at the text length minus the length of MAXNUM. For
                        // example, for "12/240" it ends at 6 − 3 = 3 and covers "12/".
                        val style = SpannableString(tvMaxNum.text)
                        style.setSpan(
                            ForegroundColorSpan(Color.parseColor("#FF999999")),
                            0,
                            tvMaxNum.text.length - "$MAXNUM".length,
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                        )
                        tvMaxNum.text = style

                        isFeedbackContentRight = s.length >= 5
                        if (!isFeedbackContentRight) {
                            feedbackIllegal = FeedbackIllegal.LESS
                        }
                    }
                } else {
                    // An empty field resets the counter through the text color rather than a span.
                    tvMaxNum.setTextColor(Color.parseColor("#FF999999"))
                    isFeedbackContentRight = false
                    feedbackIllegal = FeedbackIllegal.ZERO
                }
                val editStart = etFeedBackContent.selectionStart
                val editEnd = etFeedBackContent.selectionEnd
                // When the text before the edit was already longer than MAXNUM, the character
                // before the cursor is cut, together with any selected range. setText then applies
                // the shortened text, which runs this watcher again, and the cursor goes back to
                // where the delete left it.
                if ( tempChar.length > MAXNUM) {
                    s.delete(editStart - 1, editEnd)
                    val tempSelection = etFeedBackContent.selectionStart
                    etFeedBackContent.setText(s)
                    etFeedBackContent.setSelection(tempSelection)
                }
                refreshRightButtonStatus()
            }
        })

            // Contact input passes through EmojiFilter. After that, any non-empty contact counts
            // as valid, with no check of its format.
            etContactInfo.filters = arrayOf<InputFilter>(EmojiFilter())
            etContactInfo.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                hasContact = s.isNotEmpty()
                isContactRight = s.isNotEmpty()
                isSubmit = false
                refreshRightButtonStatus()
            }
        })

    }

    /**
     * Runs before initView, which hands these lists to the adapters. The three types are added in
     * the order the click handler's positions expect.
     */
    private fun initData() {
        mPictureList = arrayListOf()
        mProblemList = arrayListOf()
        val fault = ProblemBean(getString(R.string.functional_fault), false)
        val consultation = ProblemBean(getString(R.string.product_advice), false)
        val others = ProblemBean(getString(R.string.other), false)
        mProblemList.add(fault)
        mProblemList.add(consultation)
        mProblemList.add(others)
        fromScreenShot = intent.getBooleanExtra("ScreenShotPath", false)
    }

    /**
     * Gives columns 0, 1 and 2 a left offset of 0, space and 2·space, and gives every row after
     * the first a 10dp top gap. With the 16px step from initView, the offsets are 0, 16 and 32px.
     */
    inner class SpaceItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            if (parent.getChildAdapterPosition(view) % 3 == 0) {
                outRect.left = 0
            } else {
                if (parent.getChildAdapterPosition(view) % 3 == 1) {
                    outRect.left = space
                } else {
                    outRect.left = 2 * space
                }
            }
            if (parent.getChildAdapterPosition(view) >= 3) {
                outRect.top = DensityUtil.dip2px(this@FeedbackActivity, 10f)
            } else {
                outRect.top = 0
            }
        }

    }

    /**
     * Closes at once after a submission or when nothing was entered. A chosen type, any text, a
     * contact or a picture first brings up the confirmation dialog. The system back key also ends
     * up here.
     */
    override fun onTopBarClickLeft() {
        UmAppUtil.feedBackEvent("意见反馈-返回")
        if (isSubmit) {
            finish()
        } else {
            if (isProblemTypeRight || hasFeedbackContent || hasContact ||mPictureList.size > 0) {
                notSubmitTip()
            } else {
                finish()
            }
        }
    }

    /**
     * Confirm closes the screen and drops the input, while cancel only closes the dialog.
     */
    private fun notSubmitTip() {
        CustomDialog.Builder(this)
            .setMessage(getString(R.string.feedback_not_submit_tip))
            .setPositiveButton(getString(R.string.confirm)) { dialog, _ ->
                finish()
                dialog.dismiss()
                UmAppUtil.feedBackEvent("意见反馈-放弃确认弹窗-确定")
            }.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
                UmAppUtil.feedBackEvent("意见反馈-放弃确认弹窗-取消")
            }
            .create()
            .show()
    }

    /**
     * With needContact set (the fault type), a non-empty contact is required; otherwise an empty
     * contact is allowed. For example, advice with 10 characters of text and no contact turns the
     * button active, but fault with the same input leaves it inactive.
     */
    private fun refreshRightButtonStatus() {
        if (needContact) {
            submitActive = isProblemTypeRight and isFeedbackContentRight and isContactRight
        } else {
            submitActive =
                isProblemTypeRight and isFeedbackContentRight and (isContactRight or !hasContact)
        }
        if (submitActive) {
            setRightBtnColor(R.color.white)

        } else {
            setRightBtnColor(R.color.c_ff999999)

        }
    }

    /**
     * Set by the problem-type click, and true only for the fault type.
     */
    private var needContact = false
    private var contactType: ContactType? = null


    /**
     * When submitActive is false, the tap only runs checkContent. When it is true and storage
     * permission is held, the report bean is filled, a loading dialog is shown, and the
     * attachments are zipped and uploaded on a worker thread.
     */
    override fun onTopBarClickRight() {
        if (submitActive) {
            if (ToolUtils.hasStoragePermission(this, 0)) {
                val bean = HSFeedbackBean()
                bean.errorMsg = etFeedBackContent.text.toString()
                bean.contact = etContactInfo.text.toString()
                bean.sourceOsVersion = ToolUtils.getSystemVersion()
                bean.deviceModel = ""
                bean.deviceVersion = ""
                bean.logType = LogType.FEEDBACK.value
                bean.errorCode = errorCode
                bean.sysModel = sysModel
                bean.accountId = accountId
                bean.envInfo = ""

                val loadingDialog = GifLoadingDialog(this)
                loadingDialog.show()

                FileUtil.saveConnectError2File(null, true, false)
                // The renamed error log is the first zip entry, and the chosen pictures follow it.
                val zipFile = standardFileName()
                val zipFileList: MutableList<FeedbackPictureBean> = mutableListOf()
                zipFileList.add(FeedbackPictureBean().apply {
                    this.path = zipFile.path
                })
                zipFileList.addAll(mPictureList)
                thread {
                    // Backup logs are attached only when the feedback text contains the back_up
                    // string, and only for entries flagged logCheck whose log file exists.
                    // needUploadBackup records this so the success path deletes those same log
                    // files afterwards.
                    if (etFeedBackContent.text.toString().contains(getString(R.string.back_up))) {
                        for (bh in LogManager.getLogBean()) {
                            if (bh.logCheck) {
                                needUploadBackup = true
                                val logFile = File(LogManager.folder, String.format("%s.log", bh.logName))
                                if (logFile.exists()) {
                                    zipFileList.add(FeedbackPictureBean().apply {
                                        this.path = logFile.path
                                    })
                                }
                            }
                        }
                    }
                    // The zip path is stored in FeedbackPictureManager.FEEDBACK_ZIP_PATH and read
                    // back for bean.file; each outcome below then calls
                    // FeedbackPictureManager.deleteTempZipFile.
                    FeedbackPictureManager.FEEDBACK_ZIP_PATH = Constant.LOG_PATH + File.separator + ToolUtils.getLogName(
                        Constant.ReportType.FEEDBACK_ZIP
                    )
                    ZipUtils.compressFeedbackPictures(FeedbackPictureManager.FEEDBACK_ZIP_PATH, zipFileList)
                    bean.file = File(FeedbackPictureManager.FEEDBACK_ZIP_PATH)
                    // The zip is uploaded first, and only a response with code 200 leads to the
                    // report being sent with the returned fileUrl. Every outcome deletes the
                    // renamed error log and the temporary zip, resets needUploadBackup and
                    // dismisses the loading dialog.
                    HSFeedbackManager().submitFeedbackFile(bean, "5")
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer<HSBaseRequestResult<FileResp?>?> { t ->
                            if (t?.code == 200) {
                                bean.fileUrl = t.data!!.fileUrl
                                bean.msgType = 119
                                HSFeedbackManager().submitFeedback(bean)
                                    .subscribe(Consumer<ResultBean?> { t ->
                                        KLog.e("jwfsubmit ", "成功: code " + t?.code + " msg: " + t?.msg)
                                        zipFile.delete();
                                        FeedbackPictureManager.deleteTempZipFile()
                                        // Checked backup logs are deleted only when
                                        // needUploadBackup was set. This happens once the report
                                        // request has answered, whatever its code.
                                        for (bh in LogManager.getLogBean()) {
                                            if (bh.logCheck && needUploadBackup) {
                                                val logFile = File(LogManager.folder, String.format("%s.log", bh.logName))
                                                if (logFile.exists()) logFile.delete()
                                            }
                                        }
                                        needUploadBackup = false
                                        // The report's own code decides success. A code of 200
                                        // clears the form and, when the screen came from the
                                        // screenshot prompt, closes it. Any other code shows a
                                        // server error and leaves the form filled.
                                        if (t?.code == 200) {
                                            isSubmit = true
                                            recoverDefaultView()
                                            ToastUtil.showShortToast(R.string.submit_success)
                                            // 检查是否由截屏弹窗进入，主动关闭
                                            if (fromScreenShot) {
                                                finish()
                                            }
                                        } else {
                                            ToastUtil.showShortToast(R.string.server_error)
                                        }
                                        loadingDialog.dismiss()
                                    }, Consumer<Throwable> { t ->
                                        KLog.e("jwfsubmit", "失败: " + t.message)
                                        zipFile.delete()
                                        needUploadBackup = false
                                        FeedbackPictureManager.deleteTempZipFile()
                                        ToastUtil.showShortToast(R.string.network_anomaly)
                                        loadingDialog.dismiss()
                                    })

                            } else {
                                ToastUtil.showShortToast(R.string.server_error)
                                zipFile.delete()
                                needUploadBackup = false
                                FeedbackPictureManager.deleteTempZipFile()
                                ToastUtil.showShortToast(R.string.network_anomaly)
                                loadingDialog.dismiss()
                            }
                        }, Consumer<Throwable> { t ->
                            KLog.e("jwfsubmit", "失败: " + t.message)
                            zipFile.delete()
                            needUploadBackup = false
                            FeedbackPictureManager.deleteTempZipFile()
                            ToastUtil.showShortToast(R.string.network_anomaly)
                            loadingDialog.dismiss()
                        })
                }
            }
        } else {
            checkContent()
        }
    }

    /**
     * Renames FeedBackError.log in LOG_PATH to the name ToolUtils.getLogName gives for the
     * FEEDBACK type. It returns that target File whether or not renameTo moved anything.
     */
    private fun standardFileName(): File {
        val feedbackZip = File(Constant.LOG_PATH, String.format("FeedBackError.%s", "log"))
        val standardPath = ToolUtils.getLogName(Constant.ReportType.FEEDBACK)
        val renameFile =
            File(feedbackZip.parentFile.absolutePath + "/" + standardPath)
        feedbackZip.renameTo(renameFile)
        return renameFile
    }

    /**
     * Clears the type, text, contact and both picture lists after a successful submission.
     * Clearing the text through setText runs its watcher, which also resets hasFeedbackContent and
     * sets feedbackIllegal to ZERO.
     */
    private fun recoverDefaultView() {
        mProblemAdapter.setDefault()
        isProblemTypeRight = false
        etFeedBackContent.setText("")
        isFeedbackContentRight = false
        if (hasContact) {
            etContactInfo.setText("")
            hasContact = false
        }
        refreshRightButtonStatus()

        mPictureList.clear()
        mPictureAdapter.notifyDataSetChanged()
        FeedbackPictureManager.feedList.clear()
        refreshPictureCount()

    }
    private fun refreshPictureCount() {
        // Shows the picture count against the limit of MAX_COUNT.
        tv_picture_count.text = "(${mPictureList.size}/${FeedbackPictureManager.MAX_COUNT})"
    }
    /**
     * Shows a message for the first rule that fails, checked in the order type, text, contact. A
     * filled but invalid contact returns silently, and a missing required contact shows the
     * contact tip.
     */
    private fun checkContent() {
        if (!isProblemTypeRight) {
            ToastUtil.showShortToast(R.string.problem_type_illegal)
            return
        }
        if (!isFeedbackContentRight) {
            when (feedbackIllegal) {
                FeedbackIllegal.ZERO -> {
                    ToastUtil.showShortToast(R.string.feedback_content_zero_illegal)
                }
                FeedbackIllegal.LESS -> {
                    ToastUtil.showShortToast(R.string.feedback_content_less_illegal)
                }
            }
            return
        }
        if (hasContact and !isContactRight) {
            return
        }
        if (needContact and !isContactRight) {
            ToastUtil.showShortToast(R.string.input_contact_tip)
            return
        }
    }
    enum class ContactType {
        MOBILE, EMAIL
    }

    /**
     * Drops pictures whose files no longer exist and rebuilds mPictureList from feedList, which
     * the picker screen fills. The indices are collected from the end backwards, so each removal
     * leaves the smaller ones in place; for example, missing files at 1 and 3 are removed as 3,
     * then 1.
     */
    override fun onResume() {
        super.onResume()
        // 移除文件已不存在的图片，并同步到列表
        if (FeedbackPictureManager.feedList.size > 0) {
            val removedList = mutableListOf<Int>()
            for (index in FeedbackPictureManager.feedList.size - 1 downTo 0) {
                val sourceFile = File(FeedbackPictureManager.feedList[index].path)
                if (!sourceFile.exists()) {
                    removedList.add(index)
                }
            }
            for (item in removedList) {
                FeedbackPictureManager.feedList.removeAt(item)
            }
            mPictureList.clear()
            mPictureList.addAll(FeedbackPictureManager.feedList)
            mPictureAdapter.notifyDataSetChanged()
            refreshPictureCount()
        }
    }

    /**
     * feedList lives beyond this screen, so it is emptied here so that the next feedback screen
     * starts with no pictures.
     */
    override fun onDestroy() {
        super.onDestroy()
        FeedbackPictureManager.feedList.clear()
    }

    override fun onBackPressed() {
        // 返回键与左上角返回按钮行为一致
        onTopBarClickLeft()
    }
}
