/*
 * Runs the claim detail screen on top of the base claim activity. Slider unlocks become status
 * requests, a floating action menu offers report, share, media and live-video buttons, and the
 * permission screen opens when permissions are missing on resume. A report starts at the report
 * button, which shows a spinner and requests ticket details under REQUEST_REPORT_DETAILS. The
 * response comes back through dataHasUpdated into prepareToGenerateReport, and then through the
 * offline or online checks to startReportActivity. Each media button's activated flag decides
 * whether a click acts or shows the disabled alert; initUi and updateUi set it from the claim's
 * video-capture mode. The flow reads the inherited claimDetailed and mCurrentPhotos.
 */
package com.zalrotia.sdk2.activities;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.preferences.ReportSettingsStore;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.PermissionUtil;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartReportActivity;
import com.zalrotia.sdk2.activities.starters.StartSyncActivity;
import com.zalrotia.sdk2.common.Injection;
import com.zalrotia.sdk2.utils.ClaimStatus;
import com.zalrotia.sdk2.views.StatisticWidgetView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import restmodule.Restrictions;
import restmodule.models.NetMetaData;
import restmodule.models.setting.LvgSettings;
import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.photos.Photo;

public class LvgClaimDetailActivity extends LvgBaseClaimDetailActivity implements OnMapReadyCallback {

    /**
     * Minimum gap between two unlock events that reach the server: 3 seconds, which is 3000 ms.
     */
    private static final long UNLOCK_TIME_DELAY = TimeUnit.SECONDS.toMillis(3);

    /**
     * Looked up in initUi; its visibility is set by updateRestrictions and updateUi.
     */
    public FloatingActionButton reportFab;

    private FloatingActionButton fabPhotoAndVideo;
    private FloatingActionButton fabRecordLiveVideo;
    private ImageView menuBlackBackground;
    private StatisticWidgetView statisticWidgetView;

    /**
     * Time of the last unlock that passed the throttle, on the elapsedRealtime clock. It starts at
     * 0, so the first unlock passes once the device has been up longer than the delay.
     */
    private long lastUnlockEvent;

    @Override
    public void unlock() {
        // Without claim details there is no status to act on, and the throttle timestamp is left
        // unchanged.
        if (claimDetailed == null) {
            return;
        }

        // The monotonic clock: a wall clock set back (time sync) would block the sliders for as long.
        long now = SystemClock.elapsedRealtime();
        // A repeat inside the 3 s window only redraws the sliders. For example, an unlock at 10
        // 000 ms is followed by another at 11 500 ms: 10 000 + 3 000 > 11 500, so the second one
        // sends nothing.
        if (lastUnlockEvent + UNLOCK_TIME_DELAY > now) {
            updateSliders();
            return;
        }
        // The timestamp is taken before the status is known, so an unlock whose status matches no
        // branch still starts a new 3 s window.
        lastUnlockEvent = now;

        ClaimStatus status = ClaimStatus.getStatusByClaimDetail(claimDetailed);


        // Accepting an assignment is the only branch that checks connectivity first. Offline, the
        // sliders are redrawn and an alert is shown instead of sending request code 8.
        if (status == ClaimStatus.WAIT_ASSIGNMENT) {
            if (CommonUtils.isHasInternetConnection()) {
                getNet().acceptAssignment(new NetMetaData(8, hashCode), claimDetailed.getId());
            } else {
                updateSliders();
                LvgDialogs.showErrorAlert(LvgClaimDetailActivity.this, "internet_alert", getString(R.string.alert),
                        getString(R.string.internet_connection_required), null);
            }
            return;
        }
        // Request code 9 is sent without a connectivity check. No return follows, but the next
        // branch tests a different status, so at most one request goes out.
        if (status == ClaimStatus.CONFIRM_ARRIVAL) {
            getNet().acceptArrival(new NetMetaData(9, hashCode), claimDetailed.getId());
        }

        if (status == ClaimStatus.INSPECTION_COMPLETE) {
            // The inspection slider is hidden before request code 10 is sent.
            inspectionSeekBar.setVisibility(View.GONE);
            getNet().inspectionComplete(new NetMetaData(10, hashCode), claimDetailed.getId());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initUi must come first, because setListeners attaches listeners to the views that initUi
        // looks up.
        initUi();
        setListeners();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on every resume, so a permission revoked while the app was in the background opens
        // the permission screen again.
        if (!PermissionUtil.checkPermissions(LvgClaimDetailActivity.this,
                Injection.injectPermissions())) {
            PermissionRequestActivity.starter(LvgClaimDetailActivity.this);
        }
    }

    @Override
    public void onDestroy() {
        if (statisticWidgetView != null) {
            // Stops the widget's loop before the base class tears the activity down.
            statisticWidgetView.clearLoop();
        }

        super.onDestroy();
    }

    private void initUi() {
        reportFab = findViewById(R.id.reportFab);
        fabRecordLiveVideo = findViewById(R.id.beginLiveCollaborationFab);
        menuBlackBackground = findViewById(R.id.menuBlackBackground);
        fabPhotoAndVideo = findViewById(R.id.streamFab);
        // Both media buttons start activated; updateUi later sets their final state from the
        // claim's capture mode.
        fabPhotoAndVideo.setActivated(true);
        fabRecordLiveVideo.setActivated(true);

        // The flag hides the widget; if the server setting can't be read, the widget is shown.
        boolean widgetDisabled;
        try {
            // Any exception from reading the setting counts as "not disabled", so the widget is
            // still built.
            widgetDisabled = CommonSingleton.getInstance().getServerSetting().isStatisticWidgetDisabled();
        } catch (Exception e) {
            e.printStackTrace();
            widgetDisabled = false;
        }

        statisticWidgetView = new StatisticWidgetView(getWindow().getDecorView().getRootView(), "short_view", widgetDisabled);
        // A tap on the statistic widget opens the sync screen.
        statisticWidgetView.setOnClickListener(v -> onStatisticWidgetClicked());
    }

    private void onStatisticWidgetClicked() {
        StartSyncActivity.starter(this);
    }

    @Override
    protected void updateRestrictions() {
        if (claimDetailed != null && claimDetailed.getRestrictions() != null) {
            Restrictions res = claimDetailed.getRestrictions();
            // When restrictions are present, each button follows its own flag. The edit menu
            // item's visibility is the inverse of isUpdateDisabled.
            actionMenuEdit.setVisible(!res.isUpdateDisabled());
            // Allowed, a button is drawn only while the menu is open (the menu shows it on opening).
            int allowed = menuFab.isOpened() ? View.VISIBLE : View.INVISIBLE;
            // A restricted button becomes GONE. An allowed one is VISIBLE only while the menu is
            // open, otherwise INVISIBLE.
            shareFab.setVisibility(res.isClaimsSharingDisabled() ? View.GONE : allowed);

            boolean isTicketReportsActive = CommonSingleton.getInstance().getServerSetting().isTicketReportEnabled();
            // The report button needs both the restriction to allow PDF reports and the server
            // setting to enable ticket reports.
            reportFab.setVisibility(!res.isPdfReportsDisabled() && isTicketReportsActive ? allowed : View.GONE);
        } else {
            // Without restrictions, only the edit item is touched; the share and report buttons
            // keep their current visibility.
            if (actionMenuEdit != null) {
                actionMenuEdit.setVisible(true);
            }
        }
    }


    private void setListeners() {

        reportFab.setOnClickListener(v -> {
            boolean offlineModeDisabled = !ReportSettingsStore.isOfflineModeEnabled();

            // A report is blocked only when there is no connection and offline mode is off. With
            // offline mode on, it goes ahead without a connection.
            if (noInternet() && offlineModeDisabled) {
                LvgDialogs.showErrorAlert(LvgClaimDetailActivity.this, "internet_alert",
                        getString(R.string.internet_connection_required), getString(R.string.report_internet_alert), null);
                return;
            }

            // The response arrives in dataHasUpdated with REQUEST_REPORT_DETAILS, which continues in
            // prepareToGenerateReport.
            showSpinnerDialog();
            getNet().getTicketDetails(new NetMetaData(REQUEST_REPORT_DETAILS, hashCode), claimId);
        });

        // Consumes every touch, so while the dimmed background is shown, views beneath it get no
        // input.
        menuBlackBackground.setOnTouchListener((v, event) -> true);
        // Shows the dimming background whenever the menu opens and removes it when the menu
        // closes.
        menuFab.setOnMenuToggleListener(opened -> menuBlackBackground.setVisibility(opened ? View.VISIBLE : View.GONE));
        fabPhotoAndVideo.setOnClickListener(v -> {
            // The activated flag set by setButtonSettings picks between opening the media chooser
            // and showing the disabled alert.
            if (v.isActivated()) {
                showChooseVideoAndPhotoDialog();
            } else {
                showDisableAlert();
            }
        });
        fabRecordLiveVideo.setOnClickListener(v -> {
            if (v.isActivated()) {
                // The menu is closed before streaming starts.
                closeFabMenu();
                startLiveStreaming();
            } else {
                showDisableAlert();
            }
        });
    }

    /**
     * Checks the current photos and starts the report activity.
     */
    private void prepareToGenerateReport() {
        // check current photos before start new LvgReportActivity
        if (ReportSettingsStore.isOfflineModeEnabled()) {
            // In offline mode, every photo of the claim is checked, and a single non-local photo
            // sets the flag. An empty collection leaves it false, so the offline report starts
            // directly.
            boolean forbiddenOfflineAction = false;
            List<Photo> photos = Photo.getCurrentClaimDetailsPhotoCollection(claimDetailed.getId(), true);

            for (Photo photo : photos) {
                Log.d(TAG, "photo.isLocal() == " + photo.isLocal() + ", photo " + photo.getContent().getView().getSmall().getUrl());
                if (!photo.isLocal()) {
                    forbiddenOfflineAction = true;
                }
            }

            if (forbiddenOfflineAction) {
                dismissSpinnerDialog();

                // The menu is closed so the mixed-content dialog is not shown over the open menu.
                if (menuFab.isOpened()) {
                    menuFab.close(true);
                }

                // The offline report starts only if the user confirms the dialog.
                LvgDialogs.showMixedContentReportDialog(this, () -> startReportActivity(true));
            } else {
                startReportActivity(true);
            }
        } else {

            // The online path uses mCurrentPhotos. A null or empty list counts as having no
            // photos.
            boolean hasCurrentPhotos = mCurrentPhotos != null && mCurrentPhotos.size() > 0;

            int numberOfPhotosFinishedSyncing = 0;

            if (hasCurrentPhotos) {
                // The condition comes down to a non-empty uuid hash, whether or not the photo is
                // local. Example: three photos, only one with a hash, gives a count of 1, and the
                // online report proceeds.
                for (Photo photo : mCurrentPhotos) {
                    // has uuid hash
                    if ((!photo.isLocal() && !TextUtils.isEmpty(photo.getUuidHash()))
                            || (photo.isLocal() && !TextUtils.isEmpty(photo.getUuidHash()))) {
                        numberOfPhotosFinishedSyncing += 1;
                    }
                }
            }

            boolean hasUrlCurrentPhotos = numberOfPhotosFinishedSyncing > 0;

            // With no hashed photo, an alert is shown and the spinner stays until the user taps
            // OK.
            if (!hasUrlCurrentPhotos) {
                LvgDialogs.showErrorAlert(this, "null_current_photos", getString(R.string.alert),
                        getString(R.string.empty_photos), new LvgDialogs.OnOk() {
                            @Override
                            public void ok() {
                                dismissSpinnerDialog();
                            }
                        });
            } else {
                onlineReportStart();
            }
        }
    }

    private void onlineReportStart() {
        // Unlike the count in prepareToGenerateReport, this list keeps only non-local photos with
        // a hash.
        List<Photo> photoUrlList = new ArrayList<>();

        // gather only synced photos with a uuid hash
        for (Photo photo : mCurrentPhotos) {
            if (!photo.isLocal() && !TextUtils.isEmpty(photo.getUuidHash())) {
                photoUrlList.add(photo);
            }
        }

        // Equal sizes mean every current photo is synced, and the online report starts at once.
        if (photoUrlList.size() != mCurrentPhotos.size()) {
            int fileCount = 0;

            List<UploadFiles> uploadFiles = UploadFiles.getUploadingFilesByClaimId(claimId);

            for (UploadFiles file : uploadFiles) {
                // By Java precedence this reads (type 2 and attachment "image") or type 1. Type 1
                // entries count whatever their attachment type.
                if ((2 == file.getType()) && "image".equals(file.getAttachmentType()) || (1 == file.getType())) {
                    fileCount++;
                }
            }

            // Example: four photos, three synced, and two matching entries still uploading gives a
            // yes/no alert. Yes starts the online report with what has synced; No only dismisses
            // the spinner.
            if (fileCount > 0) {
                LvgDialogs.showErrorAlert(LvgClaimDetailActivity.this, "not_all_files_have_finish_syncing", getString(R.string.alert),
                        getString(R.string.not_all_files_have_finish_syncing), R.string.yes, R.string.no, new LvgDialogs.OnOkAndCancel() {
                            @Override
                            public void ok() {
                                startReportActivity(false);
                            }

                            @Override
                            public void cancel() {
                                dismissSpinnerDialog();
                            }
                        });

            } else {
                // Nothing is queued, so ticket details are fetched again with REQUEST_REPORT_DETAILS. This
                // reruns prepareToGenerateReport on fresh data.
                getNet().getTicketDetails(new NetMetaData(REQUEST_REPORT_DETAILS, hashCode), claimId);
                // The spinner stays up until the next dataHasUpdated call reaches
                // prepareToGenerateReport again.
                showSpinnerDialog();
            }
        } else {
            startReportActivity(false);
        }
    }

    private void startReportActivity(boolean isOffline) {
        // Every path into the report screen goes through here, so the spinner is always dismissed
        // before the report activity is started.
        dismissSpinnerDialog();
        StartReportActivity.start(LvgClaimDetailActivity.this, claimId, isOffline);
    }

    @Override
    protected void settingsResult(LvgSettings lvgSettings) {
        super.settingsResult(lvgSettings);

        // The live-video button is hidden when the setting is off. Nothing here shows it again if
        // a later result turns the setting on.
        if (!lvgSettings.isLiveStreamInEnterpriseAppraisal()) {
            fabRecordLiveVideo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu; only a second press leaves the screen.
        if (menuFab.isOpened()) {
            menuFab.close(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void fillClaimContent(TicketDetailed result) {
        super.fillClaimContent(result);
        // Runs after the base class has filled the content, so that button states, report
        // visibility and the VoIP color reflect the claim just loaded.
        updateUi();
    }

    @Override
    protected void showChooseVideoDialog() {
        if (claimDetailed == null) {
            super.showChooseVideoDialog();
        } else if ("online".equals(claimDetailed.getVideoCapture())) {
            String videoOffline = getString(R.string.record_offline_video_disabled);
            String videoGallery = getString(R.string.dialog_choose_video_from_gallery);
            List<CharSequence> videoDialogItems = new ArrayList<>();
            videoDialogItems.add(videoOffline);
            videoDialogItems.add(videoGallery);

            // A Google Photos entry is appended last, and only when that app is installed, so the
            // item count is 2 or 3.
            if (isGooglePhotosInstalled()) {
                String googlePhoto = getResources().getString(R.string.dialog_choose_video_from_google_photo);
                videoDialogItems.add(googlePhoto);
            }

            String mediaTag = ClaimStatus.getPictureTagByClaimDetail(claimDetailed);
            String dialogTitle = "";
            // Positions follow the order of the items list. Position 2 exists only when the Google
            // Photos entry was appended.
            LvgDialogs.showChooseMediaSourceDialog(this, dialogTitle, videoDialogItems,
                    (dialog, positionItem) -> {
                        // Position 0 is the disabled recording entry and only shows the alert.
                        // Position 1 uploads from the gallery under the claim's picture tag.
                        switch (positionItem) {
                            case 0:
                                showDisableAlert();
                                break;
                            case 1:
                                uploadVideos(mediaTag);
                                break;
                            case 2:
                                selectContentFromGooglePhotos(REQUEST_PICK_VIDEO);
                                break;
                        }
                    });
        } else {
            super.showChooseVideoDialog();
        }
    }

    @Override
    protected void showChoosePhotoDialog() {
        if (claimDetailed == null) {
            super.showChoosePhotoDialog();
        } else if ("online".equals(claimDetailed.getVideoCapture())) {
            String photoOffline = getString(R.string.dialog_take_photo) + " " + getString(R.string.DISABLED);
            String photoGallery = getString(R.string.dialog_choose_photo_from_gallery);
            List<CharSequence> videoDialogItems = new ArrayList<>();
            videoDialogItems.add(photoOffline);
            videoDialogItems.add(photoGallery);

            if (isGooglePhotosInstalled()) {
                String googlePhoto = getResources().getString(R.string.dialog_choose_photo_from_google_photo);
                videoDialogItems.add(googlePhoto);
            }

            String mediaTag = ClaimStatus.getPictureTagByClaimDetail(claimDetailed);
            String dialogTitle = "";
            LvgDialogs.showChooseMediaSourceDialog(this, dialogTitle, videoDialogItems, (dialog, positionItem) -> {
                switch (positionItem) {
                    case 0:
                        showDisableAlert();
                        break;
                    case 1:
                        uploadPhotos(mediaTag);
                        break;
                    case 2:
                        selectContentFromGooglePhotos(REQUEST_PICK_PHOTO);
                        break;
                }
            });
        } else {
            super.showChoosePhotoDialog();
        }
    }

    @Override
    protected void showChooseVideoAndPhotoDialog() {
        if (claimDetailed == null) {
            super.showChooseVideoAndPhotoDialog();
        } else if ("online".equals(claimDetailed.getVideoCapture())) {
            // A fixed three-item list with no Google Photos entry. Position 0 shows the alert, 1
            // picks photos and 2 picks videos.
            List<CharSequence> videoPhotoDialogItem = Arrays.asList(getString(R.string.record_offline_video_disabled),
                    getString(R.string.dialog_choose_photo_from_gallery), getString(R.string.dialog_choose_video_from_gallery));

            String mediaTag = ClaimStatus.getPictureTagByClaimDetail(claimDetailed);
            String dialogTitle = "";
            LvgDialogs.showChooseMediaSourceDialog(this, dialogTitle, videoPhotoDialogItem,
                    (dialog, positionItem) -> {
                        switch (positionItem) {
                            case 0:
                                showDisableAlert();
                                break;
                            case 1:
                                uploadPhotos(mediaTag);
                                break;
                            case 2:
                                uploadVideos(mediaTag);
                                break;
                        }
                    });
        } else {
            super.showChooseVideoAndPhotoDialog();
        }
    }

    private void updateUi() {

        if (claimDetailed == null) {
            return;
        }

        // "offline" enables the photo/video button but grays out live video and adds a "disabled"
        // suffix to its label. "both", "online" and any other value enable both buttons.
        switch (claimDetailed.getVideoCapture()) {
            case "offline":
                setButtonSettings(fabPhotoAndVideo, getString(R.string.add_photo_or_video), true);
                setButtonSettings(fabRecordLiveVideo, getString(R.string.record_live_video) + " " + getString(R.string.DISABLED), false);
                break;
            case "both":
            default:
                setButtonSettings(fabPhotoAndVideo, getString(R.string.add_photo_or_video), true);
                setButtonSettings(fabRecordLiveVideo, getString(R.string.record_live_video), true);
                break;
        }

        if (reportFab != null) {
            boolean isTicketReportsActive = CommonSingleton.getInstance().getServerSetting().isTicketReportEnabled();
            // This only hides the report button when reports are off; it never makes the button
            // visible.
            if (!isTicketReportsActive) {
                reportFab.setVisibility(View.GONE);
            }
        }

        // The VoIP button color is set only when the contacts list has items.
        if (contactsAdapter != null && contactsAdapter.getItemCount() > 0) {

            // Both flags start true, meaning disabled or incomplete, and only the
            // accept-assignment feature or offline mode clears them.
            boolean isAcceptAssignmentDisabledByCliamDetail = true;

            // get information about INSPECTIONS listing claim
            if (CommonSingleton.getInstance().getServerSetting().isAcceptAssignmentFeatureEnabled()) {
                ClaimStatus currentStatus = ClaimStatus.getStatusByClaimDetail(claimDetailed);
                // The assignment counts as actionable when it awaits acceptance, awaits arrival
                // confirmation, or has no status and has expired.
                if (currentStatus == ClaimStatus.WAIT_ASSIGNMENT || currentStatus == ClaimStatus.CONFIRM_ARRIVAL
                        || (ClaimStatus.NONE == currentStatus) && claimDetailed.isAssignmentExpired()) {
                    isAcceptAssignmentDisabledByCliamDetail = false;
                }
            }

            boolean hasIncompleteInspection = true;

            // get information about INSPECTION_COMPLETE listing claim
            if (CommonSingleton.getInstance().getServerSetting().isAcceptAssignmentFeatureEnabled()) {
                ClaimStatus currentStatus = ClaimStatus.getStatusByClaimDetail(claimDetailed);
                // Either completed-inspection status counts as complete.
                if (ClaimStatus.INSPECTION_COMPLETE == currentStatus || ClaimStatus.INSPECTION_COMPLETED == currentStatus) {
                    hasIncompleteInspection = false;
                }
            }

            boolean isOnlyOffline = false;

            if (claimDetailed == null || "offline".equals(claimDetailed.getVideoCapture())) {
                isOnlyOffline = true;
            }

            // An offline claim never counts as blocked by assignment. With the feature disabled,
            // the inspection also counts as complete, so the button gets the enabled color.
            if (isOnlyOffline) {
                isAcceptAssignmentDisabledByCliamDetail = false;
                if (!CommonSingleton.getInstance().getServerSetting().isAcceptAssignmentFeatureEnabled()) {
                    hasIncompleteInspection = false;
                }
            }

            // Example: an offline claim with the feature enabled and status INSPECTION_COMPLETE
            // has both flags false, so the button gets the enabled color. If its status is NONE,
            // the inspection flag stays true and the button is grayed.
            boolean disableVoipColorButton = isAcceptAssignmentDisabledByCliamDetail || hasIncompleteInspection;

            contactsAdapter.setVoipButtonColor(disableVoipColorButton);
        }
    }

    private void setButtonSettings(FloatingActionButton fab, String textWhenEnabled, boolean activated) {
        // The activated flag is what the click listeners in setListeners read. The color and label
        // here are only visual.
        fab.setActivated(activated);
        fab.setColorNormalResId(activated ? R.color.EaFab_Buttons_colorNormal : R.color.fab_gray);
        fab.setLabelText(textWhenEnabled);
    }

    public void showDisableAlert() {
        String ticketLabel = CommonSingleton.getInstance().getServerSetting().getTicketLabel();
        // The server's ticket label is substituted into the "option disabled" message, formatted
        // with the device locale.
        String message = String.format(Locale.getDefault(), getString(R.string.option_has_been_disabled), ticketLabel);
        LvgDialogs.showErrorAlert(this, "option_has_been_disabled", getString(R.string.alert), message, null);
    }

    @Override
    protected void phoneCall(String phone) {
        // An offline claim with the feature enabled cannot call once its inspection is complete.
        if (CommonSingleton.getInstance().getServerSetting().isAcceptAssignmentFeatureEnabled() && "offline".equals(claimDetailed.getVideoCapture())) {
            ClaimStatus currentStatus = ClaimStatus.getStatusByClaimDetail(claimDetailed);
            if (ClaimStatus.INSPECTION_COMPLETE == currentStatus || ClaimStatus.INSPECTION_COMPLETED == currentStatus) {
                showDisableAlert();
                return;
            }
        }

        boolean isOnlyOffline = false;

        if (claimDetailed == null || "offline".equals(claimDetailed.getVideoCapture())) {
            isOnlyOffline = true;
        }

        // An offline claim with the feature disabled cannot call at all; every other case goes on
        // to the base class's call.
        if (isOnlyOffline && !CommonSingleton.getInstance().getServerSetting().isAcceptAssignmentFeatureEnabled()) {
            showDisableAlert();
            return;
        }

        super.phoneCall(phone);
    }

    @Override
    protected void dataHasUpdated(int requestCode) {
        // Only the report-details code is handled here; any other request code does nothing in
        // this method.
        switch (requestCode) {
            // the code the report button and onlineReportStart use for their ticket-details request
            case REQUEST_REPORT_DETAILS:
                prepareToGenerateReport();
                break;
        }
    }

    private boolean noInternet() {
        // A negation of the connectivity check, used by the report button.
        return !CommonUtils.isHasInternetConnection();
    }
}
