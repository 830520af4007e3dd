// Stand-in for ARCore/Sceneform (not served here): a fragment holding an ArSceneView and the plane discovery hint.
package com.google.ar.sceneform.ux;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.ar.sceneform.ArSceneView;

/** Its view: a FrameLayout with the ArSceneView (match_parent) and the hint over it; the view follows this lifecycle. */
public class ArFragment extends Fragment {

    private final TransformationSystem transformationSystem = new TransformationSystem();
    private ArSceneView arSceneView;
    private PlaneDiscoveryController planeDiscoveryController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No camera permission is asked for or checked here, unlike Sceneform's ArFragment.
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        arSceneView = new ArSceneView(context);
        root.addView(arSceneView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The hint is plain text here, while Sceneform shows an animated instruction view.
        TextView hint = new TextView(context);
        hint.setText("Move the phone to find a surface");
        hint.setTextColor(Color.WHITE);
        root.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        planeDiscoveryController = new PlaneDiscoveryController(hint);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        arSceneView.resume();
    }

    @Override
    public void onPause() {
        arSceneView.pause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        arSceneView.destroy();
        super.onDestroyView();
    }

    /** Null before the view is created. */
    public ArSceneView getArSceneView() { return arSceneView; }

    public TransformationSystem getTransformationSystem() { return transformationSystem; }

    public PlaneDiscoveryController getPlaneDiscoveryController() { return planeDiscoveryController; }
}
