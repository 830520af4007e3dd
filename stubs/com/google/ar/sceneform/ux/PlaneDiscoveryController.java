// Stand-in for ARCore/Sceneform (not served here): shows or hides the "find a surface" hint.
package com.google.ar.sceneform.ux;

import android.view.View;

public class PlaneDiscoveryController {

    private final View instructionsView;

    public PlaneDiscoveryController(View instructionsView) {
        this.instructionsView = instructionsView;
    }

    public void show() { instructionsView.setVisibility(View.VISIBLE); }

    public void hide() { instructionsView.setVisibility(View.GONE); }

    public boolean isShowing() { return instructionsView.getVisibility() == View.VISIBLE; }
}
