package com.ixrevia.hibackup.localfile

/**
 * Same body as TransFinishAction and calls the same transFinish().
 */
class TransFinishAltAction(
    private val fragment: LocalFileFragment
) : () -> Unit {
    override fun invoke() {
        fragment.viewModel.transFinish()
    }
}
