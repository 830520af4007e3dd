/*
 * Gives the Sceneform AR fragment a full-size FrameLayout with no background, layered over its
 * scene view, so 2D views can sit over the camera image. onCreateView builds the overlay inside
 * the root the parent returns, addView and removeView go through it, and onDestroyView drops it.
 * Outside that window both methods do nothing.
 */
package com.zalrotia.ar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.ar.sceneform.ux.ArFragment;

/**
 * The AR view with an overlay over it: a FrameLayout of the same frame, so views placed with setX/setY are in the
 * pixels the scene camera projects to.
 */
public class LvgArFragment extends ArFragment {

    /**
     * Set in onCreateView and cleared in onDestroyView; addView and removeView check it for null.
     */
    private FrameLayout overlay;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        overlay = new FrameLayout(root.getContext());
        // The index one past the scene view draws the overlay right above it, while any later
        // children of the root still draw above the overlay.
        root.addView(overlay, root.indexOfChild(getArSceneView()) + 1,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the parent tears the view down, so calls made after this are ignored and
        // do not reach a detached layout.
        overlay = null;
        super.onDestroyView();
    }

    /** Adds view over the AR view (wrap_content unless it has layout params); ignored without a fragment view. */
    public void addView(View view) {
        if (overlay == null) {
            return;
        }
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        overlay.addView(view);
    }

    public void removeView(View view) {
        if (overlay != null) {
            overlay.removeView(view);
        }
    }
}
