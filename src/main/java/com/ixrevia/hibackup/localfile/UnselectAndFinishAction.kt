/*
 * Callback that clears every selection, then closes the hosting activity if attached.
 */
package com.ixrevia.hibackup.localfile

class UnselectAndFinishAction(
    private val fragment: LocalFileFragment
) : () -> Unit {
    override fun invoke() {
        fragment.viewModel.unSelectAll()
        fragment.activity?.finish()
    }
}
