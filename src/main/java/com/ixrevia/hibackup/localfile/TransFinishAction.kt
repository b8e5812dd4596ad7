/*
 * Callback that tells the fragment's view model a transfer finished.
 */
package com.ixrevia.hibackup.localfile

class TransFinishAction(
    private val fragment: LocalFileFragment
) : () -> Unit {
    override fun invoke() {
        fragment.viewModel.transFinish()
    }
}
