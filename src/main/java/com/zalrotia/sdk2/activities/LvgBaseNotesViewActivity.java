/*
 * Shows one claim's notes in a pull-to-refresh list and lets the user post new ones. onCreate
 * resolves the current ticket id to a stored claim and its details. A sent note is queued as an
 * offline sync task, shown at the top and handed to the upload job. Server pages come back as
 * sticky net events keyed by request id: 23 replaces the list, 24 extends it. Both then merge
 * unseen notes into the stored details. The static ticketDetailed, notes and page let a recreated
 * screen restore its list, and onDestroy either saves or clears them depending on whether the
 * activity is finishing.
 */
package com.zalrotia.sdk2.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.SyncTasks;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.services.Events.EventSyncClaimComplete;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.PermissionUtil;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.adapters.LvgBaseNotesAdapter;
import com.zalrotia.sdk2.common.Injection;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.utils.KeyboardUtils;
import com.zalrotia.sdk2.views.pulltorefresh.LvgRefreshList;
import com.zalrotia.sdk2.views.pulltorefresh.listeners.OnRefreshListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.NetMetaData;
import restmodule.models.Pagination;
import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.Author;
import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.notes.Note;

/**
 * Subclasses only pick the adapter through provideAdapter; loading, sending and syncing are shared
 * here.
 */
public abstract class LvgBaseNotesViewActivity extends LvgToolbarActivity implements OnRefreshListener {

    private static final String TAG = LvgBaseNotesViewActivity.class.getSimpleName();
    /**
     * Page size; the request offset is (page - 1) * LIMIT, so page 3 asks for notes starting at
     * offset 50.
     */
    private static final int LIMIT = 25;
    /**
     * Read once in onCreate to focus the input and open the keyboard, and reset in onDestroy, so
     * it applies to one opening of the screen.
     */
    public static boolean isNeedToShowKeyboard;
    public static TicketDetailed ticketDetailed;
    private static List<Note> notes;  // make it static cause of config changes like rotate
    private static int page; // static for the same reason, to survive config changes
    private LvgRefreshList notesRefreshList;
    private LvgBaseNotesAdapter adapter;

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_notes_view_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();

        // The current id, its claim and its stored details must all exist; otherwise the activity
        // finishes before any view is wired.
        Long id = CommonSingleton.getInstance().getCurrentTicketId();
        if (id == null) {
            finish();
            return;
        }
        final Claims ticket = Claims.findClaimById(id);
        if (ticket == null) {
            finish();
            return;
        }

        ticketDetailed = ClaimDetails.fromLocal(ticket.getTicketId());
        if (ticketDetailed == null) {
            finish();
            return;
        }
        setTitle(TextFormatterUtils.makeSpecialNameForClaim(ticket));

        adapter = provideAdapter();

        notesRefreshList = findViewById(R.id.notes_list);
        notesRefreshList.setAdapter(adapter);

        final EditText etMessage = findViewById(R.id.etMessage);
        findViewById(R.id.ivSend).setOnClickListener(view -> {
            String noteText = etMessage.getText().toString().trim();
            if (!TextUtils.isEmpty(noteText)) {
                etMessage.setText("");
                Note addedNote = createNote(noteText, ticket);
                // The sync task is queued before the list changes, so the note is still posted
                // later when no connection is available now.
                SyncTasks.addTask(ticket, addedNote);  // add offline task for posting note
                adapter.addAsFirst(addedNote);

                // Offline, the note is also written into the stored details so other screens
                // reading them see it at once.
                if (CommonUtils.isInternetDisabled()) {
                    updateClaimDetailsWithNewNote(ticketDetailed, addedNote);
                }
                LvgUploadJobService.startImmediately(TAG);
            } else {
                Toast.makeText(this, getString(R.string.add_your_comment), Toast.LENGTH_LONG).show();
            }
        });
        if (isNeedToShowKeyboard) {
            etMessage.requestFocus();

            KeyboardUtils.showKeyboardWithDelay(this);
        }

        // A null list means a fresh start: a local ticket shows its stored notes, while a remote
        // one starts a refresh that ends in onRefresh. A non-null list means the screen was
        // recreated, and the saved items are shown without a request.
        if (notes == null) {
            notesRefreshList.setRefreshListener(this);
            if (ticket.isLocal()) {
                adapter.replace(ticketDetailed.getNotes());
            } else {
                notesRefreshList.refresh(true);
            }
        } else {
            notesRefreshList.setRefreshListener(this);
            adapter.add(notes);
        }
    }

    // add new note to ticketDetailed notes list and save changes;
    private void updateClaimDetailsWithNewNote(TicketDetailed ticketDetailed, Note addedNote) {
        // The note goes to index 0 so the newest comes first, or into a new list when none exists.
        // The result is saved with ClaimDetails.toLocal and written back to the static field.
        if (ticketDetailed == null) return;
        List<Note> notes = ticketDetailed.getNotes();
        if (notes != null) {
            notes.add(0, addedNote);
        } else {
            notes = new ArrayList<>();
            notes.add(addedNote);
        }
        ticketDetailed.setNotes(notes);
        ClaimDetails.toLocal(ticketDetailed);
        LvgBaseNotesViewActivity.ticketDetailed = ticketDetailed;
    }

    private Note createNote(String comment, Claims ticket) {
        final Note note = new Note();
        Users currentUser = Users.getCurrentUserLogin();
        Author author = new Author();
        if (currentUser != null) {
            UserProfile userProfile = currentUser.getUserProfile();
            author.setId(currentUser.getUserId());
            author.setFirstName(currentUser.getFirstName());
            author.setLastName(currentUser.getLastName());
            author.setEmail(currentUser.getEmail());

            if (userProfile != null) {
                author.setImageAvatar(userProfile.getImageAvatar());
                author.setInternalAvatarPath(userProfile.getInternalAvatarPath());
                // When a profile exists, its first and last names replace those taken from the
                // user.
                author.setFirstName(userProfile.getFirstName());
                author.setLastName(userProfile.getLastName());
            }
        }
        Date currentDate = new Date();

        note.setAuthor(author);
        // Casting the millisecond time to int keeps its low 32 bits, so this temporary id can be
        // negative and can repeat.
        note.setId((int) currentDate.getTime()); // for offline state
        note.setClaimId(ticket.getTicketId());
        note.setContent(comment);
        note.setCreatedAt(currentDate);
        note.setUpdatedAt(currentDate);
        return note;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Checked on every resume, so revoking a permission while away sends the user to the
        // request screen on return.
        if (!PermissionUtil.checkPermissions(this, Injection.injectPermissions())) {
            PermissionRequestActivity.starter(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventSyncClaimComplete(EventSyncClaimComplete event) {
        // The remote id is narrowed to int for the lookup, and the same event value is then
        // compared with the details id.
        Claims ticket = Claims.getClaimById((int) event.remoteClaimId);
        // Another claim's sync, or one of a claim no longer stored, leaves this screen as it is.
        if (ticket == null || ticketDetailed == null || ticketDetailed.getId() != event.remoteClaimId) return;
        ticketDetailed = ClaimDetails.fromLocal(ticket.getTicketId());
        setTitle(TextFormatterUtils.makeSpecialNameForClaim(ticket));
    }

    @Override
    protected void onNewStickyNetEvent(NetEvent event) {
        // These ids match the NetMetaData built in onRefresh and onLoadMore; 15 carries a single
        // added note.
        switch (event.getMetaData().getRequestId()) {
            case 15: // note added
                dismissSpinnerDialog();
                Note addedNote = (Note) event.getPayload();
                adapter.addAsFirst(addedNote);  // add to top
                break;

            case 23: // first page of notes
                dismissSpinnerDialog();
                Pagination<Note> firstPageNotes = (Pagination<Note>) event.getPayload();
                // isEnd tells the list whether more pages remain, which decides if load-more stays
                // enabled.
                notesRefreshList.stopRefresh(firstPageNotes.isEnd());
                adapter.replace(firstPageNotes.getData());
                compareAndUpdateNewNotes(firstPageNotes.getData());
                break;

            case 24: // next page of notes
                Pagination<Note> pagination = (Pagination<Note>) event.getPayload();
                notesRefreshList.stopLoadMore(pagination.isEnd());
                adapter.add(pagination.getData());
                compareAndUpdateNewNotes(pagination.getData());
                break;
        }
    }

    // store loaded notes that are not yet in the locally saved ticket details
    protected void compareAndUpdateNewNotes(List<Note> notes) {
        // Loaded notes are keyed by id, and ids already stored are removed; each remaining note is
        // then inserted at the front. For example, loaded ids 5, 6 and 7 against stored 6 add 5
        // and 7, in HashMap iteration order.
        if (ticketDetailed == null || notes == null) return;
        Map<Integer, Note> map = new HashMap<>();
        for (Note n : notes) {
            map.put(n.getId(), n);
        }
        List<Note> existRemoteNotes = ticketDetailed.getNotes();
        if (existRemoteNotes == null) {
            existRemoteNotes = new ArrayList<>();
        }
        for (Note n : existRemoteNotes) {
            map.remove(n.getId());
        }
        // map now holds only new notes, which are appended to ticketDetailed
        for (Map.Entry<Integer, Note> entry : map.entrySet()) {
            updateClaimDetailsWithNewNote(ticketDetailed, entry.getValue());
        }
    }

    @Override
    public void onBackPressed() {
        KeyboardUtils.hideKeyboard(this);
        // Offline, the notes were saved only locally, so the detail screen is told to reload them.
        if (CommonUtils.isInternetDisabled()) {
            EventRefreshClaimDetail.post();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        isNeedToShowKeyboard = false;
        // A finishing screen clears the shared state so the next one starts fresh. A screen being
        // recreated, as on rotation, keeps the adapter items for onCreate to restore.
        if (isFinishing()) {
            EventRefreshClaimDetail.post();

            ticketDetailed = null;
            notes = null;
            page = 1;
        } else {
            notes = adapter.getItems();
        }
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Local tickets have no server notes: the stored ones stay in the list.
        if (ticketDetailed.isLocal) {
            notesRefreshList.stopRefresh(true);
            return;
        }
        // Resetting the page makes the request start at offset 0.
        page = 1;
        getNet().getNotes(new NetMetaData(23, hashCode),
                ticketDetailed.getId(), LIMIT, (page - 1) * LIMIT);
    }

    @Override
    public void onLoadMore() {
        // page advances before the request, so the offset moves on by LIMIT for each call.
        if (ticketDetailed.isLocal) return;
        page++;
        getNet().getNotes(new NetMetaData(24, hashCode),
                ticketDetailed.getId(), LIMIT, (page - 1) * LIMIT);
    }

    /**
     * Called once in each onCreate; the returned adapter is used for the list and for every later
     * update.
     */
    protected abstract LvgBaseNotesAdapter provideAdapter();

}
