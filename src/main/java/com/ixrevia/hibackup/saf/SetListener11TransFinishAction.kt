package com.ixrevia.hibackup.saf

/**
 * Same transFinish callback as SetListenerTransFinishAction, kept as a separate class.
 */
class SetListener11TransFinishAction(private val fragment: UsbFileFragment) : ()->Unit {
    override fun invoke() {
        fragment.viewModel.transFinish()
    }
}
