/*
 * Shows one claim and drives its workflow, with subclasses filling in the empty hooks
 * settingsResult, dataHasUpdated, updateRestrictions and unlock. onCreate reads the ticket id and
 * extras and binds the views. onPostCreate shows any stored copy and asks for the settings, whose
 * answer triggers the details request. Every ticket answer then goes through showDetails, which
 * stores the details and refills the names, media, contacts, map and sliders. The static claimId
 * and the selected ticket are shared with other claim screens, and picked media are copied on a
 * worker thread before being queued for upload.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import camera2.LvgCamera2Activity;

import com.activeandroid.Model;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.LvgStreamActivityPRO;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Settings;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.exceptions.LvgSettingIsNull;
import com.zalrotia.sdk.helpers.FileNameHelper;
import com.zalrotia.sdk.helpers.ShareHelper;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseCall;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.adapters.LvgContactsAdapter;
import com.zalrotia.sdk2.controllers.RemoteControl;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.utils.ClaimStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.deeplink.BaseDeepLink;
import restmodule.models.NetMetaData;
import restmodule.models.setting.LvgSettings;
import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.photos.Photo;
import restmodule.models.ticket.video.Video;

/**
 * Claim screen: the claim's names and address, the status slider of its next workflow step, its
 * media and notes, its contacts with a VoIP call button, a map of its location and a FAB menu
 * (share, report, live video, add media). The settings (request 4) are loaded first, then the
 * ticket details (12; 301 on refresh). The details are kept on the device (ClaimDetails, Claims) and
 * the claim becomes the selected ticket, as the notes, media and call screens expect. Every ticket
 * answer (8, 9, 10 from the sliders, 12, 301, 302) refreshes claimDetailed and mCurrentPhotos,
 * then calls dataHasUpdated with its request id.
 */
public abstract class LvgBaseClaimDetailActivity extends LvgToolbarActivity implements OnMapReadyCallback {

    /**
     * Used as the log tag and as the caller name passed to LvgUploadJobService.startImmediately.
     */
    protected static String TAG = LvgBaseClaimDetailActivity.class.getSimpleName();

    /**
     * Ticket id of the claim to show; the starters set it (also sent as the claimIdBundle extra).
     */
    public static Integer claimId;
    /**
     * The deep link the screen was opened by, handled once the claim is loaded; null for none.
     */
    public static BaseDeepLink baseDeepLink;

    /**
     * Ids 4, 12, 301 and 302 travel in NetMetaData and come back through onNewStickyNetEvent,
     * while 300 and 1007 to 1009 are activity request codes; the two sets never meet in one
     * switch.
     */
    private static final int REQUEST_SETTINGS = 4;
    private static final int REQUEST_DETAILS = 12;
    private static final int REQUEST_REFRESH = 301;
    protected static final int REQUEST_REPORT_DETAILS = 302;
    protected static final int REQUEST_PICK_PHOTO = 1007;
    protected static final int REQUEST_PICK_VIDEO = 1008;
    private static final int REQUEST_EDIT_CLAIM = 1009;
    private static final int REQUEST_STREAM = 300;
    /**
     * Package name used both to test whether the app is installed and to aim the ACTION_PICK
     * intent at it.
     */
    private static final String GOOGLE_PHOTOS = "com.google.android.apps.photos";

    /**
     * Null until the first showDetails; the menu, edit, error, stream and upload paths all check
     * it before use.
     */
    protected TicketDetailed claimDetailed;
    protected View inspectionSeekBar;
    protected MenuItem actionMenuEdit;
    protected FloatingActionButton shareFab;
    protected FloatingActionMenu menuFab;
    /**
     * Rebuilt by updateMedia; null before the first details, which is why the photos button checks
     * it.
     */
    protected List<Photo> mCurrentPhotos;
    protected LvgContactsAdapter contactsAdapter;

    /** This screen's claim: claimId is shared by every claim screen, so it is restored on resume. */
    private Integer ticketId;
    /**
     * Local row saved by showDetails; its id identifies the claim to the live stream, and it is
     * the claim the upload queue entries are tied to.
     */
    private Claims claimRow;
    /**
     * Starts empty so the videos button is harmless before details arrive; updateMedia replaces
     * the whole list rather than appending.
     */
    private List<Video> claimVideos = new ArrayList<>();
    /**
     * Both flags come from launch extras and are read only by onBackPressed.
     */
    private boolean enableReturnActivity;
    private boolean openNextClaim;
    /**
     * Set just before each picker starts and read back in addToUploads when the result returns.
     */
    private String pendingMediaTag;

    /** Sliders of the steps accept assignment, confirm arrival, complete inspection. */
    private SeekBar[] sliders;
    private TextView sliderLabel;

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_claim_detail_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();
        // Views are bound before the extras are read, so the slider and contact wiring exists
        // before onPostCreate can fill them.
        bindViews();

        // The extra wins: a claim screen opened on top of another ("next claim") has its own id.
        Intent intent = getIntent();
        ticketId = intent.hasExtra("claimIdBundle") ? (Integer) intent.getSerializableExtra("claimIdBundle") : claimId;
        enableReturnActivity = intent.getBooleanExtra("MODE_ENABLE_RETURN_ACTIVITY", false);
        openNextClaim = intent.getBooleanExtra("OPEN_NEXT_CLAIM", false);
        // Without a deepLinkBundle extra, a leftover static link is dropped so that handleDeepLink
        // never acts on a link meant for another launch.
        if (intent.getStringExtra("deepLinkBundle") == null) {
            baseDeepLink = null;
        }
        // Neither the extra nor the static field gave an id, so there is nothing to show;
        // onPostCreate repeats the null check.
        if (ticketId == null) {
            finish();
            return;
        }
        // Publishes this claim as the current one for the notes, media and call screens started
        // from here.
        claimId = ticketId;
        Claims.setSelectCurrentTicketId(ticketId);
        // The extra is read as a Number, so both Integer and Long ids work; when it is absent,
        // null is passed and nothing is changed.
        prioritiseLocalFile((Number) intent.getSerializableExtra("localFileBundle"));
        RemoteControl.getController().onCreate(this);
    }

    /**
     * Runs after the subclass's onCreate, so its views exist when the content is filled.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (ticketId == null) {
            return;
        }
        // Stored details show at once (also offline) when the settings they need are loaded.
        TicketDetailed stored = ClaimDetails.fromLocal(ticketId);
        if (stored != null && hasServerSetting()) {
            showDetails(stored);
        }
        // The spinner stays up until the details answer (12 or 301) dismisses it in
        // onNewStickyNetEvent.
        showSpinnerDialog();
        Users user = Users.getCurrentUserLogin();
        // Without a logged-in user both the scope and the id are sent as null; otherwise the
        // "user" scope with that user's id is asked for.
        getNet().getSettings(new NetMetaData(REQUEST_SETTINGS, hashCode), user == null ? null : "user",
                user == null ? null : user.getUserId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ticketId != null) {
            claimId = ticketId;
            Claims.setSelectCurrentTicketId(ticketId);
        }
    }

    private void bindViews() {
        menuFab = findViewById(R.id.menuFab);
        shareFab = findViewById(R.id.shareFab);
        shareFab.setLabelText(getString(R.string.claim_detail_share));
        shareFab.setOnClickListener(v -> {
            closeFabMenu();
            new ShareHelper(this).actionShare(false);
        });
        ((FloatingActionButton) findViewById(R.id.reportFab)).setLabelText(getString(R.string.claim_detail_report));

        // The array order must match the status list in updateSliders: index 0 is accept
        // assignment, 1 is confirm arrival and 2 is inspection complete, which subclasses also
        // reach as inspectionSeekBar.
        sliders = new SeekBar[]{findViewById(R.id.seek_accept_assignment), findViewById(R.id.seek_confirm_arrival),
                findViewById(R.id.seek_inspection_complete)};
        inspectionSeekBar = sliders[2];
        sliderLabel = findViewById(R.id.status_slider_label);
        for (SeekBar slider : sliders) {
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Swiped to the end: the step is done.
                    if (progress == seekBar.getMax()) {
                        // unlock is the subclass's status change; the slider stays at its end
                        // until updateSliders resets it after the next answer or after an error.
                        unlock();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // A drag released short of the end snaps back to 0, so only a full swipe ever
                    // counts.
                    if (seekBar.getProgress() < seekBar.getMax()) {
                        seekBar.setProgress(0);
                    }
                }
            });
        }

        findViewById(R.id.btnNotes).setOnClickListener(v -> LvgNotesViewActivity.starter(this, false));
        findViewById(R.id.btnPhotos).setOnClickListener(v -> {
            // Before the details arrive, or with no photos, the tap does nothing.
            if (mCurrentPhotos != null && !mCurrentPhotos.isEmpty()) {
                LvgSlideshowActivity.starter(this, new ArrayList<>(mCurrentPhotos));
            }
        });
        findViewById(R.id.btnVideos).setOnClickListener(v -> {
            if (!claimVideos.isEmpty()) {
                StartVideoViewActivity.starter(this, claimDetailed, claimVideos);
            }
        });
        findViewById(R.id.btnAddPhoto).setOnClickListener(v -> showChoosePhotoDialog());
        findViewById(R.id.btnAddVideo).setOnClickListener(v -> showChooseVideoDialog());

        // Each contact row hands its phone value to phoneCall.
        contactsAdapter = new LvgContactsAdapter(this::phoneCall);
        RecyclerView contacts = findViewById(R.id.contacts_list);
        contacts.setLayoutManager(new LinearLayoutManager(this));
        contacts.setAdapter(contactsAdapter);
    }

    /**
     * A queued file of the claim (the localFileBundle extra) is sent first.
     */
    private void prioritiseLocalFile(Number localFileId) {
        // A missing extra or an unknown row id gives null, and then nothing changes.
        UploadFiles file = localFileId == null ? null : Model.load(UploadFiles.class, localFileId.longValue());
        if (file != null) {
            // Priority 1000 and a current sync time move the file ahead in the queue, and the
            // upload job is started at once rather than waiting for its turn.
            file.setUploadPriority(1000);
            file.setSyncTimestamp(System.currentTimeMillis());
            file.save();
            LvgUploadJobService.startImmediately(TAG);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lvg_claim_detail_menu, menu);
        actionMenuEdit = menu.findItem(R.id.action_edit_claim);
        // The menu and the details can arrive in either order; whichever comes second calls
        // updateRestrictions (here, or in fillClaimContent).
        if (claimDetailed != null) {
            updateRestrictions();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit_claim && claimDetailed != null) {
            // The edit screen receives the details through its static field; an OK result triggers
            // refresh 301 in onActivityResult.
            LvgNewClaimActivity.ticketDetail = claimDetailed;
            startActivityForResult(new Intent(this, LvgNewClaimActivity.class), REQUEST_EDIT_CLAIM);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewStickyNetEvent(NetEvent event) {
        int requestId = event.getMetaData().getRequestId();
        switch (requestId) {
            // The settings go into the singleton first, because updateSliders and hasServerSetting
            // read them from there. They are saved per user only for a non-zero user id, and the
            // details are requested only after them, so network details never appear before the
            // settings.
            case REQUEST_SETTINGS:
                LvgSettings settings = (LvgSettings) event.getPayload();
                CommonSingleton.getInstance().setServerSetting(settings);
                Users user = Users.getCurrentUserLogin();
                if (user != null && user.getUserId() != 0) {
                    Settings.updateSetting("user", user.getUserId(), settings);
                }
                settingsResult(settings);
                getNet().getTicketDetails(new NetMetaData(REQUEST_DETAILS, hashCode), ticketId);
                break;
            case REQUEST_DETAILS:
            case REQUEST_REFRESH:
                dismissSpinnerDialog();
                showDetails((TicketDetailed) event.getPayload());
                // Passes 1 for the first load and 2 for a refresh, with the event in a one-entry
                // map under "net_event".
                RemoteControl.getController().onSpecialAction(requestId == REQUEST_DETAILS ? 1 : 2, this,
                        Collections.singletonMap("net_event", event));
                // A deep link is acted on only after the first load, because it depends on the
                // loaded claim's status.
                if (requestId == REQUEST_DETAILS) {
                    handleDeepLink();
                }
                dataHasUpdated(requestId);
                break;
            // The slider step answers (8, 9, 10) and the report answer 302 refresh the screen
            // without touching the spinner or the deep link.
            case 8:
            case 9:
            case 10:
            case REQUEST_REPORT_DETAILS:
                showDetails((TicketDetailed) event.getPayload());
                RemoteControl.getController().onSpecialAction(2, this, Collections.singletonMap("net_event", event));
                dataHasUpdated(requestId);
                break;
        }
    }

    /**
     * A failed request leaves no slider half done.
     */
    @Override
    public void processErrorBeforeMessage(EventAlert event) {
        super.processErrorBeforeMessage(event);
        if (claimDetailed != null) {
            // Recomputes the visible step from the last good details and puts every slider back to
            // 0, including one left at its end by the swipe that failed.
            updateSliders();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRefreshClaimDetail(EventRefreshClaimDetail event) {
        // The refresh goes out without a spinner; its 301 answer is handled like 12 except for the
        // deep link.
        getNet().getTicketDetails(new NetMetaData(REQUEST_REFRESH, hashCode), ticketId);
    }

    /**
     * Keeps the details on the device and shows them.
     */
    private void showDetails(TicketDetailed details) {
        // The field is set first because fillClaimContent, updateMedia, the map and the sliders
        // read claimDetailed rather than the parameter.
        claimDetailed = details;
        ClaimDetails.toLocal(details);
        // The boolean isLocal is turned into the 1 or 0 that toLocalModel takes.
        claimRow = details.toLocalModel(details.isLocal ? 1 : 0);
        // A row without an owner gets the logged-in user, which may itself be null, before it is
        // saved.
        if (claimRow.getUser() == null) {
            claimRow.setUser(Users.getCurrentUserLogin());
        }
        claimRow.save();
        fillClaimContent(details);
    }

    /**
     * After a net answer: requestCode is the request id of the ticket answer.
     */
    protected void dataHasUpdated(int requestCode) {
    }

    protected void settingsResult(LvgSettings lvgSettings) {
    }

    protected void fillClaimContent(TicketDetailed result) {
        setTitle(TextFormatterUtils.ticketName(result));
        ((TextView) findViewById(R.id.claim_name)).setText(result.getDisplayName());
        ((TextView) findViewById(R.id.customerN2)).setText(TextFormatterUtils.customerDisplayedName(result.getCustomer()));
        ((TextView) findViewById(R.id.address)).setText(addressText(result.getAddress()));
        updateMedia();

        List<Pair<String, String>> contacts = new ArrayList<>();
        TicketDetailed.Contact contact = result.getContact();
        // A contact counts only when it has a name or a phone; an email alone does not. For
        // example, with an empty name, phone "555" and no email, the row text is "555" and the
        // number dialled is "555".
        if (contact != null && !(TextUtils.isEmpty(contact.getName()) && TextUtils.isEmpty(contact.getPhone()))) {
            contacts.add(Pair.create(joined("\n", contact.getName(), contact.getPhone(), contact.getEmail()), contact.getPhone()));
        }
        // An empty list clears any earlier contact row.
        contactsAdapter.replace(contacts);

        showMap();
        updateSliders();
        // The menu may not be inflated yet; onCreateOptionsMenu calls this hook later in that
        // case.
        if (actionMenuEdit != null) {
            updateRestrictions();
        }
    }

    /**
     * Shows or hides the edit action and FABs by the claim's restrictions; called once the details
     * and the menu exist.
     */
    protected void updateRestrictions() {
    }

    /**
     * Example: address "1 Main St", an empty city, state "CA" and zip "90001" give "1 Main St, CA
     * 90001"; a null address gives "".
     */
    private static String addressText(TicketDetailed.Address address) {
        return address == null ? "" : joined(", ", address.getAddress(), address.getCity(),
                joined(" ", address.getState(), address.getZip()));
    }

    /**
     * Null and empty parts are dropped before joining, so no separator is doubled; when every part
     * is empty the result is "".
     */
    private static String joined(String separator, String... parts) {
        List<String> present = new ArrayList<>();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                present.add(part);
            }
        }
        return TextUtils.join(separator, present);
    }

    /**
     * The claim's photos and videos: those on the server and those still in the upload queue.
     */
    private void updateMedia() {
        mCurrentPhotos = Photo.getCurrentClaimDetailsPhotoCollection(claimDetailed.getId(), true);
        claimVideos = new ArrayList<>();
        if (claimDetailed.getVideos() != null) {
            claimVideos.addAll(claimDetailed.getVideos());
        }
        // Queued files of this claim count as videos when their type is 0, or type 2 with
        // attachment type "video"; addToUploads saves videos as type 0, so a freshly picked video
        // is counted here.
        for (UploadFiles file : UploadFiles.getUploadingFilesByClaimId(claimDetailed.getId())) {
            if (file.getType() == 0 || (file.getType() == 2 && "video".equals(file.getAttachmentType()))) {
                claimVideos.add(Video.createVideoFromUploadFile(file));
            }
        }
        ((Button) findViewById(R.id.btnPhotos)).setText(getString(R.string.claim_detail_photos, mCurrentPhotos.size()));
        ((Button) findViewById(R.id.btnVideos)).setText(getString(R.string.claim_detail_videos, claimVideos.size()));
    }

    /**
     * Shows the claim's location when it has one and Google Play services are there to draw it.
     */
    private void showMap() {
        View container = findViewById(R.id.map_container);
        boolean available;
        try {
            // Any runtime failure of the check is treated as services being unavailable, which
            // hides the map instead of crashing.
            available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
        } catch (RuntimeException e) {
            available = false;
        }
        // The map is hidden when either coordinate is missing.
        if (!available || claimDetailed.getLatitude() == null || claimDetailed.getLongitude() == null) {
            container.setVisibility(View.GONE);
            return;
        }
        container.setVisibility(View.VISIBLE);
        // The fragment sits inside map_container itself and is reused when present, so a refresh
        // adds no second map; getMapAsync is still called every time, so onMapReady redraws.
        SupportMapFragment map = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_container);
        if (map == null) {
            map = SupportMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.map_container, map).commit();
        }
        map.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        LatLng location = new LatLng(claimDetailed.getLatitude(), claimDetailed.getLongitude());
        // Clearing first leaves a single marker after a refresh; the camera then jumps to zoom
        // level 15 with no animation.
        googleMap.clear();
        googleMap.addMarker(new MarkerOptions().position(location).title(claimDetailed.getDisplayName()));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
    }

    /**
     * Shows the slider of the claim's next step at its start, when the assignment feature is on;
     * none once the inspection is complete or for a claim without status.
     */
    protected void updateSliders() {
        ClaimStatus status = ClaimStatus.getStatusByClaimDetail(claimDetailed);
        // getServerSetting throws LvgSettingIsNull while no settings are loaded, so this path
        // relies on onPostCreate's hasServerSetting check and on details being requested only
        // after the settings answer.
        boolean feature = CommonSingleton.getInstance().getServerSetting().isAcceptAssignmentFeatureEnabled();
        // Example: with the feature on, CONFIRM_ARRIVAL gives step 1 and only the confirm-arrival
        // slider shows. Any status outside the list, or the feature being off, gives -1 and hides
        // all three sliders.
        int step = !feature ? -1 : Arrays.asList(ClaimStatus.WAIT_ASSIGNMENT, ClaimStatus.CONFIRM_ARRIVAL,
                ClaimStatus.INSPECTION_COMPLETE).indexOf(status);
        for (int i = 0; i < sliders.length; i++) {
            sliders[i].setProgress(0);
            sliders[i].setVisibility(i == step ? View.VISIBLE : View.GONE);
        }
        int[] labels = {R.string.claim_detail_accept_assignment, R.string.claim_detail_confirm_arrival,
                R.string.claim_detail_complete_inspection};
        if (step >= 0) {
            sliderLabel.setText(labels[step]);
        } else {
            // With no step shown, the label reads "inspection completed" only for
            // INSPECTION_COMPLETED with the feature on; otherwise it is empty and is hidden on the
            // next line.
            sliderLabel.setText(feature && status == ClaimStatus.INSPECTION_COMPLETED ? getString(R.string.claim_detail_inspection_completed) : "");
        }
        sliderLabel.setVisibility(sliderLabel.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Moves the claim to its next status; called when a status slider is swiped to its end.
     */
    public void unlock() {
    }

    /**
     * Once the claim is loaded: a note link opens the notes, an accept or check-in link does that
     * step when it is the claim's next one. Handled once.
     */
    private void handleDeepLink() {
        if (baseDeepLink == null) {
            return;
        }
        String action = baseDeepLink.action;
        // Cleared in both the static field and the singleton before acting, so a later details
        // answer or screen never repeats the link.
        baseDeepLink = null;
        CommonSingleton.getInstance().setBaseDeepLink(null);
        ClaimStatus status = ClaimStatus.getStatusByClaimDetail(claimDetailed);
        if ("note_view".equals(action)) {
            LvgNotesViewActivity.starter(this, false);
        } else if (("assignment_accept".equals(action) && status == ClaimStatus.WAIT_ASSIGNMENT)
                || ("checkin".equals(action) && status == ClaimStatus.CONFIRM_ARRIVAL)) {
            unlock();
        }
    }

    protected void closeFabMenu() {
        // close(true) animates, and runs only when the menu is open.
        if (menuFab.isOpened()) {
            menuFab.close(true);
        }
    }

    protected void startLiveStreaming() {
        if (claimDetailed == null) {
            return;
        }
        Users user = Users.getCurrentUserLogin();
        // Passes request code 300, the local row id rather than the ticket id, and a tag taken
        // from the claim's current status; the profile is null when no user is logged in.
        LvgStreamActivityPRO.start(this, REQUEST_STREAM, new StreamActivityConf.Builder()
                        .setStreamSdkType(StreamActivityConf.StreamSdkType.SDK3_STREAM)
                        .setUserProfile(user == null ? null : user.getUserProfile())
                        .setPictureTag(ClaimStatus.getPictureTagByClaimDetail(claimDetailed))
                        .build(),
                claimRow.getId(), WorkStatus.ONLINE_MODE);
    }

    /**
     * Opens the call screen, which calls the contact's phone for this claim; while a call runs, its
     * screen comes back instead.
     */
    protected void phoneCall(String phone) {
        // Only one call at a time: when one is running, its screen comes back instead of a new
        // call starting.
        if (WebRTCBaseCall.getInstance().isCallActive()) {
            LvgIncomingCallActivity.bringBack(this);
            return;
        }
        LvgOutgoingCallActivity.starter(this, phone, claimDetailed.getId());
    }

    protected void showChooseVideoDialog() {
        showChooseMediaDialog(false);
    }

    protected void showChoosePhotoDialog() {
        showChooseMediaDialog(true);
    }

    /**
     * The camera, the gallery and, when installed, Google Photos, for photos or for videos.
     */
    private void showChooseMediaDialog(boolean isPhoto) {
        // Positions are 0 for the camera, 1 for the gallery and 2 for the photos app; 2 exists
        // only when that app is installed, which is the only way to reach the final else below.
        List<CharSequence> items = new ArrayList<>(Arrays.asList(
                getString(isPhoto ? R.string.dialog_take_photo : R.string.dialog_record_video),
                getString(isPhoto ? R.string.dialog_choose_photo_from_gallery : R.string.dialog_choose_video_from_gallery)));
        if (isGooglePhotosInstalled()) {
            items.add(getString(isPhoto ? R.string.dialog_choose_photo_from_google_photo : R.string.dialog_choose_video_from_google_photo));
        }
        // The tag is fixed from the status when the dialog opens, not when an item is chosen.
        String mediaTag = ClaimStatus.getPictureTagByClaimDetail(claimDetailed);
        LvgDialogs.showChooseMediaSourceDialog(this, "", items, (dialog, position) -> {
            if (position == 0) {
                startCamera(mediaTag);
            } else if (position == 1 && isPhoto) {
                uploadPhotos(mediaTag);
            } else if (position == 1) {
                uploadVideos(mediaTag);
            } else {
                selectContentFromGooglePhotos(isPhoto ? REQUEST_PICK_PHOTO : REQUEST_PICK_VIDEO);
            }
        });
    }

    protected void showChooseVideoAndPhotoDialog() {
        // Here position 0 records with the camera, 1 picks a gallery photo and 2 a gallery video;
        // there is no photos-app entry.
        List<CharSequence> items = Arrays.asList(getString(R.string.dialog_record_video),
                getString(R.string.dialog_choose_photo_from_gallery), getString(R.string.dialog_choose_video_from_gallery));
        String mediaTag = ClaimStatus.getPictureTagByClaimDetail(claimDetailed);
        LvgDialogs.showChooseMediaSourceDialog(this, "", items, (dialog, position) -> {
            if (position == 0) {
                startCamera(mediaTag);
            } else if (position == 1) {
                uploadPhotos(mediaTag);
            } else {
                uploadVideos(mediaTag);
            }
        });
    }

    /**
     * The offline capture screen (photos and videos), its media tagged with mediaTag.
     */
    private void startCamera(String mediaTag) {
        LvgCamera2Activity.starter(this, new StreamActivityConf.Builder()
                .setStreamSdkType(StreamActivityConf.StreamSdkType.SDK3_STREAM)
                .setPictureTag(mediaTag)
                .build());
    }

    protected boolean isGooglePhotosInstalled() {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent; flag 0 asks
            // for no extra data.
            getPackageManager().getPackageInfo(GOOGLE_PHOTOS, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Picks a photo to add to the claim's upload queue with the given media tag (request 1007).
     */
    protected void uploadPhotos(String mediaTag) {
        pendingMediaTag = mediaTag;
        // ACTION_GET_CONTENT returns the chosen item as a content Uri in data.getData(), which
        // onActivityResult reads under code 1007.
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_PHOTO);
    }

    /**
     * Picks a video to add to the claim's upload queue with the given media tag (request 1008).
     */
    protected void uploadVideos(String mediaTag) {
        pendingMediaTag = mediaTag;
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), REQUEST_PICK_VIDEO);
    }

    /**
     * Picks in Google Photos: a photo for 1007, a video for 1008.
     */
    protected void selectContentFromGooglePhotos(int requestCode) {
        // Unlike the gallery paths, this one takes the tag from the current status instead of a
        // tag passed in by the caller.
        pendingMediaTag = ClaimStatus.getPictureTagByClaimDetail(claimDetailed);
        startActivityForResult(new Intent(Intent.ACTION_PICK).setPackage(GOOGLE_PHOTOS)
                .setType(requestCode == REQUEST_PICK_VIDEO ? "video/*" : "image/*"), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_EDIT_CLAIM) {
            getNet().getTicketDetails(new NetMetaData(REQUEST_REFRESH, hashCode), ticketId);
        } else if ((requestCode == REQUEST_PICK_PHOTO || requestCode == REQUEST_PICK_VIDEO) && data != null && data.getData() != null) {
            addToUploads(data.getData(), requestCode == REQUEST_PICK_VIDEO);
        }
    }

    /**
     * Copies the picked file into the media folder and queues it for upload to this claim.
     */
    private void addToUploads(Uri uri, boolean video) {
        // Both values are captured on the main thread before the worker starts, so a later pick or
        // refresh cannot change what this copy is queued with.
        String mediaTag = pendingMediaTag;
        Claims claim = claimRow;
        new Thread(() -> {
            // A null target file skips the copy and ends in the failure toast.
            File file = FileNameHelper.getOutputMediaFile(video ? FileNameHelper.MediaType.VIDEO : FileNameHelper.MediaType.IMAGE);
            boolean added = false;
            if (file != null) {
                // try-with-resources closes both streams; a null input stream ends up in the catch
                // as a NullPointerException, and the file is then not queued.
                try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    added = true;
                } catch (IOException | NullPointerException e) {
                    Log.e(TAG, "can't copy " + uri + ": " + e.getMessage());
                }
            }
            if (added) {
                // Type 0 marks a video and 1 a photo, matching updateMedia's filter; the entry is
                // tied to the local claim row captured above.
                UploadFiles.savePhotoAsUploadFile(file.getPath(), video ? 0 : 1, null, mediaTag, null, claim, null);
            }
            // Effectively final copy of the result so the UI lambda can use it.
            boolean queued = added;
            runOnUiThread(() -> {
                toast(queued ? R.string.claim_detail_file_added : R.string.claim_detail_file_failed);
                if (queued) {
                    LvgUploadJobService.startImmediately(TAG);
                    // updateMedia re-reads the upload queue, so the new file appears in the button
                    // counts at once.
                    if (claimDetailed != null) {
                        updateMedia();
                    }
                }
            });
        }).start();
    }

    /**
     * Back returns to the calling screen. Opened at the root of a task (a deep link) or as the
     * next claim, it leads to the claims list instead, unless MODE_ENABLE_RETURN_ACTIVITY was set.
     */
    @Override
    public void onBackPressed() {
        // Example: opened from a notification as the task root, with no return flag, Back starts
        // the claims list in a new task and closes this screen instead of leaving the app.
        if (!enableReturnActivity && (openNextClaim || isTaskRoot())) {
            startActivity(LvgMainActivity.getIntentNewTask(this));
            finish();
            return;
        }
        super.onBackPressed();
    }

    private static boolean hasServerSetting() {
        try {
            // Only probes the setting: the exception means none is loaded yet.
            CommonSingleton.getInstance().getServerSetting();
            return true;
        } catch (LvgSettingIsNull e) {
            return false;
        }
    }
}
