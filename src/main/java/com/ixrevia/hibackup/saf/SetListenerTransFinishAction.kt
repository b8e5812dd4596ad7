/*
 * Callback that tells the fragment's view model a transfer has finished, each time it is invoked.
 */
package com.ixrevia.hibackup.saf

class SetListenerTransFinishAction(private val fragment: UsbFileFragment) : ()->Unit {
    override fun invoke() {
        fragment.viewModel.transFinish()
    }
}
