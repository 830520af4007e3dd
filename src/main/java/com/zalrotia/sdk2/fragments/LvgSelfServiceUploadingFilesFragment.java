/*
 * Reuses the upload list screen unchanged and adds no behaviour of its own.
 */
package com.zalrotia.sdk2.fragments;

public class LvgSelfServiceUploadingFilesFragment extends LvgUploadFilesFragment {

}
