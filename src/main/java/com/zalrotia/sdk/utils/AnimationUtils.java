/*
 * Holds animation helpers in a class that cannot be instantiated. EndAnimatorListener implements
 * the other three callbacks as no-ops, so a subclass only writes afterEnd, and that method runs
 * from onAnimationEnd.
 */
package com.zalrotia.sdk.utils;

import android.animation.Animator;

public final class AnimationUtils {

    private AnimationUtils() {
    }

    /**
     * Animator listener that only cares about the end of the animation.
     */
    public abstract static class EndAnimatorListener implements Animator.AnimatorListener {

        /**
         * Called from onAnimationEnd, which Animator also calls after a cancel, so this runs
         * whether the animation completed or was cancelled.
         */
        public abstract void afterEnd(Animator animation);

        @Override
        public void onAnimationEnd(Animator animation) {
            afterEnd(animation);
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
}
