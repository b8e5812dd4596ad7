/*
 * Shows a chooser between phone storage, a USB drive and a TF card, and opens the matching
 * browsing fragment over itself in R.id.container. The USB and TF rows are visible only when
 * SAFHelper.usbList has entries or StorageHelper.TFCARD is non-empty. These checks run once, when
 * the activity is created. Phone and TF both open a LocalFileFragment, told apart by the DISK
 * argument. USB opens a UsbFileFragment, but only after a permission check passes.
 */
package com.ixrevia.hibackup.localfile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment

import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.saf.SAFHelper
import com.ixrevia.hibackup.saf.UsbFileFragment
import com.ixrevia.hibackup.utils.StorageHelper

class SelectPhoneOrUsbFragment : Fragment() {
    /**
     * The three target fragments are built once in onActivityCreated, and each click adds that
     * same instance again.
     */
    private lateinit var usbFileFragment: UsbFileFragment
    private lateinit var localFileFragment: LocalFileFragment
    private lateinit var tfFileFragment: LocalFileFragment
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_select_phone_or_usb, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        usbFileFragment = UsbFileFragment()
        localFileFragment = LocalFileFragment()
        tfFileFragment = LocalFileFragment()
        // This closes the whole hosting activity, not just this chooser.
        requireView().findViewById<LinearLayout>(R.id.llRight).setOnClickListener {
            activity?.finish()
        }
        requireView().findViewById<RelativeLayout>(R.id.phone).setOnClickListener {
            //setArguments local
            val bundle = Bundle()
            bundle.putString(LocalFileFragment.DISK, LocalFileFragment.LOCAL)
            localFileFragment.arguments = bundle
            // Using add rather than replace keeps this chooser under the new fragment, and the
            // back stack entry lets a back press remove only the added one.
            // commitAllowingStateLoss lets the transaction run even after state is saved, at the
            // risk of it not being restored.
            parentFragmentManager.beginTransaction()
                .add(R.id.container, localFileFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss()
        }
        if (SAFHelper.usbList.size > 0) {
            requireView().findViewById<RelativeLayout>(R.id.usb).visibility = View.VISIBLE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.usb).visibility = View.GONE
        }
        requireView().findViewById<RelativeLayout>(R.id.usb).setOnClickListener {
            // When the check returns false, the click does nothing.
            if (!MainActivity.checkOnePartitionPermission(activity)) {
                return@setOnClickListener
            }
            parentFragmentManager.beginTransaction()
                .add(R.id.container, usbFileFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss()
        }
        if (StorageHelper.TFCARD.isNullOrEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.tf).visibility = View.GONE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.tf).visibility = View.VISIBLE
        }
        requireView().findViewById<RelativeLayout>(R.id.tf).setOnClickListener {
            //setArguments tf
            val bundle = Bundle()
            bundle.putString(LocalFileFragment.DISK, LocalFileFragment.TF)
            tfFileFragment.arguments = bundle
            parentFragmentManager.beginTransaction()
                .add(R.id.container, tfFileFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss()
        }
    }

}
