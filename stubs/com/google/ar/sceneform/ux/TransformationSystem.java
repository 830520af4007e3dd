// Stand-in for ARCore/Sceneform (not served here): the gesture system of an ArFragment (type only).
package com.google.ar.sceneform.ux;

/**
 * Empty here, while Sceneform's class handles drag, pinch and twist gestures.
 */
public class TransformationSystem {
}
