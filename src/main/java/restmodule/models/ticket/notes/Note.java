/*
 * Holds a ticket note with its author and times; Gson fills it from an answer, or code builds one
 * with the no-argument constructor and the setters.
 */
package restmodule.models.ticket.notes;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import restmodule.models.BaseModel;
import restmodule.models.ticket.Author;

/**
 * A note (comment) on a ticket.
 */
public class Note extends BaseModel {

    /**
     * Only id and content have getters; claim id, author and times are written through setters and
     * read outside only by reflection, as Gson does.
     */
    @SerializedName("id")
    private int id;

    /**
     * Ticket id the note belongs to.
     */
    @SerializedName("claim_id")
    private int claimId;

    @SerializedName("content")
    private String content;

    @SerializedName("author")
    private Author author;

    @SerializedName("created_at")
    private Date createdAt;

    @SerializedName("updated_at")
    private Date updatedAt;

    public Note() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setClaimId(int claimId) {
        this.claimId = claimId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    /**
     * Dates set here are written back in the shared date pattern when the note is serialized with
     * getGson.
     */
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
