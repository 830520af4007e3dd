/*
 * Factory for the two upload tabs, plus a helper that shows the files tab in a given container.
 */
package com.zalrotia.sdk2.fragments.starters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalrotia.sdk2.fragments.LvgClaimsUploadFragment;
import com.zalrotia.sdk2.fragments.LvgUploadFilesFragment;

/**
 * Creates the tabs of the upload screens.
 */
public class StartUploadFragments {

    /**
     * The claims tab: claims that still have files to sync.
     */
    public static Fragment newClaimsInstance() {
        return new LvgClaimsUploadFragment();
    }

    /**
     * The files tab: every queued file.
     */
    public static Fragment newFilesInstance() {
        return new LvgUploadFilesFragment();
    }

    /**
     * Puts a new files tab into the container, replacing whatever it holds.
     */
    public static void startFiles(FragmentManager fragmentManager, int containerId) {
        // replace removes any fragment already in the container. The tag lets the files tab be
        // found later by LvgUploadFilesFragment.TAG. commit runs asynchronously and throws
        // IllegalStateException if the state was already saved.
        fragmentManager.beginTransaction()
                .replace(containerId, newFilesInstance(), LvgUploadFilesFragment.TAG)
                .commit();
    }
}
