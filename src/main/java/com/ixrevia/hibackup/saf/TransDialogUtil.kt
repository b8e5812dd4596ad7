/*
 * Runs the dialogs around a file task kept in SAFOpBoard: an optional warning before a move, a
 * bottom progress dialog, an error summary, and prompts that suspend a coroutine until the user
 * decides how to handle a VCF file or a name clash. easyDoTask builds the progress dialog before
 * it calls SAFOpBoard.doTask, so the ready, onceWrite, onceItem and finish callbacks on SAFOpBoard
 * are set when the task starts. Those callbacks capture the dialog's view and the activity. The
 * shared fields hold the progress dialog that is showing and a one-shot hook that runs when a task
 * ends.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.utils.DialogUtil
import com.ixrevia.hibackup.utils.SP
import com.ixrevia.hibackup.utils.ToastUtil
import com.ixrevia.hibackup.utils.ToolUtils
import com.ixrevia.hibackup.utils.getString
import com.ixrevia.hibackup.view.CustomDialog
import org.greenrobot.eventbus.EventBus

import java.io.File

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object TransDialogUtil {

    /**
     * Holds the progress dialog from the moment it is shown. Its dismiss listener sets this back
     * to null, so the field is non-null only while that dialog is open.
     */
    var dialog: Dialog? = null

    /**
     * A one-shot hook. It runs after a fully successful finish or when OK is pressed on the error
     * dialog, and is then set to null, so it fires for at most one task ending. Cancelling from
     * the progress dialog does not call it here.
     */
    var dialogDismiss: (() -> Unit)? = null

    const val SPACE = 10485760

    /**
     * Only a Move can show the warning first. In that case the progress dialog and the task start
     * only from the warning's confirm button. Copy, Delete, Add and every other op go straight to
     * the progress dialog and the task.
     */
    fun easyDoTask(activity: Activity) {

        if (SAFOpBoard.op == Op.Move) {
            if (moveTipDialogNeedShow()) {
                showMoveTipDialog(activity) {
                    showTransDialogWithProgress(activity)
                    SAFOpBoard.doTask(activity)
                }
            } else {
                showTransDialogWithProgress(activity)
                SAFOpBoard.doTask(activity)
            }
        } else {
            showTransDialogWithProgress(activity)
            SAFOpBoard.doTask(activity)
        }
    }

    /**
     * Defaults to true, so the first move shows the warning until the user ticks the box in that
     * dialog.
     */
    private fun moveTipDialogNeedShow() = SP.get("moveTipDialogNeedShow", true)

    private fun showMoveTipDialog(activity: Activity, confirm: (() -> Unit)? = null) {
        val v = activity.layoutInflater.inflate(R.layout.dialog_move_tip, null)
        val dialog = DialogUtil.showDialog(activity, v)
        // Each tap flips the tick and saves the opposite value at once, even if the user never
        // confirms. A ticked box stores false, so the warning is not shown again.
        v.findViewById<LinearLayout>(R.id.moveNo).setOnClickListener {
            v.findViewById<ImageView>(R.id.moveIv).isSelected =
                !v.findViewById<ImageView>(R.id.moveIv).isSelected
            SP.set("moveTipDialogNeedShow", !v.findViewById<ImageView>(R.id.moveIv).isSelected)
        }
        // The callback runs before this dialog closes, so the progress dialog opens on top of it.
        v.findViewById<TextView>(R.id.moveConfirm).setOnClickListener {
            confirm?.invoke()
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun showTransDialogWithProgress(activity: Activity) {
        val v = activity.layoutInflater.inflate(R.layout.dialog_process, null)
        val dialog = DialogUtil.showBottomDialog(activity, v)
        // Any op outside these four gets an empty title.
        v.findViewById<TextView>(R.id.progressTitle).text = when (SAFOpBoard.op) {
            Op.Copy -> getString(R.string.copying)
            Op.Delete -> getString(R.string.deleting)
            Op.Move -> getString(R.string.moving)
            Op.Add -> getString(R.string.adding)
            else -> ""
        }
        // Both strings are captured by the callbacks below. Until ready fills allSize, the size
        // line reads "cur/" with no total.
        var allSize = ""
        var curSize = ""
        // The denominator of the counter comes from the USB file list or the local one, depending
        // on where the files come from. The same choice is made again in onceItem.
        if (SAFOpBoard.from == From.Usb) {
            v.findViewById<TextView>(R.id.count).text = "0/" + SAFOpBoard.opUsbFiles.size
        } else {
            v.findViewById<TextView>(R.id.count).text =
                "0/" + SAFOpBoard.opLocalFiles.size
        }
        v.findViewById<TextView>(R.id.size).text = ""
        SAFOpBoard.ready = {

            // 计算总大小
            allSize = ToolUtils.formatSize(HSApplication.mContext, SAFOpBoard.allSize.toFloat())

        }
        // Runs on each write. It refreshes only the size text and the bar; the item counter
        // changes in onceItem.
        SAFOpBoard.onceWrite = {

            // 更新进度

            curSize = ToolUtils.formatSize(HSApplication.mContext, SAFOpBoard.curSize.toFloat())
            v.findViewById<TextView>(R.id.size).text = "$curSize/$allSize"
            //可能出现分母为0的情况
            v.findViewById<ProgressBar>(R.id.pb).progress = try {
                (SAFOpBoard.curSize / (SAFOpBoard.allSize / 1000)).toInt()
            } catch (e: Exception) {
                0
            }
        }
        // Runs for each item. It repeats the size and bar update from onceWrite and also moves the
        // counter to curItemNum out of the list size.
        SAFOpBoard.onceItem = {

            // 更新进度

            curSize = ToolUtils.formatSize(HSApplication.mContext, SAFOpBoard.curSize.toFloat())
            v.findViewById<TextView>(R.id.size).text = "$curSize/$allSize"

            //可能出现分母为0的情况
            v.findViewById<ProgressBar>(R.id.pb).progress = try {
                (SAFOpBoard.curSize / (SAFOpBoard.allSize / 1000)).toInt()
            } catch (e: Exception) {
                0
            }
            if (SAFOpBoard.from == From.Usb) {
                v.findViewById<TextView>(R.id.count).text =
                    "${SAFOpBoard.curItemNum}/${SAFOpBoard.opUsbFiles.size}"
            } else {
                v.findViewById<TextView>(R.id.count).text =
                    "${SAFOpBoard.curItemNum}/${SAFOpBoard.opLocalFiles.size}"
            }

        }
        // Counts as a success only when both failNum and failItem are zero. Either count being
        // above zero takes the error branch.
        SAFOpBoard.finish = {
            if (SAFOpBoard.failNum == 0 && SAFOpBoard.failItem == 0) {
                dialog.dismiss()
                // The hook runs only after the progress dialog is dismissed. It is cleared so a
                // later task cannot fire it again.
                dialogDismiss?.invoke()
                dialogDismiss = null
                when (SAFOpBoard.op) {
                    Op.Copy -> ToastUtil.showShortToast(R.string.copy_suc)
                    Op.Move -> ToastUtil.showShortToast(R.string.move_suc)
                    Op.Delete -> ToastUtil.showShortToast(R.string.delete_suc)
                    Op.Add -> ToastUtil.showShortToast(R.string.add_suc)
                    else -> {
                    }
                }
            } else {
                dialog.dismiss()
                // failNum is used when it is positive, otherwise failItem. For example, failNum 0
                // and failItem 3 report 3.
                val num = if (SAFOpBoard.failNum > 0) SAFOpBoard.failNum else SAFOpBoard.failItem
                // Delete, and any op not listed, falls through to the delete-failure text.
                val msg = when (SAFOpBoard.op) {
                    Op.Copy -> HSApplication.mContext.getString(R.string.files_copy_fail, num)
                    Op.Move -> HSApplication.mContext.getString(R.string.files_move_fail, num)
                    Op.Add -> HSApplication.mContext.getString(R.string.files_add_fail, num)
                    else -> HSApplication.mContext.getString(R.string.files_delete_fail, num)
                }
                // The USB flag is checked first, so if both space flags are set, only the USB
                // message appears. With neither flag set, the error dialog has an empty detail
                // line.
                if (SAFOpBoard.usbSpaceNotEnough) {
                    showErrorDialog(activity, msg, getString(R.string.usb_space_not_enough))
                } else if (SAFOpBoard.localSpaceNotEnough) {
                    showErrorDialog(activity, msg, getString(R.string.phone_space_not_enough))
                } else {
                    showErrorDialog(activity, msg, "")
                }
            }

            // An add (the upload pickers) wrote to the drive: the USB page lists its folder again.
            if (SAFOpBoard.op == Op.Add) EventBus.getDefault().post("USB_DATA_CHANGE")

            SAFOpBoard.cleanAfterTask()

        }

        // Asks SAFOpBoard to stop and closes the dialog. This path does not run dialogDismiss
        // itself.
        v.findViewById<TextView>(R.id.progressCancel).setOnClickListener {
            SAFOpBoard.cancel()
            dialog.dismiss()
        }
        // Fires on every kind of dismissal: success, failure or cancel.
        dialog.setOnDismissListener {
            this.dialog = null
        }
        dialog.show()
        // The field is set only after show succeeds.
        this.dialog = dialog
    }

    /**
     * The title carries the failure count and the message carries the cause, which may be empty.
     * OK runs and clears the dialogDismiss hook before closing.
     */
    private fun showErrorDialog(activity: Activity, title: String, msg: String) {
        val v = activity.layoutInflater.inflate(R.layout.dialog_error, null)
        val dialog = DialogUtil.showBottomDialog(activity, v)
        v.findViewById<TextView>(R.id.errorTitle).text = title
        v.findViewById<TextView>(R.id.msg).text = msg
        v.findViewById<TextView>(R.id.ok).setOnClickListener {
            dialogDismiss?.invoke()
            dialogDismiss = null
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Suspends the caller until one of the two buttons is pressed. Each button resumes with its
     * action and then dismisses the dialog.
     */
    suspend fun getVCFAction(file: File, activity: Activity): VCFAction {
        return suspendCoroutine { con ->
            DialogUtil.AlertTypeDialog(
                activity,
                CustomDialog.DialogType.NORMAL,
                getString(R.string.detect_vcf),
                "",
                R.string.vcf_merge,
                R.string.vcf_skip,
                { dialog, _ ->
                    con.resume(VCFAction.Merge)
                    dialog.dismiss()
                },
                { dialog, _ ->
                    con.resume(VCFAction.Skip)
                    dialog.dismiss()
                }
            )
        }

    }

    /**
     * If an earlier choice was saved in SAFOpBoard.sameAction, it is returned at once and no
     * dialog is shown. Otherwise this suspends until the user picks one of three actions.
     */
    suspend fun getSameAction(from: FileWrap, to: FileWrap, activity: Activity): SameAction {
        //选择之前可能会缓存同步过的行为
        val funcAction = SAFOpBoard.sameAction
        return if (funcAction != null) {
            funcAction
        } else {
            suspendCoroutine { con ->
                val view = activity.layoutInflater.inflate(R.layout.dialog_same, null)
                val dialog = DialogUtil.showBottomDialog(activity, view)
                // Row 1 shows the existing target (to) and row 2 shows the incoming source (from):
                // name, time and size.
                view.findViewById<TextView>(R.id.name1).text = to.name()
                view.findViewById<TextView>(R.id.name2).text = from.name()
                view.findViewById<TextView>(R.id.time1).text = to.mTime()
                view.findViewById<TextView>(R.id.time2).text = from.mTime()
                view.findViewById<TextView>(R.id.size1).text = to.size()
                view.findViewById<TextView>(R.id.size2).text = from.size()
                if (to.isDir()) {
                    view.findViewById<ImageView>(R.id.iv1).setImageResource(R.mipmap.folder)
                } else {
                    // Image files get a Glide thumbnail from their uri, with a placeholder while
                    // loading. Other files get an icon chosen by name, and folders get the folder
                    // icon.
                    if (FileIconConverter.isImage(to.name())) {
                        Glide.with(activity).load(to.uri()).placeholder(R.mipmap.pic)
                            .into(view.findViewById(R.id.iv1))
                    } else {
                        view.findViewById<ImageView>(R.id.iv1)
                            .setImageResource(FileIconConverter.getFileIcon(to.name()))
                    }
                }
                if (from.isDir()) {
                    view.findViewById<ImageView>(R.id.iv2).setImageResource(R.mipmap.folder)
                } else {

                    if (FileIconConverter.isImage(from.name())) {
                        Glide.with(activity).load(from.uri()).placeholder(R.mipmap.pic)
                            .into(view.findViewById(R.id.iv2))
                    } else {
                        view.findViewById<ImageView>(R.id.iv2)
                            .setImageResource(FileIconConverter.getFileIcon(from.name()))
                    }
                }
                // The label for the incoming file says moving only for Move. Every other op shows
                // the copying text.
                if (SAFOpBoard.op == Op.Move) {
                    view.findViewById<TextView>(R.id.tag2).text = getString(R.string.file_moving)
                } else {
                    view.findViewById<TextView>(R.id.tag2).text = getString(R.string.file_copying)
                }

                // Toggles the apply-to-all tick. It only takes effect when one of the action
                // buttons is pressed.
                view.findViewById<LinearLayout>(R.id.actionSame).setOnClickListener {
                    view.findViewById<ImageView>(R.id.actionIv).isSelected =
                        !view.findViewById<ImageView>(R.id.actionIv).isSelected
                }
                // The choice is saved to SAFOpBoard.sameAction only when the tick is set. Later
                // clashes then take the early return above and show no dialog. The choice is
                // passed on before the dialog is dismissed.
                view.findViewById<TextView>(R.id.action2).setOnClickListener {
                    if (view.findViewById<ImageView>(R.id.actionIv).isSelected) {
                        SAFOpBoard.sameAction = SameAction.Two
                    }
                    con.resume(SameAction.Two)
                    dialog.dismiss()
                }
                view.findViewById<TextView>(R.id.action1).setOnClickListener {
                    if (view.findViewById<ImageView>(R.id.actionIv).isSelected) {
                        SAFOpBoard.sameAction = SameAction.One
                    }

                    con.resume(SameAction.One)
                    dialog.dismiss()
                }
                view.findViewById<TextView>(R.id.action0).setOnClickListener {
                    if (view.findViewById<ImageView>(R.id.actionIv).isSelected) {
                        SAFOpBoard.sameAction = SameAction.Zero
                    }

                    con.resume(SameAction.Zero)
                    dialog.dismiss()
                }
                dialog.show()
            }
        }
    }


}
