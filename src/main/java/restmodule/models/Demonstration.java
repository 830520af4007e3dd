/*
 * Models a demonstration and keeps a process-wide registry of weak references to every instance.
 * The private constructor, which both getEmptyDemo and Gson go through, prunes cleared references
 * and appends the new one; findByDemoId walks that list from newest to oldest under the same lock.
 * The registry never keeps a demonstration alive, so a lookup only finds instances the app still
 * references.
 */
package restmodule.models;

import com.google.gson.annotations.SerializedName;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A live demonstration (stream session) on the server. Every instance made in this process, by
 * {@link #getEmptyDemo(int)} or by Gson from a server answer, is remembered weakly so that
 * {@link #findByDemoId(int)} can find a demonstration the app still holds by its server id.
 */
public class Demonstration extends BaseModel {

    /**
     * Instances made in this process, oldest first. Weak, so a demonstration nobody holds any more
     * drops out.
     */
    private static final List<WeakReference<Demonstration>> KNOWN = new ArrayList<>();

    @SerializedName("id")
    private int id;

    @SerializedName("demonstration_uuid")
    private String demonstrationUUID;

    /**
     * Short code shown to the viewer during the stream.
     */
    @SerializedName("code")
    private String code;

    @SerializedName("ticket_id")
    private int ticketId;

    @SerializedName("tenant_id")
    private int tenantId;

    /**
     * Also used by Gson, so answers from the server are remembered too.
     */
    private Demonstration() {
        // Cleared entries are removed only here, so between constructions the list may still hold
        // references whose demonstration is gone; findByDemoId skips those.
        synchronized (KNOWN) {
            Iterator<WeakReference<Demonstration>> it = KNOWN.iterator();
            while (it.hasNext()) {
                if (it.next().get() == null) {
                    it.remove();
                }
            }
            // Added last, so list order is creation order and the newest instance sits at the end.
            KNOWN.add(new WeakReference<>(this));
        }
    }

    /**
     * A demonstration not yet known to the server (id 0, no uuid or code) for the given ticket,
     * as sent when a new stream session is requested.
     */
    public static Demonstration getEmptyDemo(int ticketId) {
        Demonstration demonstration = new Demonstration();
        demonstration.ticketId = ticketId;
        return demonstration;
    }

    /**
     * The most recent demonstration still held in memory with this server id, or null. Empty
     * demonstrations (id 0) are never returned.
     */
    public static Demonstration findByDemoId(int demoId) {
        // Every empty demonstration has id 0, so without this check a lookup for 0 would return
        // the newest unsent one.
        if (demoId == 0) {
            return null;
        }
        synchronized (KNOWN) {
            // Walks backwards so the newest match wins: if two parsed answers both carry id 42,
            // the one parsed second is returned.
            for (int i = KNOWN.size() - 1; i >= 0; i--) {
                Demonstration demonstration = KNOWN.get(i).get();
                if (demonstration != null && demonstration.id == demoId) {
                    return demonstration;
                }
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public String getDemonstrationUUID() {
        return demonstrationUUID;
    }

    public String getCode() {
        return code;
    }

    /**
     * 0 when the demonstration has no ticket.
     */
    public int getTicketId() {
        return ticketId;
    }

    /**
     * 0 when the demonstration has no tenant.
     */
    public int getTenantId() {
        return tenantId;
    }
}
