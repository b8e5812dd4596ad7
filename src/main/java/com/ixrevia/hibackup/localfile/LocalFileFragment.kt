/*
 * Shows a browsable list of files under the primary external storage or the TF card path, and lets
 * the user open, select, rename, create, copy, move, delete or upload them. Click handlers write
 * into LocalFileViewModel, for example isEdit, the selection or loadFile. Observers registered in
 * setObserver redraw titles, edit bars, the list and the loading or empty screens. Transfers are
 * staged by writing op, from, to and file lists into SAFOpBoard before TransActivity or
 * TransDialogUtil runs; results come back through onActivityResult, dialog-dismiss actions or a
 * main-thread EventBus string. The type extra from the hosting activity ("default", "upload" or
 * "choose_path") decides which bars and actions appear.
 */
package com.ixrevia.hibackup.localfile

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.data.Constant
import com.ixrevia.hibackup.data.HSFileItem
import com.ixrevia.hibackup.data.LocalFileItem
import com.ixrevia.hibackup.image.LocalImageManager
import com.ixrevia.hibackup.saf.FileIconConverter
import com.ixrevia.hibackup.saf.From
import com.ixrevia.hibackup.saf.Op
import com.ixrevia.hibackup.saf.SAFHelper
import com.ixrevia.hibackup.saf.SAFOpBoard
import com.ixrevia.hibackup.saf.To
import com.ixrevia.hibackup.saf.TransDialogUtil
import com.ixrevia.hibackup.saf.UsbFileFragment
import com.ixrevia.hibackup.utils.DialogUtil
import com.ixrevia.hibackup.utils.FileUIState
import com.ixrevia.hibackup.utils.FileUtil
import com.ixrevia.hibackup.utils.RefreshListener
import com.ixrevia.hibackup.utils.RegexUtil
import com.ixrevia.hibackup.utils.StorageHelper
import com.ixrevia.hibackup.utils.ToastUtil
import com.ixrevia.hibackup.utils.isRoot
import com.ixrevia.hibackup.utils.isTFRoot
import com.ixrevia.hibackup.view.IBackPress
import com.ixrevia.hibackup.view.RenameDialog
import com.ixrevia.hibackup.view.SuperSwipeRefreshLayout
import com.ixrevia.hibackup.view.SwipeItemLayout
import com.ixrevia.hibackup.view.WrapContentLinearLayoutManager
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

/**
 * Implements IBackPress so the host can pass back presses to onBackPress, which returns true when
 * it used the press.
 */
class LocalFileFragment : Fragment(), IBackPress {

    /**
     * Assigned in initView; setListener and setObserver touch it, so they must run after initView
     * or the lateinit access throws.
     */
    private lateinit var adapter: LocalFileAdapter
    /**
     * Added once to the adapter as a footer in initView; initFooterView rewrites its text and
     * visibility on every list change.
     */
    private lateinit var footerView: View

    /**
     * Created in onActivityCreated and kept public so code outside this fragment can reach it.
     */
    lateinit var viewModel: LocalFileViewModel
    companion object{
        /**
         * Read once when the companion is first used; it is the starting directory when the disk
         * argument is LOCAL.
         */
        val ROOT = Environment.getExternalStorageDirectory().absolutePath
        /**
         * DISK is the argument key, and LOCAL is its default value. Any other value, such as TF,
         * makes the fragment start at StorageHelper.TFCARD.
         */
        const val LOCAL = "local"
        const val TF = "tf"
        const val DISK = "disk"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.local_file_fragment,container,false)
    }

    /**
     * The order here matters: type must be set before initView, which reads it in decideShowBottom
     * and for adapter.type. initView creates the adapter that setListener and setObserver use. The
     * first loadFile comes last, so every observer is already in place when data arrives.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(LocalFileViewModel::class.java)
        // Falls back to "default" when the activity or its TYPE extra is missing; in that case all
        // three bottom bars stay hidden.
        viewModel.type.value = activity?.intent?.getStringExtra(Constant.TYPE)?:"default"
        // getString returns LOCAL when the key is absent, and the elvis covers a null arguments
        // bundle.
        viewModel.disk = arguments?.getString(DISK, LOCAL) ?: LOCAL
        initView()
        EventBus.getDefault().register(this)
        setObserver()
        setListener()
        viewModel.initManager()

        // LOCAL starts at ROOT. Any other disk value starts at the TF card path.
        val file = if(viewModel.disk == LOCAL) {
            File(ROOT)
        }else{
            File(StorageHelper.TFCARD)
        }
        // The navigation bar gets the same directory that is about to load, as its root.
        requireView().findViewById<LocalNaviBar>(R.id.naviBar).root = file

        viewModel.loadFile(file)
    }



    /**
     * Wires every click, refresh and bottom-bar action. All handlers change view-model state or
     * SAFOpBoard and leave the redrawing to the observers.
     */
    private fun setListener() {
        // 设置部分控件的点击事件， adapter.setOnItemChildClickListener中回调
        adapter.addChildClickViewIds(R.id.ivMoreOperate)
        adapter.addChildClickViewIds(R.id.delete_item)
        adapter.addChildClickViewIds(R.id.ll_item)
        // position is the adapter position of the row whose child view was tapped.
        adapter.setOnItemChildClickListener { _, view, position ->
            //滑动刷新中禁止操作
            if(requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing){
                return@setOnItemChildClickListener
            }
            when (view.id) {
                R.id.ivMoreOperate -> { //单项“更多”
                    // Edit mode is switched on before the selection changes, so the
                    // selectFileItems observer sees an edit session in progress.
                    viewModel.isEdit.value = true
                    viewModel.changeSelect(position)
                }

                R.id.delete_item -> {//单项“删除”
                    DialogUtil.confirmMessage(
                        activity,
                        R.string.confirm_delete_select,
                        ""
                    ) { dialog, _ ->
                        dialog.dismiss()
                        // A swipe delete stages a one-item list with just the tapped row.
                        // fileItems.value!! throws if no list has been posted yet.
                        SAFOpBoard.op = Op.Delete
                        SAFOpBoard.from = From.Local
                        SAFOpBoard.opLocalFiles = arrayListOf(viewModel.fileItems.value!![position])
                        // If the fragment is detached, the board stays filled but no task starts.
                        val mContext = activity ?: return@confirmMessage
                        TransDialogUtil.easyDoTask(mContext)
                        // The dismiss action is assigned after the task starts and is handed this
                        // fragment.
                        TransDialogUtil.dialogDismiss = TransFinishAction(this@LocalFileFragment)
                    }
                }
                R.id.ll_item -> {
                    // getOrNull gives null for a position outside the current list, so fileItem
                    // and file may both be null below.
                    val fileItem = viewModel.fileItems.value!!.getOrNull(position)
                    val file = fileItem?.file
                    // In edit mode a row tap only toggles its selection and never opens or enters
                    // the item.
                    if (viewModel.isEdit.value == true) {
                        viewModel.changeSelect(position)
                    } else {
                        if (file?.isDirectory == true) {
                            val recyclerView =
                                requireView().findViewById<RecyclerView>(R.id.recyclerView)
                            // The tapped position and item are handed to saveCache before
                            // navigating. The fileItems observer later reads viewModel.position,
                            // offset and selectPos to scroll and animate.
                            viewModel.saveCache(recyclerView, position, viewModel.fileItems.value!!.getOrNull(position))
                            viewModel.loadFile(file)
                        } else if (viewModel.type.value == "default") {
                            if (FileIconConverter.isImage(file?.name)) {
                                LocalImageManager.clean()
                                // Runs in lifecycleScope, so the opening coroutine is cancelled if
                                // the fragment is destroyed first.
                                lifecycleScope.launch {
                                    openImageViewer(fileItem!!)
                                }
                            } else if (FileIconConverter.isVideo(file?.name)) {
                                lifecycleScope.launch {
                                    openVideoPlayer(fileItem!!)
                                }
                            } else if (FileIconConverter.isMusic(file?.name)) {
                                lifecycleScope.launch {
                                    openAudioPlayer(fileItem!!)
                                }
                            } else {
                                // Any file that is not an image, video or music type by name is
                                // passed by path to FileUtil.openFile.
                                FileUtil.openFile(activity, file?.path,true)
                            }
                        }

                    }
                }
                else -> {}
            }
        }

        //路径返回跳转
        requireView().findViewById<LocalNaviBar>(R.id.naviBar).onClick = { file ->
            if (viewModel.isEdit.value == true) {//跳转到目标文件夹先退出编辑
                viewModel.isEdit.value = false
            }
            viewModel.loadFile(file)
        }

        // Sends the tap through the activity's back handling, which can reach onBackPress below.
        requireView().findViewById<TextView>(R.id.back).setOnClickListener {
            activity?.onBackPressed()
        }

        // The label itself holds the state. The selectFileItems observer switches it between
        // select_all and clear_all, and this handler compares the text to choose selectAll or
        // unSelectAll.
        requireView().findViewById<TextView>(R.id.selectall).setOnClickListener {
            if (requireView().findViewById<TextView>(R.id.selectall).text == getString(R.string.select_all)) {
                viewModel.selectAll()
            } else {
                viewModel.unSelectAll()
            }

        }
        // Leaving edit mode also clears the selection, because the isEdit observer calls
        // unSelectAll.
        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener {
            viewModel.isEdit.value = false
        }

        val swipeRefreshLayout = requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
        val tvView = requireView().findViewById<TextView>(R.id.tv_view)
        val imgView = requireView().findViewById<ImageView>(R.id.img_view)
        // A pull clears viewModel.isAct and then reloads the directory shown now. The fileItems
        // observer stops the spinner when the new list arrives.
        swipeRefreshLayout.setOnPullRefreshListener(
            RefreshListener(tvView, imgView) {
                viewModel.isAct = false
                viewModel.loadCurrentFile()
            })
        //文件夹重命名
        requireView().findViewById<TextView>(R.id.tv_rename).setOnClickListener {
            // The rename button is only visible when exactly one directory is selected (see the
            // selectFileItems observer), so index 0 is that directory.
            val selectfile: String = viewModel.selectFileItems.value!!.get(0).file.name ?: return@setOnClickListener
            val dialog = RenameDialog(activity, true, selectfile, RenameDialog.RENAME_DIALOG_FROM_ALL)
            dialog.show()
            dialog.setConfirmBtnListener {
                val filename = dialog.filename
                // The checks run in order, and each failure shows a toast and keeps the dialog
                // open: empty, over 64 characters, a RegexUtil.isReName match, a leading dot, then
                // the same name as before. For example, ".cache" fails the leading-dot check, and
                // a 65-character name fails the length check.
                if (TextUtils.isEmpty(filename)) {
                    ToastUtil.showShortToast(R.string.name_not_null)
                    return@setConfirmBtnListener
                } else if (filename.length > 64) {
                    ToastUtil.showShortToast(R.string.tip_rename)
                    return@setConfirmBtnListener
                } else if (RegexUtil.isReName(filename)) {
                    ToastUtil.showShortToast(getString(R.string.name_tip) + RegexUtil.rename)
                    return@setConfirmBtnListener
                } else if (filename.substring(0, 1) == ".") {
                    ToastUtil.showShortToast(R.string.rename_no_point)
                    return@setConfirmBtnListener
                } else if (selectfile.equals(filename)) {
                    ToastUtil.showShortToast(R.string.rename_file_fail_tip)
                    return@setConfirmBtnListener
                }
                // Only a name that passes every check reaches rename. The soft keyboard is closed
                // before the dialog goes away.
                viewModel.rename(selectfile,filename)
                dialog.closeSoftInput()
                dialog.dismiss()
            }
            dialog.setCancelBtnListener {
                dialog.closeSoftInput()
                dialog.dismiss()
            }
        }

        // choose_path页面确定按钮
        requireView().findViewById<Button>(R.id.btn).setOnClickListener {
            // In choose_path mode the directory shown now becomes the target, and RESULT_OK goes
            // back to the caller that started this screen with CHOOSE_PATH_CODE.
            SAFOpBoard.to = To.Local
            SAFOpBoard.localTargetPath = viewModel.currentFile.value
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
        }

        // 底部移动
        requireView().findViewById<TextView>(R.id.tv_move).setOnClickListener {
            // The board is filled before the path picker starts, so the picker screen can read op
            // and count. The result returns to onActivityResult under CHOOSE_PATH_CODE.
            val intent = Intent(activity, TransActivity::class.java)
            SAFOpBoard.op = Op.Move
            SAFOpBoard.from = From.Local
            SAFOpBoard.opLocalFiles = viewModel.selectFileItems.value!!
            intent.putExtra(Constant.TYPE, "choose_path")
            startActivityForResult(intent, UsbFileFragment.CHOOSE_PATH_CODE)
        }

        // 底部拷贝
        requireView().findViewById<TextView>(R.id.tv_copy).setOnClickListener {
            // This matches the move handler except for Op.Copy, which decideShowBottom uses to
            // label the confirm button "copy to".
            val intent = Intent(activity, TransActivity::class.java)
            SAFOpBoard.op = Op.Copy
            SAFOpBoard.from = From.Local
            SAFOpBoard.opLocalFiles = viewModel.selectFileItems.value!!
            intent.putExtra(Constant.TYPE, "choose_path")
            startActivityForResult(intent, UsbFileFragment.CHOOSE_PATH_CODE)
        }

        // 底部删除
        requireView().findViewById<TextView>(R.id.tv_del).setOnClickListener {
            // Deletes the whole selection after confirmation; the board is filled before edit mode
            // is left.
            DialogUtil.confirmMessage(activity, R.string.confirm_delete_select, "") { dialog, _ ->
                dialog.dismiss()
                SAFOpBoard.op = Op.Delete
                SAFOpBoard.from = From.Local
                SAFOpBoard
                    .opLocalFiles = viewModel.selectFileItems.value!!
                viewModel.isEdit.value = false
                val mContext = activity ?: return@confirmMessage
                TransDialogUtil.easyDoTask(mContext)
                TransDialogUtil.dialogDismiss = TransFinishAction(this@LocalFileFragment)
            }
        }
        // 底部更多
        requireView().findViewById<TextView>(R.id.tv_more).setOnClickListener {
            // This is only enabled when exactly one non-directory is selected, so index 0 is a
            // file.
            FileUtil.openFile(activity, viewModel.selectFileItems.value!!.get(0).file.path,true)
        }
        //创建目录
        requireView().findViewById<LinearLayout>(R.id.llFolder)
            .setOnClickListener {
                createFolderClicked()
            }

        //关闭页面
        requireView().findViewById<LinearLayout>(R.id.llRight)
            .setOnClickListener {
                // Closes the whole hosting activity, not just this fragment.
                activity?.finish()
            }
    }


    /**
     * 将LocalFile转为HSFileItem
     */
    internal fun changeToFileItem(item: LocalFileItem): HSFileItem {
        // Only name and path are copied; every other HSFileItem field keeps its default.
        val fileItem = HSFileItem()
        fileItem.fileName = item.file.name
        fileItem.filePath = item.file.path
        return fileItem
    }

    /**
     * Connects each LiveData in the view model to the views. They redraw titles, the list, edit
     * bars, selection labels and load states, and some write back to the view model.
     */
    private fun setObserver() {
        viewModel.currentFile.observe(viewLifecycleOwner) {
            requireView().findViewById<LocalNaviBar>(R.id.naviBar).currentFile = it
            // There are three cases: the storage root gets the local title, the TF root gets the
            // TF card title, and any other folder shows its own name. In "upload" mode the
            // selection title replaces the selected-count label; otherwise the count is shown.
            if (it.isRoot()) {//是根目录
                requireView().findViewById<TextView>(R.id.tvTitle).setText(getString(R.string.baby_upload_local))

                if (viewModel.type.value == "upload") {
                    requireView().findViewById<TextView>(R.id.selectcount).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.selectTitle).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.selectTitle).setText(getString(R.string.baby_upload_local))
                } else {
                    requireView().findViewById<TextView>(R.id.selectcount).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.selectTitle).visibility = View.GONE
                }
            } else if (it.isTFRoot()) {
                requireView().findViewById<TextView>(R.id.tvTitle).setText(getString(R.string.tf_card))
                if (viewModel.type.value == "upload") {
                    requireView().findViewById<TextView>(R.id.selectcount).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.selectTitle).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.selectTitle).setText(getString(R.string.baby_upload_local))
                } else {
                    requireView().findViewById<TextView>(R.id.selectcount).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.selectTitle).visibility = View.GONE
                }
            } else {
                requireView().findViewById<TextView>(R.id.tvTitle).setText(it.name)
                if (viewModel.type.value == "upload") {
                    requireView().findViewById<TextView>(R.id.selectcount).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.selectTitle).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.selectTitle).setText(it.name)
                } else {
                    requireView().findViewById<TextView>(R.id.selectcount).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.selectTitle).visibility = View.GONE
                }
            }
        }

        // Each new list ends any pull refresh, re-enables it and shows the header, navigation bar
        // and list before the footer and state are updated.
        viewModel.fileItems.observe(viewLifecycleOwner) {
            // 显示文件列表界面
            requireView().findViewById<RelativeLayout>(R.id.header).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rlNavi).visibility = View.VISIBLE
            requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                false
            requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled =
                true
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            // For example, 3 folders and 5 files give dirNum 3, so the footer receives 3 and 8 - 3
            // = 5.
            val dirNum = it.count {
                it.file.isDirectory
            }
            initFooterView(dirNum, it.size - dirNum)
            // An empty list only sets EMPTY. The adapter is not given the empty list, and the
            // EMPTY branch of the uiState observer hides the RecyclerView instead.
            if (it.size <= 0) {
                viewModel.uiState.value = FileUIState.EMPTY
            } else {
                viewModel.uiState.value = FileUIState.FINISH
                adapter.setList(it)
                // The saved scroll is restored only when both position and offset differ from -1.
                if(viewModel.position != -1 && viewModel.offset != -1){
                    val manager = requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager
                    manager.scrollToPositionWithOffset(viewModel.position,viewModel.offset)
                }
                // A selectPos of -1 means no row is animated.
                if(viewModel.selectPos != -1){
                    val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
                    doRecyclerViewAnim(recyclerView, viewModel.selectPos)
                }
            }
        }
        // After a folder is created, its item is cached at position 0 and the view opens that
        // folder.
        viewModel.newFileFolder.observe(viewLifecycleOwner, Observer {
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
            viewModel.saveCache(recyclerView, 0, it)
            viewModel.loadFile(it.file)
        })
        viewModel.isEdit.observe(viewLifecycleOwner) {
            // Leaving edit clears the selection, but only when something is selected.
            if (it == false) {
                //退出编辑时取消全部选中
                if (viewModel.selectFileItems.value!!.size != 0) {
                    viewModel.unSelectAll()
                }
            }
            // While editing, pull-to-refresh is off and the select header replaces the title
            // header. The operation bar appears only in "default" mode.
            if (it == true) {
                //禁用刷新功能
                requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled =
                    false
                requireView().findViewById<RelativeLayout>(R.id.title_header).visibility =
                    View.GONE
                requireView().findViewById<RelativeLayout>(R.id.select_header).visibility =
                    View.VISIBLE
                //进入编辑，显示底部编辑栏
                if (viewModel.type.value == "default") {
                    requireView().findViewById<LinearLayout>(R.id.ll_operate).visibility =
                        View.VISIBLE
                } else {
                    requireView().findViewById<LinearLayout>(R.id.ll_operate).visibility = View.GONE
                }
                adapter.enterEdit()
            } else {
                requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled =
                    true
                requireView().findViewById<RelativeLayout>(R.id.title_header).visibility =
                    View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.select_header).visibility =
                    View.GONE
                //退出编辑，隐藏底部编辑栏
                requireView().findViewById<LinearLayout>(R.id.ll_operate).visibility = View.GONE
                adapter.quitEdit()
            }
        }
        // When the last selected item is removed, edit mode ends here, which in turn hides the
        // edit bars.
        viewModel.selectFileItems.observe(viewLifecycleOwner) {
            if (it.size == 0) {//全都取消就退出编辑
                viewModel.isEdit.value = false
            } else {
                // One selected file enables "more", and one selected folder shows "rename". A
                // mixed or larger selection disables "more" and hides "rename".
                requireView().findViewById<TextView>(R.id.tv_more).isEnabled =
                    it.size == 1 && !it.get(0).file.isDirectory
                requireView().findViewById<TextView>(R.id.tv_rename).visibility =
                    if (it.size == 1 && it.get(0).file.isDirectory) View.VISIBLE else View.GONE
                // The full list is sent again so the adapter redraws the check marks.
                adapter.setList(viewModel.fileItems.value)
                val num = viewModel.selectFileItems.value!!.size
                // For example, 4 selected out of 4 switches the label to clear_all, while 3 out of
                // 4 sets select_all. The select-all handler reads this label.
                if ( num == viewModel.fileItems.value!!.size) {//全部选中则更新文本
                    requireView().findViewById<TextView>(R.id.selectall).setText(getString(R.string.clear_all))
                } else {
                    requireView().findViewById<TextView>(R.id.selectall).setText(getString(R.string.select_all))
                }
            }
            // In "upload" mode the button reads "add" and is disabled with no selection; with 2
            // selected it reads "add(2)". Other modes update the selected count instead.
            if (viewModel.type.value == "upload") {
                if (it.isEmpty()) {
                    requireView().findViewById<Button>(R.id.btn_upload).setText(getString(R.string.add))
                    requireView().findViewById<Button>(R.id.btn_upload).isEnabled = false
                } else {
                    requireView().findViewById<Button>(R.id.btn_upload)
                        .setText(getString(R.string.add) + "(" + it.size + ")")
                    requireView().findViewById<Button>(R.id.btn_upload).isEnabled =
                        true
                }
            } else {
                requireView().findViewById<TextView>(R.id.selectcount)
                    .setText(getString(R.string.selected) + "(" + viewModel.selectFileItems.value!!.size + ")")
            }
        }
        // Drives the loading and empty screens from uiState. Any other state value leaves the
        // views unchanged.
        viewModel.uiState.observe(viewLifecycleOwner, Observer {
            when (it) {
                FileUIState.FINISH -> {
                    requireView().findViewById<LinearLayout>(R.id.load_data_tips_layout).visibility =
                        View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.load_layout).visibility =
                        View.GONE
                    requireView().findViewById<LottieAnimationView>(R.id.load_img)
                        .cancelAnimation()
                }
                // EMPTY hides the list and shows the no-data tip with its image. The reload link
                // stays hidden.
                FileUIState.EMPTY -> {
                    requireView().findViewById<RelativeLayout>(R.id.header).visibility =
                        View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rlNavi).visibility =
                        View.VISIBLE
                    requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                        false
                    requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled =
                        true
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility =
                        View.GONE
                    //展示提示信息
                    requireView().findViewById<LinearLayout>(R.id.load_data_tips_layout)
                        .visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.load_layout).visibility =
                        View.GONE
                    requireView().findViewById<LottieAnimationView>(R.id.load_img)
                        .cancelAnimation()
                    requireView().findViewById<ImageView>(R.id.img_load_tip)
                        .setImageResource(R.mipmap.load_no_data)
                    requireView().findViewById<TextView>(R.id.tv_load_tip)
                        .setText(getString(R.string.load_no_data))
                    requireView().findViewById<TextView>(R.id.tv_reload).visibility = View.GONE
                }
                // LOADING hides the list and tips and plays the Lottie animation. FINISH hides it
                // and cancels the animation.
                FileUIState.LOADING -> {
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(R.id.load_data_tips_layout).visibility =
                        View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.load_layout).visibility =
                        View.VISIBLE
                    requireView().findViewById<LottieAnimationView>(R.id.load_img).visibility =
                        View.VISIBLE
                    requireView().findViewById<LottieAnimationView>(R.id.load_img)
                        .playAnimation()
                }
                else -> {
                }
            }
        })
    }

    /**
     * The name entered is passed to createFolder as it is. The new folder opens through the
     * newFileFolder observer.
     */
    private fun createFolderClicked() {
        val dialog: RenameDialog = RenameDialog(activity, RenameDialog.RENAME_DIALOG_FROM_NEW_FOLDER)
        dialog.show()
        dialog.setConfirmBtnListener {
            val filename = dialog.filename
            //创建文件夹
            viewModel.createFolder(filename)
            dialog.closeSoftInput()
            dialog.dismiss()
        }
        dialog.setCancelBtnListener {
            dialog.closeSoftInput()
            dialog.dismiss()
        }
    }

    /**
     * CHOOSE_PATH_CODE comes back from the move and copy picker. UP_CHOOSE_PATH_CODE comes back
     * from the upload target picker.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == UsbFileFragment.CHOOSE_PATH_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                //取消编辑
                viewModel.isEdit.value = false
            } else if (resultCode == Activity.RESULT_OK) {
                viewModel.isEdit.value = false

                val mContext = activity ?: return
                // No dialog is shown on an activity that is already destroyed.
                if(mContext.isDestroyed){
                    return
                }
                // 显示一个进度框
                TransDialogUtil.easyDoTask(mContext)
                // Only a move gets transFinish as its dismiss action.
                if (SAFOpBoard.op == Op.Move) {
                    //刷新
                    TransDialogUtil.dialogDismiss = { viewModel.transFinish() }
                }
            }
        } else if (requestCode == UsbFileFragment.UP_CHOOSE_PATH_CODE) {
            // Refreshes the target label after the upload picker closes, using the same rule as
            // initUpload.
            if (SAFOpBoard.usbTargetPath?.parentFile == null && SAFHelper.usbList.size ==1){
                requireView().findViewById<TextView>(R.id.tv_target_path).setText(SAFHelper.usbList[0].disPlayName)
            } else {
                requireView().findViewById<TextView>(R.id.tv_target_path)
                    .setText(SAFOpBoard.usbTargetPath?.name)
            }
        }
    }


    /**
     * 初始化上传目标路径显示及上传相关点击事件
     */
    private fun initUpload() {
        // With no target, or a target with no parent, and exactly one USB device, the device's
        // display name is shown. Otherwise the target's name is shown, which is blank when there
        // is no target.
        if (SAFOpBoard.usbTargetPath?.parentFile == null && SAFHelper.usbList.size ==1){
            // 推荐根目录
            requireView().findViewById<TextView>(R.id.tv_target_path).setText(SAFHelper.usbList[0].disPlayName)
        } else {
            requireView().findViewById<TextView>(R.id.tv_target_path).setText(SAFOpBoard.usbTargetPath?.name)
        }

        // 选择路径
        requireView().findViewById<LinearLayout>(R.id.ll_path).setOnClickListener {
            val intent: Intent = Intent(activity, TransActivity::class.java)
            intent.putExtra(Constant.TYPE, "upload_choose_path")
            intent.putExtra(Constant.HAVE, TransActivity.USB)
            startActivityForResult(intent, UsbFileFragment.UP_CHOOSE_PATH_CODE)
        }

        // 开始上传
        requireView().findViewById<Button>(R.id.btn_upload).setOnClickListener {
                // Stages an Add from Local to Usb with the current selection; the button is
                // disabled while the selection is empty.
                SAFOpBoard.op = Op.Add
                SAFOpBoard.from = From.Local
                SAFOpBoard.to = To.Usb
                SAFOpBoard.opLocalFiles = viewModel.selectFileItems.value!!
                // 显示一个进度条框
                val mContext = activity?:return@setOnClickListener
                TransDialogUtil.easyDoTask(mContext)
                // When the progress dialog closes, UnselectAndFinishAction runs with this
                // fragment.
                TransDialogUtil.dialogDismiss = UnselectAndFinishAction(this@LocalFileFragment)
        }
    }

    /**
     * Picks which bottom bar is visible for each type. An unknown type leaves the layout's own
     * visibilities.
     */
    private fun decideShowBottom(){
        when (viewModel.type.value) {
            "choose_path" -> {
                requireView().findViewById<LinearLayout>(R.id.llRight).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.rlTrans).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.rl_upload).visibility = View.GONE
                if(SAFOpBoard.op == Op.Copy){//拷贝就显示“拷贝到”
                    // The count comes from whichever side is the source. For example, copying 3
                    // USB files shows copy_to + "(3)". Any op other than Copy uses the move_to
                    // label.
                    requireView().findViewById<Button>(R.id.btn).setText(if(SAFOpBoard.from==From.Usb)getString(R.string.copy_to) +"("+SAFOpBoard.opUsbFiles.size+")" else getString(R.string.copy_to) +"("+ SAFOpBoard.opLocalFiles.size + ")")
                }else{//移动就显示“移动到”
                    requireView().findViewById<Button>(R.id.btn).setText(if(SAFOpBoard.from==From.Usb)getString(R.string.move_to) +"("+SAFOpBoard.opUsbFiles.size+")" else getString(R.string.move_to) +"("+ SAFOpBoard.opLocalFiles.size + ")")
                }

            }
            "upload" -> {
                requireView().findViewById<LinearLayout>(R.id.llRight).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rlTrans).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rl_upload).visibility = View.VISIBLE
            }
            "default" -> {
                requireView().findViewById<LinearLayout>(R.id.llRight).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rlTrans).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rl_upload).visibility = View.GONE
            }
        }
    }

    /**
     * decideShowBottom runs first, while type is already set, and the adapter receives the same
     * type before it is attached.
     */
    private fun initView() {
        decideShowBottom()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = WrapContentLinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)

        adapter = LocalFileAdapter()
        // 列表底部的文件夹、文件数量统计
        val inflater: LayoutInflater = LayoutInflater.from(activity)
        // Inflated with no parent and kept hidden until initFooterView has counts to show.
        footerView = inflater.inflate(R.layout.item_footer_view, null)
        footerView.visibility = View.GONE
        adapter.addFooterView(footerView)

        // 模式
        adapter.type = viewModel.type.value?:"default"

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // item滑动事件
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnItemTouchListener(
            SwipeItemLayout.OnSwipeItemTouchListener(context)
        )
        initSwipe()
        // Upload listeners are set in every mode, even when rl_upload is hidden.
        initUpload()

    }



    /**
     * Lint is silenced because the header is inflated with a null parent before setHeaderView adds
     * it.
     */
    @SuppressLint("InflateParams")
    private fun initSwipe() {
        val headerView: View =
            LayoutInflater.from(activity).inflate(R.layout.layout_swipe_refresh_header, null)
        requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).setHeaderView(headerView)
        // Sets the initial pull-hint text and arrow, which the RefreshListener built in
        // setListener later updates.
        requireView().findViewById<TextView>(R.id.tv_view).text = getString(R.string.pull_to_refresh)
        requireView().findViewById<ImageView>(R.id.img_view).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.img_view).setImageResource(R.mipmap.refresh_down)

        requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setTargetScrollWithLayout(true)
    }


    /**
     * Builds the footer from two counts. For example, 2 and 0 gives only the folder text, 2 and 5
     * joins both with the key_dh separator, and 0 and 0 hides the footer.
     */
    private fun initFooterView(dirNum: Int, fileNum: Int) {
        val dirText = if (dirNum == 0) "" else getString(R.string.dir_num, dirNum)
        val fileText = if (fileNum == 0) "" else getString(R.string.file_num, fileNum)
        if (TextUtils.isEmpty(dirText) && TextUtils.isEmpty(fileText)) {
            footerView.findViewById<TextView>(R.id.content).text = ""
            footerView.visibility = View.GONE
        } else if (!TextUtils.isEmpty(dirText) && !TextUtils.isEmpty(fileText)) {
            footerView.findViewById<TextView>(R.id.content).text = dirText + getString(R.string.key_dh) + fileText
            footerView.visibility = View.VISIBLE
        } else {
            footerView.findViewById<TextView>(R.id.content).text = dirText + fileText
            footerView.visibility = View.VISIBLE
        }
    }


    /**
     * The listener is added before the next draw, so it runs after setList has laid out the rows,
     * with the RecyclerView and the target position.
     */
    private fun doRecyclerViewAnim(recyclerView: RecyclerView, pos: Int) {
        recyclerView.viewTreeObserver.addOnPreDrawListener(RecyclerViewPreDrawListener(recyclerView,pos))
    }


    /**
     * Receives every String posted on the default EventBus, on the main thread. Only
     * LOCAL_DATA_CHANGE reloads through transFinish.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStringReceive(msg: String) {
        if (msg == Constant.LOCAL_DATA_CHANGE) {
            viewModel.transFinish()
        }
    }

    /**
     * Returns true when the press was used: first to leave edit mode, then to go up one folder. At
     * the root it returns false, so the host handles the press.
     */
    override fun onBackPress(): Boolean {
        if (viewModel.isEdit.value == true) {
            viewModel.isEdit.value = false
            return true
        } else {
            //根目录退出
            return if (viewModel.isRootNow()) false else {
                viewModel.loadBack()
                true
            }
        }
    }



    /**
     * Matches the register call in onActivityCreated, so events stop reaching this fragment once
     * it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }




}
