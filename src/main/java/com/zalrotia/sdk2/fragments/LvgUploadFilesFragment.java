/*
 * Shows the signed-in user's pending uploads, with UploadFiles and PhotoFiles rows together in one
 * RecyclerView list, and lets the user preview a row or push it to the front of syncing. The
 * adapter is built in onCreate only when a user is logged in. From then on, update() reloads the
 * adapter's contents through selectUploadFiles, and the upload, completion and UI events and
 * onResume all go through that same call. Preview taps are routed by row type to a video player,
 * the photo slideshow, a PDF viewer, a document dialog or the claim detail screen. Sync taps start
 * the upload job service at once.
 */
package com.zalrotia.sdk2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.services.Events.EventSortFiles;
import com.zalrotia.sdk.services.Events.EventUploadComplete;
import com.zalrotia.sdk.services.Events.EventUploadInfo;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.LvgPdfViewActivity;
import com.zalrotia.sdk2.activities.LvgSlideshowActivity;
import com.zalrotia.sdk2.activities.StartVideoViewActivity;
import com.zalrotia.sdk2.activities.starters.StartClaimDetailActivity;
import com.zalrotia.sdk2.adapters.LvgUploadFileAdapter;
import com.zalrotia.sdk2.dialog.LoadDocumentDialog;
import com.zalrotia.sdk2.views.LvgDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.attachment.Attachment;
import restmodule.models.ticket.photos.Photo;
import restmodule.models.ticket.video.Video;

public class LvgUploadFilesFragment extends BaseFragment implements LvgUploadFileAdapter.OnUploadFileClickListener {

    /**
     * Passed as the tag to the upload job service and to the synced-files alert.
     */
    public static final String TAG = LvgUploadFilesFragment.class.getName();

    /**
     * Null when no user was logged in at creation; every use checks for null, so the screen then
     * shows an empty list.
     */
    private LvgUploadFileAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Users.getCurrentUserLogin() != null) {
            final UserProfile profile = Users.getCurrentUserLogin().getUserProfile();
            // The adapter is created here, before any view exists, so update() below can fill it
            // before onViewCreated attaches it to the list.
            adapter = new LvgUploadFileAdapter(profile, this);
        }
        update();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sdk2_activity_upload_files, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        RecyclerView lv = view.findViewById(R.id.lvFiles);
        TextView history = view.findViewById(R.id.history_tv);
        TypefaceUtils.setTypeface(R.string.helveticaneue_roman, history);
        lv.setLayoutManager(new LinearLayoutManager(getContext()));
        lv.addItemDecoration(new LvgDividerItemDecoration(LvgApplication.getContext(), R.drawable.shape_upload_file_divider));

        // Without an adapter the list stays empty, because nothing else in this class sets one
        // later.
        if (adapter != null) {
            lv.setAdapter(adapter);
        }

        // The new_claim_box view acts as a manual sync button: it starts the upload job
        // immediately and shows a long toast.
        View syncNow = view.findViewById(R.id.new_claim_box);
        syncNow.setOnClickListener(e ->{
            LvgUploadJobService.startImmediately(TAG);
            Toast.makeText(
                    getContext(),
                    getString(R.string.syncing),
                    Toast.LENGTH_LONG
            ).show();
        });
    }

    /**
     * All three event handlers run on the main thread, because update() replaces the data that the
     * RecyclerView is bound to.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUploadInfo(EventUploadInfo event) {
        update();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUploadComplete(EventUploadComplete event) {
        update();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUpdateUI(EventUpdateUI e) {
        update();
    }

    /**
     * Rebuilds the whole list from the database on each call rather than patching single rows.
     */
    public void update() {
        if (adapter != null) {
            adapter.replace(selectUploadFiles());
        }
    }

    /**
     * Upload rows come first, then photo rows; with no logged-in user the list is empty. The
     * method is protected so a subclass can change what is selected.
     */
    protected List<Model> selectUploadFiles() {
        List<Model> list = new ArrayList<>();
        Users user = Users.getCurrentUserLogin();
        if (user != null) {
            list.addAll(UploadFiles.getUploadingFilesByUser(user));
            list.addAll(PhotoFiles.getUploadingFilesByUser(user));
        }
        return list;
    }

    @Override
    public void onPreviewClicked(Model model) {
        if (model instanceof UploadFiles) {
            final UploadFiles uploadFile = (UploadFiles) model;
            // The claim's ticket becomes the current selection before any viewer opens.
            Claims.setSelectCurrentTicketId(uploadFile.getClaims().getTicketId());
            // Type 0 opens the video player, 1 opens the slideshow, and 2 dispatches on the
            // attachment type string; any other value does nothing.
            switch (uploadFile.getType()) {
                case 0:
                    openVideo(uploadFile);
                    break;
                case 1:
                    openPhoto(uploadFile);
                    break;
                case 2:
                    // Image and video attachments reuse the photo and video viewers; any other
                    // attachment type is wrapped as an Attachment.
                    if (uploadFile.getAttachmentType().equals("image")) {
                        openPhoto(uploadFile);
                    } else if (uploadFile.getAttachmentType().equals("video")) {
                        openVideo(uploadFile);
                    } else {
                        Attachment attachment = Attachment.createAttachmentFromUploadFile(uploadFile);
                        // With no MIME type there is nothing to choose a viewer by, so the claim
                        // detail screen opens instead; PDFs get the in-app PDF viewer and
                        // everything else gets the document dialog.
                        if (attachment.getMimeType() == null) {
                            StartClaimDetailActivity.starter((AppCompatActivity) getActivity(),
                                    uploadFile.getClaims().getTicketId());
                        } else {
                            if (attachment.isPdfAttachment()) {
                                LvgPdfViewActivity.starter((AppCompatActivity) getActivity(), uploadFile.getClaims(), attachment);
                            } else {
                                LoadDocumentDialog dialog = new LoadDocumentDialog(getActivity(), uploadFile.getClaims(), attachment);
                                dialog.show();
                            }
                        }
                    }
                default:

            }
        } else if (model instanceof PhotoFiles) {
            // A photo row becomes a Photo built from its snapshot and goes straight to the
            // slideshow.
            PhotoFiles photoFiles = (PhotoFiles) model;
            openPhoto(Photo.createPhotoFromOnlineShapshot(photoFiles));
        }
    }

    /**
     * Plays a single video: the list holds only the tapped file, and the claim details are read
     * from local storage by claim id.
     */
    private void openVideo(UploadFiles uploadFiles) {
        Video video = Video.createVideoFromUploadFile(uploadFiles);
        List<Video> videoList = new ArrayList<>();
        videoList.add(video);
        TicketDetailed claim = ClaimDetails.fromLocal(uploadFiles.getClaimId());
        StartVideoViewActivity.starter((AppCompatActivity) getActivity(), claim, videoList);
    }

    private void openPhoto(UploadFiles uploadFiles) {
        openPhoto(Photo.createPhotoFromUploadFile(uploadFiles));
    }

    /**
     * Builds the slideshow list with the tapped photo first, followed by every other current row
     * converted to a Photo. Rows are matched by local file id: a row with a null id is dropped,
     * and the row whose id equals the tapped photo's id is skipped so it isn't shown twice. For
     * example, with rows A, B and C and C tapped, the order is C, A, B. The rows are re-read from
     * the database, not taken from the adapter.
     */
    private void openPhoto(Photo tappedPhoto) {
        ArrayList<Photo> photoList = new ArrayList<>();
        photoList.add(tappedPhoto);
        Photo rowPhoto = null;
        List<Model> models = selectUploadFiles();
        for (Model m : models) {
            if (m instanceof UploadFiles) {
                rowPhoto = Photo.createPhotoFromUploadFile((UploadFiles) m);
            } else if (m instanceof PhotoFiles) {
                rowPhoto = Photo.createPhotoFromOnlineShapshot((PhotoFiles) m);
            }
            if (rowPhoto != null && rowPhoto.getLocalFileId() != null) {
                if (!rowPhoto.getLocalFileId().equals(tappedPhoto.getLocalFileId())) {
                    photoList.add(rowPhoto);
                }
            }
        }
        // The slideshow starts only while the host activity is resumed, so a tap that lands after
        // a pause is ignored.
        if (getActivity() != null && getActivity().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            LvgSlideshowActivity.starter((AppCompatActivity) getActivity(), photoList);
        }
    }

    /**
     * Sets the row's upload priority to 1000 and its sync time to now, saves it, posts the sort
     * event and then starts the upload job immediately, with a short toast.
     */
    @Override
    public void onPrioritySyncClicked(UploadFiles model) {
        model.setUploadPriority(1000);
        model.setSyncTimestamp(System.currentTimeMillis());
        model.save();
        EventSortFiles.postStartProcessFile();
        LvgUploadJobService.startImmediately(TAG);
        Toast.makeText(
                getContext(),
                getString(R.string.syncing),
                Toast.LENGTH_SHORT
        ).show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // An application type of 5 counts as self-service here; only the other types check for
        // files that belong to different accounts.
        final boolean isSelfService = ApplicationType.getApplicationType() == 5;
        if (!isSelfService && UploadFiles.isHasUploadFilesForDifferentAccounts()) {
            // When the alert's callback runs, the list is refreshed again.
            LvgDialogs.showSyncedFilesAlert((AppCompatActivity) getActivity(), TAG, ()->{
                update();
            });
        }

        // The list is refreshed on every resume, whether or not the alert was shown.
        update();
    }
}
