/*
 * captureValues runs for both the start and the end scene and stores a ProgressBar's progress
 * under one key. createAnimator reads both values back and animates the bar's progress property
 * between them. Views that are not ProgressBars store nothing and get no animator.
 */
package net.ralnovio.viemax.customViews

import android.animation.Animator
import android.animation.ObjectAnimator
import android.transition.Transition
import android.transition.TransitionValues
import android.view.ViewGroup
import android.widget.ProgressBar

/**
 * Animates a ProgressBar's progress from its old to its new value, which the standard transitions
 * leave out.
 */
class ProgressTransition : Transition() {

    /**
     * The namespaced key keeps this entry from clashing with other transitions' entries in the
     * same values map.
     */
    private val propProgress = "net.ralnovio.viemax:ProgressTransition:progress"

    override fun captureStartValues(transitionValues: TransitionValues) {
        captureValues(transitionValues)
    }

    override fun captureEndValues(transitionValues: TransitionValues) {
        captureValues(transitionValues)
    }

    private fun captureValues(transitionValues: TransitionValues) {
        val view = transitionValues.view
        if (view is ProgressBar) {
            transitionValues.values[propProgress] = view.progress
        }
    }

    override fun createAnimator(sceneRoot: ViewGroup, startValues: TransitionValues?, endValues: TransitionValues?): Animator? {
        if (startValues == null || endValues == null) return null
        val progressBar = endValues.view as? ProgressBar ?: return null
        val start = startValues.values[propProgress] as Int
        val end = endValues.values[propProgress] as Int
        // Equal values, such as 40 to 40, give no animator, so nothing runs for a bar that did not
        // change.
        if (start == end) return null
        return ObjectAnimator.ofInt(progressBar, "progress", start, end)
    }
}
