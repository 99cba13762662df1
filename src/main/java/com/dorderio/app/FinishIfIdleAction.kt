package com.dorderio.app

/**
 * Finishes sign in while it is still processing in the background, with no dialog showing and going back allowed.
 */
internal class FinishIfIdleAction(private val signIn: SignIn) : () -> Unit {
    override fun invoke() {
        // Finishes only when backgrounded, still processing, with no dialog showing and back
        // allowed.
        if (!signIn.hostActivity.isResumed && signIn.isSigningIn() && !signIn.hostActivity.isDialogShowing && signIn.hostActivity.isBackAllowed())
            signIn.finish()
    }
}
