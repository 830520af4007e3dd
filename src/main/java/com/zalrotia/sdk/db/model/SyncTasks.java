/*
 * addTask turns a Note into JSON and saves it as a task tied to its claim. Later, sendAll replays
 * the tasks in row-id order through the ticket REST call, deletes each one the call accepts, and
 * posts EventSyncClaimComplete for that claim. isHasOfflineTicketsFromOtherTenants scans the queue
 * for claims that belong to other accounts.
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.zalrotia.sdk.services.Events.EventSyncClaimComplete;

import java.util.List;

import restmodule.models.BaseModel;
import restmodule.models.ticket.notes.Note;
import restmodule.net.RestManager;

/**
 * Offline task queue: work on a claim that is sent to the server by the upload service later.
 */
@Table(name = "sync_tasks", id = "_id")
public class SyncTasks extends Model {

    /**
     * Type of a task that posts a note; its data is the Note JSON.
     */
    private static final String TYPE_POST_NOTE = "post_note";

    /**
     * Reference to the claim row; sendAll takes the ticket id to post to from it.
     */
    @Column(name = "claim")
    private Claims claim;

    @Column(name = "type")
    private String type;

    /**
     * Payload of the task, serialised with BaseModel.getGson().
     */
    @Column(name = "data")
    private String data;

    /**
     * Milliseconds since the epoch at queueing time; sendAll orders by row id, not by this value.
     */
    @Column(name = "created_at")
    private long createdAt;

    public SyncTasks() {
    }

    /**
     * Queues posting the note to the claim. A null note is ignored.
     */
    public static void addTask(Claims claim, Note note) {
        if (note == null) {
            return;
        }
        SyncTasks task = new SyncTasks();
        task.claim = claim;
        task.type = TYPE_POST_NOTE;
        // The note is kept as JSON, so later changes to the Note object do not change the task.
        task.data = BaseModel.getGson().toJson(note);
        task.createdAt = System.currentTimeMillis();
        task.save();
    }

    /**
     * Posts every queued note, oldest first. A task is removed once the server has its note, and
     * the claim's screens are told; a failed call ends the pass with the rest still queued.
     */
    public static void sendAll() {
        // The queue is loaded once, so tasks added during a pass wait for the next pass.
        List<SyncTasks> tasks = new Select().from(SyncTasks.class).orderBy("_id ASC").execute();
        for (SyncTasks task : tasks) {
            // Every task's data is read as a Note, whatever its type.
            Note note = BaseModel.getGson().fromJson(task.data, Note.class);
            // The call is made inside the loop itself; if it throws, the loop ends before the
            // delete, so this task and all later ones stay queued.
            RestManager.getTicket().createNote(task.claim.getTicketId(), note.getContent());
            // Deleted before the event, so listeners that query the queue no longer see this task.
            task.delete();
            EventSyncClaimComplete.post(task.claim.getTicketId());
        }
    }

    /**
     * True when a queued task belongs to a claim stored for another account than the logged-in
     * one (any account when nobody is logged in).
     */
    public static boolean isHasOfflineTicketsFromOtherTenants() {
        Users current = Users.getCurrentUserLogin();
        Long currentId = current == null ? null : current.getId();
        List<SyncTasks> tasks = new Select().from(SyncTasks.class).execute();
        for (SyncTasks task : tasks) {
            // Tasks without a claim or without an owner are not counted.
            if (task.claim == null || task.claim.getUser() == null) {
                continue;
            }
            // Logged in as user 3, tasks owned by users 3 and 5 return true at the first task of
            // user 5; with nobody logged in, any owned task returns true.
            if (currentId == null || !currentId.equals(task.claim.getUser().getId())) {
                return true;
            }
        }
        return false;
    }
}
