/*
 * Browses USB storage through the Storage Access Framework using DocumentFile. It shows either a
 * list of USB partitions or the contents of one folder, and it can act as the normal file browser
 * or as a destination picker. UsbFileViewModel holds all state as LiveData. setListener turns user
 * input into ViewModel calls, and setObserver turns the resulting values back into view changes.
 * Delete, copy and move are not run here: the operation, its source side and its files are written
 * to the shared SAFOpBoard object first, and then TransDialogUtil runs the task. EventBus string
 * messages report data changes and USB attach or detach.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.data.HSFileItem
import com.ixrevia.hibackup.data.USBFileItem
import com.ixrevia.hibackup.image.UsbImageManager
import com.ixrevia.hibackup.localfile.TransActivity
import com.ixrevia.hibackup.utils.DialogUtil
import com.ixrevia.hibackup.utils.FileUIState
import com.ixrevia.hibackup.utils.FileUtil
import com.ixrevia.hibackup.utils.RefreshListener
import com.ixrevia.hibackup.utils.RegexUtil
import com.ixrevia.hibackup.utils.ToastUtil
import com.ixrevia.hibackup.view.IBackPress
import com.ixrevia.hibackup.view.RenameDialog
import com.ixrevia.hibackup.view.SuperSwipeRefreshLayout
import com.ixrevia.hibackup.view.SwipeItemLayout
import com.ixrevia.hibackup.view.UploadSpringPop.UploadMenu
import com.ixrevia.hibackup.view.WrapContentLinearLayoutManager
import com.socks.library.KLog

import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Fragment hosted both in the main screen and in TransActivity. As IBackPress it returns true from
 * onBackPress when it handled the back press itself.
 */
class UsbFileFragment : Fragment(), IBackPress {
    /**
     * Inflated in initView and added to the adapter as a footer. It stays hidden until
     * initFooterView finds at least one folder or file to count.
     */
    private lateinit var footerView: View
    private lateinit var adapterUsb: UsbFileAdapter
    private lateinit var partAdapter: PartAdapter
    /**
     * Built only in TYPE_DEFAULT mode by initUp, so it is null in the picker modes and every use
     * goes through a safe call.
     */
    private var uploadMenu: UploadMenu? = null

    companion object {
        /**
         * Mode strings come from the host activity's "type" intent extra. Move and copy start
         * TransActivity with TYPE_CHOOSE_PATH so the same fragment can act as a destination
         * picker.
         */
        const val TYPE_CHOOSE_PATH = "choose_path"
        const val TYPE_UP_CHOOSE_PATH = "upload_choose_path"
        const val TYPE_UPLOAD = "upload"
        const val TYPE_DEFAULT = "default"
        /**
         * Request code for the TransActivity path picker, matched in onActivityResult.
         */
        const val CHOOSE_PATH_CODE = 100
        const val UP_CHOOSE_PATH_CODE = 101

        /**
         * Lives in the companion, so every instance of this fragment shares it. When non-null,
         * onHiddenChanged navigates to it each time the fragment is shown again.
         */
        var target: DocumentFile? = null
    }

    /**
     * Scoped to this fragment through ViewModelProvider(this) and assigned in onActivityCreated,
     * so reading it before then throws.
     */
    lateinit var viewModel: UsbFileViewModel


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.usb_file_fragment, container, false)
    }


    /**
     * The order of steps matters. type must be set before initView, because decideShowBottom, the
     * adapter type and initUp all read it. The adapters created in initView must exist before
     * setListener and setObserver use them. load runs last so that its first state changes reach
     * observers that are already registered.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(UsbFileViewModel::class.java)
        // If there is no host activity or no extra, the mode falls back to TYPE_DEFAULT.
        viewModel.type.value =
            activity?.intent?.getStringExtra("type") ?: TYPE_DEFAULT
        initView()
        // Registration is paired with the unregister in onDestroy. Events can therefore arrive for
        // as long as the fragment instance exists, not only while its view does.
        EventBus.getDefault().register(this)
        setObserver()
        setListener()
        viewModel.load()
    }


    private fun setListener() {
        // Only views registered here are delivered to the child click listener below: the more
        // button, the swipe-revealed delete button and the row body.
        adapterUsb.addChildClickViewIds(R.id.ivMoreOperate)
        adapterUsb.addChildClickViewIds(R.id.delete_item)
        adapterUsb.addChildClickViewIds(R.id.llMain)
        adapterUsb.setOnItemChildClickListener { adapter, view, position ->
            val recyclerView = requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
            if (recyclerView.isRefreshing) {
                return@setOnItemChildClickListener
            }
            when (view.id) {
                R.id.ivMoreOperate -> {
                    // The more button enters edit mode and toggles the tapped row in the same
                    // step.
                    viewModel.isEdit.value = true
                    viewModel.changeSelect(position)
                }
                R.id.delete_item -> {
                    DialogUtil.confirmMessage(
                        activity,
                        R.string.confirm_delete_select,
                        ""
                    ) { dialog, which ->
                        dialog.dismiss()
                        // SAFOpBoard is global state that easyDoTask reads, so op, from and the
                        // file list must all be set before the task starts. Here the list holds
                        // only the swiped row's item.
                        SAFOpBoard.op = Op.Delete
                        SAFOpBoard.from = From.Usb
                        SAFOpBoard.opUsbFiles = arrayListOf(viewModel.fileItems.value!![position])
                        activity?.apply {
                            TransDialogUtil.easyDoTask(this)
                            // Registered after the task starts. The action is built around this
                            // fragment so that it can react once the transfer dialog is dismissed.
                            TransDialogUtil.dialogDismiss = SetListenerTransFinishAction(this@UsbFileFragment)
                        }
                    }
                }
                R.id.llMain -> {
                    // getOrNull returns null for a position past the end instead of throwing, but
                    // the list itself must be non-null.
                    val mainFile = viewModel.fileItems.value!!.getOrNull(position)
                    val item = mainFile?.usbFile
                    // In edit mode, tapping a row toggles its selection instead of opening it.
                    if (viewModel.isEdit.value == true) {
                        viewModel.changeSelect(position)
                    } else {
                        if (item != null && item.isDirectory) {
                            //保存状态
                            val recyclerView =
                                requireView().findViewById<RecyclerView>(R.id.recyclerView)
                            // Before descending, the scroll position and the tapped item are
                            // cached. The fileItems observer later reads viewModel.position and
                            // offset to restore the scroll when the list is shown again.
                            viewModel.saveCache(
                                recyclerView,
                                position,
                                mainFile
                            )
                            viewModel.loadFile(item)
                        } else {
                            // The picker modes only navigate folders. Tapping a file there does
                            // nothing.
                            if (viewModel.type.value != TYPE_DEFAULT) {
                                return@setOnItemChildClickListener
                            }
                            // The file kind is decided from the name alone. Images, videos and
                            // audio open in their own viewers, launched in lifecycleScope so that
                            // they are cancelled with the fragment's lifecycle.
                            if (FileIconConverter.isImage(item?.name) ) {
                                // The image manager is cleared before every image opens, so the
                                // viewer does not start with state left from an earlier folder.
                                UsbImageManager.clean()
                                lifecycleScope.launch {
                                   openUsbImageViewer(mainFile!!)
                                }
                            } else if (FileIconConverter.isVideo(item?.name)) {
                                lifecycleScope.launch {
                                    openUsbVideoPlayer(mainFile!!)
                                }
                            } else if (FileIconConverter.isMusic(item?.name)) {
                                lifecycleScope.launch {
                                    openUsbAudioPlayer(mainFile!!)
                                }
                            } else {
                                // Any other name is handed to FileUtil.openFile.
                                FileUtil.openFile(activity, item)
                            }
                        }
                    }
                }
            }
        }
        partAdapter.setOnItemClickListener { adapter, view, position ->
            viewModel.partList.value = SAFHelper.usbList
            val part = viewModel.partList.value?.getOrNull(position) ?: return@setOnItemClickListener
            // A null rootUri means access to that partition has not been granted yet. Both
            // branches request it with code 888. Below Android Q the request is made directly with
            // the partition's name and path. On Q and above, an explanation dialog comes first and
            // the path is not passed.
            if (part.rootUri == null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    SAFHelper.requestPermission(activity, part.name, part.path, 888)
                } else {
                    DialogUtil.confirmMessage(
                        context,
                        R.string.usb_permission,
                        R.string.usb_tip
                    ) { dialog, which ->
                        SAFHelper.requestPermission(
                            activity,
                            part.name, 888
                        )
                        dialog.dismiss()
                    }
                }
            } else {
                // With access granted, the fragment leaves the partition list, records the
                // partition and lists its root.
                viewModel.showPartitionList.value = false
                viewModel.curPart.value = part
                viewModel.loadFile(part.rootUri)
            }

        }
        // Tapping a path segment in the navigation bar leaves edit mode first and then loads the
        // chosen folder.
        requireView().findViewById<UsbNaviBar>(R.id.naviBar).onClick = {
            if (viewModel.isEdit.value == true) {
                viewModel.isEdit.value = false
            }
            viewModel.loadFile(it)
        }
        requireView().findViewById<TextView>(R.id.back).setOnClickListener {
            activity?.onBackPressed()
        }
        requireView().findViewById<TextView>(R.id.selectall).setOnClickListener {
            // The button toggles by its current label. The selectFileItems observer sets that
            // label to clear_all once every row is selected.
            if (requireView().findViewById<TextView>(R.id.selectall).text == getString(R.string.select_all)) {
                viewModel.selectAll()
            } else {
                viewModel.unSelectAll()
            }
        }
        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener {
            viewModel.isEdit.value = false
        }
        //swipe refreshing
        requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnPullRefreshListener(
                RefreshListener(
                    requireView().findViewById(R.id.tv_view),
                    requireView().findViewById(R.id.img_view)
                ) {
                    // isAct is cleared so that the LOADING state does not cover the pull-refresh
                    // header with the full-screen animation. The LOADING branch sets it back to
                    // true.
                    viewModel.isAct = false
                    viewModel.loadFile(viewModel.currentFile.value)
                }
            )
        requireView().findViewById<TextView>(R.id.tv_rename).setOnClickListener {
            // Takes the first selected item. The selectFileItems observer shows this button only
            // when exactly one directory is selected.
            val item = viewModel.selectFileItems.value!![0]
            val filename = item.name ?: return@setOnClickListener
            val dialog = RenameDialog(activity, true, filename, RenameDialog.RENAME_DIALOG_FROM_ALL)
            dialog.show()
            dialog.setConfirmBtnListener {
                val fileName: String = dialog.getFilename()
                // Checks run in this order: empty, longer than 64 characters, rejected by
                // RegexUtil.isReName, leading dot, and unchanged from the old name. For example,
                // ".cache" fails only the leading-dot check. substring(0, 1) cannot fail because
                // the empty case was handled first.
                if (TextUtils.isEmpty(fileName)) {
                    ToastUtil.showShortToast(R.string.name_not_null)
                } else if (fileName.length > 64) {
                    ToastUtil.showShortToast(R.string.tip_rename)
                } else if (RegexUtil.isReName(fileName)) {
                    ToastUtil.showShortToast(getString(R.string.name_tip) + RegexUtil.rename)
                } else if (fileName.substring(0, 1) == ".") {
                    ToastUtil.showShortToast(R.string.rename_no_point)
                } else if (filename== fileName) {
                    ToastUtil.showShortToast(R.string.rename_file_fail_tip)
                } else {
                    // Only a name that passes every check reaches the ViewModel. The dialog stays
                    // open after a failed check so the user can edit the name.
                    viewModel.rename(filename,fileName)
                    dialog.closeSoftInput()
                    dialog.dismiss()
                }

            }
            dialog.setCancelBtnListener {
                dialog.closeSoftInput()
                dialog.dismiss()
            }
        }
        requireView().findViewById<TextView>(R.id.tv_move).setOnClickListener {
            val intent = Intent(activity, TransActivity::class.java)
            // Move and copy only fill SAFOpBoard and open TransActivity as a destination picker.
            // The task itself starts in onActivityResult once a destination comes back with
            // RESULT_OK.
            SAFOpBoard.op = Op.Move
            SAFOpBoard.from = From.Usb
            SAFOpBoard.opUsbFiles = viewModel.selectFileItems.value!!
            intent.putExtra("type", TYPE_CHOOSE_PATH)
            startActivityForResult(intent, CHOOSE_PATH_CODE)
        }
        requireView().findViewById<TextView>(R.id.tv_copy).setOnClickListener {
            val intent = Intent(activity, TransActivity::class.java)
            SAFOpBoard.op = Op.Copy
            SAFOpBoard.from = From.Usb
            SAFOpBoard.opUsbFiles = viewModel.selectFileItems.value!!
            intent.putExtra("type", TYPE_CHOOSE_PATH)
            startActivityForResult(intent, CHOOSE_PATH_CODE)
        }
        // Bulk delete acts on the whole selection and leaves edit mode before the task starts.
        requireView().findViewById<TextView>(R.id.tv_del).setOnClickListener {
            DialogUtil.confirmMessage(
                activity,
                R.string.confirm_delete_select,
                ""
            ) { dialog, which ->
                dialog.dismiss()
                SAFOpBoard.op = Op.Delete
                SAFOpBoard.from = From.Usb
                SAFOpBoard.opUsbFiles = viewModel.selectFileItems.value!!
                viewModel.isEdit.value = false
                activity?.apply {
                    TransDialogUtil.easyDoTask(this)
                    TransDialogUtil.dialogDismiss = SetListenerTransFinishAction(this@UsbFileFragment)
                }
            }
        }
        requireView().findViewById<TextView>(R.id.tv_more).setOnClickListener {
            // Enabled only when exactly one non-directory is selected, so the first item is that
            // file.
            val fileUSBDevice: DocumentFile? = viewModel.selectFileItems.value!![0].usbFile
            FileUtil.openFile(activity, fileUSBDevice)
        }
        // Confirm button of the picker modes. It records the folder being browsed as the USB
        // destination and returns RESULT_OK. The caller then reads SAFOpBoard.
        requireView().findViewById<Button>(R.id.btn).setOnClickListener {
            SAFOpBoard.to = To.Usb
            SAFOpBoard.usbTargetPath = viewModel.currentFile.value
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
        }
        requireView().findViewById<LinearLayout>(R.id.llFolder).setOnClickListener {
            createFolderClicked()
        }
        requireView().findViewById<LinearLayout>(R.id.llRight).setOnClickListener {
            // Finishing without setResult returns RESULT_CANCELED to the caller, which leaves edit
            // mode there.
            activity?.finish()
        }
    }


    /**
     * Shows the loading overlay and starts its Lottie animation. hideLoading hides the overlay and
     * stops the animation.
     */
    internal fun showLoading() {
        requireView().findViewById<RelativeLayout>(R.id.load_layout).visibility = View.VISIBLE
        requireView().findViewById<LottieAnimationView>(R.id.load_img).visibility = View.VISIBLE
        requireView().findViewById<LottieAnimationView>(R.id.load_img).playAnimation()
    }


    internal fun hideLoading() {
        requireView().findViewById<RelativeLayout>(R.id.load_layout).visibility = View.GONE
        requireView().findViewById<LottieAnimationView>(R.id.load_img).cancelAnimation()
    }




    /**
     * Builds a new HSFileItem carrying only the USB item's name and path. Any other fields keep
     * their defaults.
     */
    internal fun changeToFileItem(usbFileItem: USBFileItem): HSFileItem {
        val fileItem = HSFileItem()
        fileItem.setFileName(usbFileItem.name)
        fileItem.setFilePath(usbFileItem.path)
        return fileItem
    }



    /**
     * Every observer is bound to viewLifecycleOwner, so it stops when the view is destroyed and
     * reattaches with a new view.
     */
    private fun setObserver() {
        // Switches between the partition list and the file list. Both branches end in
        // decideShowBottom, because the bottom bar depends on this flag.
        viewModel.showPartitionList.observe(viewLifecycleOwner){
            KLog.i("UsbFileViewModel", "showPartitionList : $it")
            requireView().findViewById<RelativeLayout>(R.id.header).visibility = View.VISIBLE
            requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                .isRefreshing = false
            if(it){
                requireView().findViewById<RecyclerView>(R.id.rvPartition).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                // Pull refresh is disabled on the partition list, and the isEdit observer
                // re-enables it only when this flag is false.
                requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false
                requireView().findViewById<RelativeLayout>(R.id.rlNavi).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.load_data_tips_layout).visibility =
                    View.GONE
                // In default mode the partition list has no back button and shows a disk label. In
                // the picker modes it keeps back and a title so the user can leave the picker.
                if(viewModel.type.value == TYPE_DEFAULT){
                    requireView().findViewById<TextView>(R.id.back).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvDiskName).text = getString(R.string.udisk_file)
                    requireView().findViewById<TextView>(R.id.tvDiskName).visibility = View.VISIBLE
                }else{
                    requireView().findViewById<TextView>(R.id.back).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvTitle).text = getString(R.string.udisk_file)
                    requireView().findViewById<TextView>(R.id.tvDiskName).visibility = View.GONE
                }
                uploadMenu?.hide()
            }else{
                requireView().findViewById<RecyclerView>(R.id.rvPartition).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled=true
                requireView().findViewById<RelativeLayout>(R.id.rlNavi).visibility = View.VISIBLE
                // Returning to a file list lets judgeShowMenu decide whether the upload menu
                // should appear.
                judgeShowMenu()
            }
            decideShowBottom()
        }
        viewModel.curPart.observe(viewLifecycleOwner) {
            // Gives the navigation bar the partition root, which marks where its path starts.
            requireView().findViewById<UsbNaviBar>(R.id.naviBar).root = it?.rootUri
        }
        viewModel.partList.observe(viewLifecycleOwner){
            partAdapter.setList(it)
        }
        // Posted after a folder is created. The cache is saved with position 0, and then the new
        // folder is opened.
        viewModel.newFileFolder.observe(viewLifecycleOwner) {
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
            viewModel.saveCache(recyclerView, 0, it)
            viewModel.loadFile(it.usbFile)
        }
        viewModel.currentFile.observe(viewLifecycleOwner) {
            // In default mode the USB destination always follows the folder being browsed. The
            // picker modes set it only when the confirm button is pressed.
            if (viewModel.type.value == TYPE_DEFAULT) {
                SAFOpBoard.usbTargetPath = viewModel.currentFile.value
            }
            requireView().findViewById<UsbNaviBar>(R.id.naviBar).currentFile = it
            // A folder with no parent is treated as a partition root, and its title is the
            // partition's display name. With partitions present, back stays visible to return to
            // the partition list. Without partitions, default mode shows the disk label and no
            // back button.
            if (it.parentFile == null) {
                val diskName = viewModel.curPart.value?.disPlayName
                if(viewModel.hasPartition()){
                    requireView().findViewById<TextView>(R.id.back).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvTitle).text = diskName
                    requireView().findViewById<TextView>(R.id.tvDiskName).visibility = View.GONE
                }else if(viewModel.type.value == TYPE_DEFAULT){
                    requireView().findViewById<TextView>(R.id.back).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvDiskName).visibility = View.VISIBLE
                    //更改disk name
                    requireView().findViewById<TextView>(R.id.tvDiskName).text = diskName
                }else{
                    requireView().findViewById<TextView>(R.id.back).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvDiskName).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvTitle).text = diskName
                }
            } else {
                // Inside a subfolder, back is always shown and the folder's own name becomes the
                // title.
                requireView().findViewById<TextView>(R.id.back).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvTitle).text = it.name
                requireView().findViewById<TextView>(R.id.tvDiskName).visibility = View.GONE
            }
        }
        viewModel.fileItems.observe(viewLifecycleOwner) {
            requireView().findViewById<RelativeLayout>(R.id.header).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rlNavi).visibility = View.VISIBLE
            requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                .isRefreshing = false
            requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                .isEnabled = true
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            // initFooterWithDirCount runs as a coroutine, so it can finish after the synchronous setList
            // below.
            lifecycleScope.launch {
                // Computes the folder and file counts for the footer from the new list.
                initFooterWithDirCount(it)
            }
            // An empty list moves to EMPTY, and a non-empty one to FINISH. In both cases the
            // adapter receives the list.
            if (it.size <= 0) {
                viewModel.uiState.value = FileUIState.EMPTY
                adapterUsb.setList(it)
            } else {
                viewModel.uiState.value = FileUIState.FINISH
                adapterUsb.setList(it)
                // Restores the scroll that saveCache recorded. A value of -1 in either field means
                // nothing was saved.
                if (viewModel.position != -1 && viewModel.offset != -1) {
                    val layoutManager =
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)
                            .layoutManager as LinearLayoutManager
                    layoutManager.scrollToPositionWithOffset(
                        viewModel.position,
                        viewModel.offset
                    )
                }

                // A pending selected position gets its row animation once the list has been laid
                // out.
                if (viewModel.selectPos != -1) {
                    val recyclerView =
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)
                    doRecyclerViewAnim(recyclerView, viewModel.selectPos)
                }
            }
        }
        viewModel.isEdit.observe(viewLifecycleOwner) {
            val activity = activity
            // Leaving edit mode clears any remaining selection. This also runs when other code
            // sets isEdit to false after an operation.
            if (!it && viewModel.selectFileItems.value!!.isNotEmpty()) {
                viewModel.unSelectAll()
            }
            // Edit mode disables pull refresh, swaps the title header for the selection header,
            // shows the operation bar, and hides both the upload menu and MainActivity's
            // indicator.
            if (it) {
                //可编辑状态，不要刷新
                requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                    .isEnabled = false
                requireView().findViewById<RelativeLayout>(R.id.title_header).visibility =
                    View.GONE
                requireView().findViewById<RelativeLayout>(R.id.select_header).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.ll_operate).visibility =
                    View.VISIBLE
                adapterUsb.enterEdit()
                uploadMenu?.hide()
                if (activity is MainActivity){
                    activity.llIndicator.visibility = View.GONE
                }
            } else {
                // Refresh comes back only when the partition list is known to be hidden. A null
                // flag keeps it disabled.
                if (viewModel.showPartitionList.value == false){
                    requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                        .isEnabled = true
                }
                requireView().findViewById<RelativeLayout>(R.id.title_header).visibility =
                    View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.select_header).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.ll_operate).visibility = View.GONE
                adapterUsb.quitEdit()
                judgeShowMenu()
                if (activity is MainActivity){
                    activity.llIndicator.visibility = View.VISIBLE
                }
            }
        }
        viewModel.selectFileItems.observe(viewLifecycleOwner) {
            // Deselecting the last item ends edit mode automatically.
            if (it.size == 0) {
                viewModel.isEdit.value = false
            } else {
                // More is enabled only for a single file, and rename is visible only for a single
                // directory.
                requireView().findViewById<TextView>(R.id.tv_more).isEnabled = it.size == 1 && !it[0].usbFile.isDirectory
                requireView().findViewById<TextView>(R.id.tv_rename).visibility =
                    if (it.size == 1 && it[0].usbFile.isDirectory) View.VISIBLE else View.GONE
                // The same list is set again so that the rows redraw their checked state.
                adapterUsb.setList(viewModel.fileItems.value)
                requireView().findViewById<TextView>(R.id.selectcount).text =
                    getString(R.string.selected) + "(" + viewModel.selectFileItems.value!!.size + ")"
                // The label flips to clear_all only when the counts match. For example, 5 of 5
                // selected shows clear_all, and 4 of 5 shows select_all.
                if (viewModel.selectFileItems.value!!.size == viewModel.fileItems.value!!.size) {
                    requireView().findViewById<TextView>(R.id.selectall).text =
                        getString(R.string.clear_all)
                } else {
                    requireView().findViewById<TextView>(R.id.selectall).text =
                        getString(R.string.select_all)
                }
            }
        }
        // Applies the loading, empty, finished, unrecognised and no-USB states to the views. The
        // empty, finished, unrecognised and no-USB branches call decideShowBottom.
        viewModel.uiState.observe(viewLifecycleOwner) {
            when (it) {
                FileUIState.EMPTY -> {
                    requireView().findViewById<RelativeLayout>(R.id.header).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rlNavi).visibility = View.VISIBLE
                    requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                        .isRefreshing = false
                    requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                        .isEnabled = true
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility =
                        View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.load_data_tips_layout).visibility =
                        View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.load_layout).visibility =
                        View.GONE
                    requireView().findViewById<LottieAnimationView>(R.id.load_img)
                        .cancelAnimation()
                    requireView().findViewById<ImageView>(R.id.img_load_tip)
                        .setImageResource(R.mipmap.load_no_data)
                    decideShowBottom()
                    // An empty folder in default mode offers to import local files by opening the
                    // upload menu. The picker modes only show a plain empty tip.
                    if (viewModel.type.value == TYPE_DEFAULT) {
                        requireView().findViewById<TextView>(R.id.tv_load_tip).setText(R.string.load_no_data_add)
                        requireView().findViewById<TextView>(R.id.tv_reload).visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tv_reload)
                            .setText(R.string.add_local_file)
                        requireView().findViewById<TextView>(R.id.tv_reload)
                            .setOnClickListener {
                                //第一项是从本地导入
                                uploadMenu?.showClick()
                            }
                    } else {
                        requireView().findViewById<TextView>(R.id.tv_load_tip).setText(R.string.load_no_data)
                        requireView().findViewById<TextView>(R.id.tv_reload).visibility =
                            View.GONE
                    }
                }
                FileUIState.FINISH -> {
                    requireView().findViewById<LinearLayout>(R.id.load_data_tips_layout).visibility =
                        View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.load_layout).visibility =
                        View.GONE
                    requireView().findViewById<LottieAnimationView>(R.id.load_img)
                        .cancelAnimation()
                    decideShowBottom()
                }
                FileUIState.LOADING -> {
                    // The full-screen loader appears only when isAct is true. A pull refresh
                    // clears it so the swipe header is the only indicator. The flag is then reset
                    // so that later loads show the loader again.
                    if (viewModel.isAct) {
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
                    viewModel.isAct = true
                }
                // A device that cannot be read hides the header, navigation, both lists and
                // refresh, and shows the launcher icon with a not-recognised tip.
                FileUIState.USB_NOT_KNOW ->
                {
                    requireView().findViewById<RelativeLayout>(R.id.header).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.rlNavi).visibility = View.GONE
                    requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                        .isRefreshing = false
                    requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                        .isEnabled = false
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility =
                        View.GONE
                    requireView().findViewById<RecyclerView>(R.id.rvPartition).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(R.id.load_data_tips_layout).visibility =
                        View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.load_layout).visibility =
                        View.GONE
                    requireView().findViewById<LottieAnimationView>(R.id.load_img)
                        .cancelAnimation()
                    requireView().findViewById<ImageView>(R.id.img_load_tip)
                        .setImageResource(R.mipmap.ic_launcher)
                    requireView().findViewById<TextView>(R.id.tv_load_tip)
                        .text = getString(R.string.usb_not_recognize)
                    requireView().findViewById<TextView>(R.id.tv_reload).visibility =
                        View.GONE
                    uploadMenu?.hide()
                    decideShowBottom()
                }
                FileUIState.NO_USB -> {

                    // The header is hidden only in default mode, so the picker modes keep their
                    // back button when no USB device is attached.
                    if (viewModel.type.value == TYPE_DEFAULT) {
                        requireView().findViewById<RelativeLayout>(R.id.header).visibility =
                            View.GONE
                    } else {
                        requireView().findViewById<RelativeLayout>(R.id.header).visibility =
                            View.VISIBLE
                    }
                    requireView().findViewById<RelativeLayout>(R.id.rlNavi).visibility = View.GONE
                    requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                        .isRefreshing = false
                    requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                        .isEnabled = false
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility =
                        View.GONE
                    requireView().findViewById<RecyclerView>(R.id.rvPartition).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(R.id.load_data_tips_layout).visibility =
                        View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.load_layout).visibility =
                        View.GONE
                    requireView().findViewById<LottieAnimationView>(R.id.load_img)
                        .cancelAnimation()
                    requireView().findViewById<ImageView>(R.id.img_load_tip)
                        .setImageResource(R.mipmap.no_usb)
                    requireView().findViewById<TextView>(R.id.tv_load_tip)
                        .text = getString(R.string.attach_usb)
                    requireView().findViewById<TextView>(R.id.tv_reload).visibility =
                        View.GONE
                    uploadMenu?.hide()
                    decideShowBottom()
                }
                else -> {}
            }
        }
    }

    /**
     * Decides the bottom action bar. It is hidden whenever no USB device is listed, and always
     * hidden in default mode. TYPE_UPLOAD matches no branch, so the bar keeps its current
     * visibility in that mode.
     */
    private fun decideShowBottom() {
        if(SAFHelper.usbList.size == 0){
            requireView().findViewById<RelativeLayout>(R.id.rlTrans).visibility = View.GONE
            return
        }
        when (viewModel.type.value) {
            TYPE_DEFAULT -> {
                requireView().findViewById<RelativeLayout>(R.id.rlTrans).visibility = View.GONE
            }
            TYPE_CHOOSE_PATH -> {
                requireView().findViewById<LinearLayout>(R.id.llRight).visibility = View.VISIBLE
                if (viewModel.showPartitionList.value == true) {
                    requireView().findViewById<RelativeLayout>(R.id.rlTrans).visibility = View.GONE
                } else {
                    requireView().findViewById<RelativeLayout>(R.id.rlTrans).visibility = View.VISIBLE
                    // The label shows the operation and the file count from the source side. For
                    // example, copying 3 local files gives copy_to followed by "(3)". Any
                    // operation other than Copy is labelled move_to.
                    requireView().findViewById<Button>(R.id.btn).text = if(SAFOpBoard.op == Op.Copy){
                        if(SAFOpBoard.from == From.Usb){
                            getString(R.string.copy_to)+"(${SAFOpBoard.opUsbFiles.size})"
                        }else{
                            getString(R.string.copy_to)+"(${SAFOpBoard.opLocalFiles.size})"
                        }

                    }else{
                        if(SAFOpBoard.from == From.Usb){
                            getString(R.string.move_to)+"(${SAFOpBoard.opUsbFiles.size})"
                        }else{
                            getString(R.string.move_to)+"(${SAFOpBoard.opLocalFiles.size})"
                        }
                    }
                }
            }
            TYPE_UP_CHOOSE_PATH -> {
                requireView().findViewById<LinearLayout>(R.id.llRight).visibility = View.VISIBLE
                if (viewModel.showPartitionList.value == true) {
                    requireView().findViewById<RelativeLayout>(R.id.rlTrans).visibility = View.GONE
                } else {
                    requireView().findViewById<RelativeLayout>(R.id.rlTrans).visibility = View.VISIBLE
                    // When choosing a destination for an upload, the bar shows a plain confirm
                    // label.
                    requireView().findViewById<Button>(R.id.btn).text = getString(R.string.select_ok)
                }
            }
        }
    }

    /**
     * Asks for a folder name and passes it straight to createFolder, without the checks used for
     * renaming. The list is then scrolled to the top.
     */
    private fun createFolderClicked() {
        val dialog = RenameDialog(activity, RenameDialog.RENAME_DIALOG_FROM_NEW_FOLDER)
        dialog.show()
        dialog.setConfirmBtnListener {
            val fileName: String = dialog.getFilename()
            viewModel.createFolder(fileName)
            val layoutManager =
                requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager
            layoutManager.scrollToPositionWithOffset(0, 0)
            dialog.closeSoftInput()
            dialog.dismiss()
        }
        dialog.setCancelBtnListener {
            dialog.closeSoftInput()
            dialog.dismiss()
        }
    }


    /**
     * Builds the footer text from the folder and file counts. With 2 folders and 3 files, the two
     * parts are joined by the key_dh string. With 2 folders and 0 files, only the folder part is
     * shown. With both counts at 0, the footer is cleared and hidden.
     */
    internal fun initFooterView(dirNum: Int, fileNum: Int) {
        var dirStr = ""
        var fileStr = ""
        if (dirNum != 0) {
            dirStr = getString(R.string.dir_num, dirNum)
        }
        if (fileNum != 0) {
            fileStr = getString(R.string.file_num, fileNum)
        }
        val isEmptyDir = TextUtils.isEmpty(dirStr)
        val isEmptyFile = TextUtils.isEmpty(fileStr)
        if (isEmptyDir && isEmptyFile) {
            footerView.findViewById<TextView>(R.id.content).text = ""
            footerView.visibility = View.GONE
            return
        }
        if (!isEmptyDir && !isEmptyFile) {
            footerView.findViewById<TextView>(R.id.content).text =
                dirStr + getString(R.string.key_dh) + fileStr
            footerView.visibility = View.VISIBLE
            return
        }
        footerView.findViewById<TextView>(R.id.content).text = dirStr + fileStr
        footerView.visibility = View.VISIBLE
    }

    /**
     * decideShowBottom runs before the adapters exist because it touches only views. The adapter
     * copies the mode once here, so later changes to type do not reach it.
     */
    private fun initView() {
        decideShowBottom()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            WrapContentLinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        adapterUsb = UsbFileAdapter()
        footerView = LayoutInflater.from(activity).inflate(R.layout.item_footer_view, null)
        footerView.visibility = View.GONE
        adapterUsb.addFooterView(footerView)
        adapterUsb.type = viewModel.type.value ?: TYPE_DEFAULT
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapterUsb
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addOnItemTouchListener(SwipeItemLayout.OnSwipeItemTouchListener(context))
            requireView().findViewById<RecyclerView>(R.id.rvPartition).layoutManager =
                WrapContentLinearLayoutManager(activity)
            partAdapter = PartAdapter()
            requireView().findViewById<RecyclerView>(R.id.rvPartition).adapter = partAdapter
        initSwipe()
        initUp()
    }

    /**
     * The upload menu exists only in the normal browsing mode. Its extra action opens the
     * new-folder dialog.
     */
    private fun initUp() {
        //1.正常态
        if (viewModel.type.value == TYPE_DEFAULT) {
            uploadMenu = UploadMenu.Builder().attachToActivity(activity)
                .setOutClickListener {
                    createFolderClicked()
                }.build()
        }
    }

    /**
     * Gives the refresh layout its header and sets the initial pull prompt. The same tv_view and
     * img_view are passed to RefreshListener in setListener.
     */
    private fun initSwipe() {
        //swiperefresh
        val header =
            LayoutInflater.from(activity).inflate(R.layout.layout_swipe_refresh_header, null)
        requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setHeaderView(header)
        requireView().findViewById<TextView>(R.id.tv_view)
            .setText(getString(R.string.pull_to_refresh))
        requireView().findViewById<ImageView>(R.id.img_view).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.img_view)
            .setImageResource(R.mipmap.refresh_down)
        requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setTargetScrollWithLayout(true)
    }

    /**
     * A pre-draw listener runs only once the RecyclerView is about to draw, so the target row has
     * already been laid out when the animation starts.
     */
    private fun doRecyclerViewAnim(recyclerView: RecyclerView, pos: Int) {
        recyclerView.viewTreeObserver.addOnPreDrawListener(
            RecyclerViewPreDrawListener(recyclerView,pos)
        )
    }

    /**
     * Only the path picker result is handled. Both outcomes leave edit mode. RESULT_OK also starts
     * the task, unless the activity is gone or destroyed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CHOOSE_PATH_CODE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    viewModel.isEdit.value = false
                    activity.let {
                        if (it != null && !it.isDestroyed) {
                            TransDialogUtil.easyDoTask(it)
                            // After a move, the dismiss callback calls transFinish so that the
                            // listing reflects the files that left this folder.
                            if(SAFOpBoard.op == Op.Move){
                                TransDialogUtil.dialogDismiss = {
                                    viewModel.transFinish()
                                }
                            }
                        }
                    }
                }
                Activity.RESULT_CANCELED -> viewModel.isEdit.value = false
            }
        }
    }

    /**
     * Back is consumed in this order: first leave edit mode, then go up one folder. At the root it
     * returns false so the host handles back.
     */
    override fun onBackPress(): Boolean {
        if (viewModel.isEdit.value == true) {
            viewModel.isEdit.value = false
            return true
        }
        if (viewModel.isRootNow()) {
            return false
        } else {
            viewModel.loadBack()
            return true
        }
    }


    /**
     * Delivered on the main thread because the handler sets LiveData values and changes the views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStringReceive(msg: String) {
        when (msg) {
            "USB_DATA_CHANGE" -> {
                // Any data change ends the pending operation in the ViewModel. After an add, the
                // current folder is also listed again so the new files appear.
                viewModel.transFinish()
                // After an add the folder is listed again, so the files added show.
                if (SAFOpBoard.op == Op.Add) viewModel.loadFile(viewModel.currentFile.value)
            }
            "android.hardware.usb.action.USB_DEVICE_DETACHED" -> {
                // Detaching a device switches straight to the no-USB state without reloading.
                viewModel.uiState.value = FileUIState.NO_USB
            }
            "android.hardware.usb.action.USB_DEVICE_ATTACHED" -> {
                // Attaching a device reloads the folder that was last shown.
                viewModel.loadFile(viewModel.currentFile.value)
            }
        }
    }


    /**
     * When hidden, the upload menu is removed from screen. When shown again, the menu is
     * re-evaluated, the shared target is opened if set, and edit mode is left.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            uploadMenu?.hide()
        } else {
            judgeShowMenu()
            target?.let { viewModel.changePath(it) }
            if (viewModel.isEdit.value == true) {
                viewModel.isEdit.value = false
            }
        }
    }

    /**
     * The menu is shown only when all of these hold: the fragment is on a file list, in default
     * mode, not editing, with at least one USB device, and not hidden. Null flags count as false.
     */
    private fun judgeShowMenu() {
        if (viewModel.showPartitionList.value != true
            && viewModel.type.value == TYPE_DEFAULT
            && viewModel.isEdit.value != true
            && SAFHelper.usbList.isNotEmpty()
            && !isHidden) {
            uploadMenu?.show()
        } else {
            uploadMenu?.hide()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the register call in onActivityCreated, so the fragment stops receiving USB
        // and data-change messages.
        EventBus.getDefault().unregister(this)
    }

}
