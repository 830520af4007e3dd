// Stand-in for ARCore/Sceneform (not served here): the switch for drawing detected planes (nothing is drawn).
package com.google.ar.sceneform.rendering;

public class PlaneRenderer {

    private boolean enabled = true;

    /**
     * Only stores the flag here, while Sceneform's setEnabled also shows or hides the drawn
     * planes.
     */
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isEnabled() { return enabled; }
}
