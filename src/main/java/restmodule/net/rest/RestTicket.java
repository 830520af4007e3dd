/*
 * Declares the ticket calls on the adapter from RestManager: listing, searching and detailing
 * tickets; moving a ticket through assignment, arrival, inspection and completion; notes, shares,
 * reports and file uploads. Most calls are asynchronous with the callback last, and a few have
 * synchronous twins that return the body and throw RetrofitError. The callback-first overloads of
 * getReportSettingsByTicketId and postReport work only through the proxy from
 * RestManager.getTicket, which reorders their arguments.
 */
package restmodule.net.rest;

import android.location.Location;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import restmodule.models.DeepLinkUrlResponse;
import restmodule.models.Pagination;
import restmodule.models.ticket.SourceTag;
import restmodule.models.ticket.Ticket;
import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.notes.Note;
import restmodule.net.wrappers.ReportWrapper;
import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Ticket (claim) service. The two methods that take their callback first are not Retrofit
 * methods: RestManager hands them on to their callback-last twins.
 */
public interface RestTicket {

    /**
     * Order of the ticket list.
     */
    enum Sort {
        CREATED_AT,
        PRIORITY
    }

    @GET("/report_settings")
    void getReportSettings(Callback<JsonObject> callback);

    /**
     * Has no Retrofit annotations: RestManager's proxy turns a call (callback, 7) into
     * getReportSettingsByTicketId(7, callback) below.
     */
    void getReportSettingsByTicketId(Callback<JsonObject> callback, int ticketId);

    @GET("/tickets/{id}/report_settings")
    void getReportSettingsByTicketId(@Path("id") int ticketId, Callback<JsonObject> callback);

    /**
     * Routed the same way: (callback, userId, ticketId, photos, answers) becomes (userId,
     * ticketId, photos, answers, callback).
     */
    void postReport(Callback<JsonObject> callback, Integer userId, int ticketId, ArrayList<ReportWrapper.ReportPhotos> photos, ArrayList<ReportWrapper.ReportAnswers> answers);

    /**
     * Each list element becomes its own form field named photos or answers. Its value is the
     * element's toString, which ReportWrapper overrides to emit JSON.
     */
    @FormUrlEncoded
    @POST("/tickets/{id}/reports")
    void postReport(@Field("user_id") Integer userId, @Path("id") int ticketId, @Field("photos") ArrayList<ReportWrapper.ReportPhotos> photos,
                    @Field("answers") ArrayList<ReportWrapper.ReportAnswers> answers, Callback<JsonObject> callback);

    /**
     * Status of a posted report: {"result_id", "status" ("ready" once generated), "url"}.
     */
    @GET("/reports/{id}")
    void getReport(@Path("id") int resultId, Callback<JsonObject> callback);

    /**
     * The generated report's PDF bytes.
     */
    @GET("/reports/{id}/pdf")
    void getReportPdf(@Path("id") int resultId, Callback<Response> callback);

    @GET("/tickets/{id}")
    void getTicketDetailed(@Path("id") int ticketId, Callback<TicketDetailed> callback);

    /**
     * Sort is sent by its enum name, e.g. CREATED_AT; per_page and offset page the list, and a
     * null priority or location is left out of the query.
     */
    @GET("/tickets")
    void getTickets(@Query("sort") Sort sort, @Query("per_page") int perPage, @Query("offset") int offset, @Query("priority") Integer priority,
                    @Query("location") Location location, Callback<List<Ticket>> callback);

    /**
     * Synchronous twin of the call above; failures arrive as RetrofitError, also through
     * RestManager's proxy.
     */
    @GET("/tickets")
    List<Ticket> getTickets(@Query("sort") Sort sort, @Query("per_page") int perPage, @Query("offset") int offset, @Query("priority") Integer priority,
                            @Query("location") Location location);

    /**
     * Uses the same path as getTicketDetailed; only the model Gson fills from the answer differs.
     */
    @GET("/tickets/{id}")
    void getTicketById(@Path("id") int ticketId, Callback<Ticket> callback);

    @GET("/tickets/search")
    void getSearchTicket(@Query("query") String query, Callback<List<Ticket>> callback);

    /**
     * The state-changing calls here POST with no body and answer with the updated TicketDetailed.
     */
    @POST("/tickets/{id}/accept_assignment")
    void acceptAssignment(@Path("id") int ticketId, Callback<TicketDetailed> callback);

    /**
     * The location goes as one form field holding its string form.
     */
    @FormUrlEncoded
    @POST("/tickets/{id}/arrival")
    void acceptArrival(@Field("location") Location location, @Path("id") int ticketId, Callback<TicketDetailed> callback);

    @POST("/tickets/{id}/inspection_complete")
    void inspectionComplete(@Path("id") int ticketId, Callback<TicketDetailed> callback);

    @POST("/tickets/{id}/complete_job")
    void completeJob(@Path("id") int ticketId, Callback<TicketDetailed> callback);

    @GET("/tickets/{id}/capability_token")
    void getCapabilityToken(@Path("id") int ticketId, @Query("scope") String scope, Callback<JsonObject> callback);

    @FormUrlEncoded
    @POST("/tickets")
    void createTicket(@Field("field_name") String fieldName, @Field("location") Location location, @Field("source_tag") SourceTag sourceTag,
                      @Field("job_notes") String jobNotes, @Field("contact_name") String contactName, @Field("contact_phone") String contactPhone,
                      @Field("contact_email") String contactEmail, @Field("address") String address, @Field("city") String city,
                      @Field("state") String state, @Field("zip") String zip, @FieldMap HashMap<String, String> customFields,
                      Callback<Ticket> callback);

    /**
     * The whole Ticket goes as a JSON body through the adapter's Gson converter.
     */
    @PUT("/tickets")
    void updateTicket(@Body Ticket ticket, Callback<Ticket> callback);

    @FormUrlEncoded
    @POST("/tickets/{id}/notes")
    void createNote(@Path("id") int ticketId, @Field("content") String content, Callback<Note> callback);

    /**
     * Each email becomes a separate emails form field.
     */
    @FormUrlEncoded
    @POST("/tickets/{id}/shares")
    void createTicketShares(@Path("id") int ticketId, @Field("emails") ArrayList<String> emails, @Field("message") String message,
                            Callback<List<JsonObject>> callback);

    /**
     * Synchronous twin of createNote, returning the created Note.
     */
    @FormUrlEncoded
    @POST("/tickets/{id}/notes")
    Note createNote(@Path("id") int ticketId, @Field("content") String content);

    /**
     * The answer is wrapped in Pagination, unlike the plain lists of getTickets.
     */
    @GET("/tickets/{id}/notes")
    void getNotes(@Path("id") int ticketId, @Query("per_page") int perPage, @Query("offset") int offset, Callback<Pagination<Note>> callback);

    @GET("/tickets/{id}/shares")
    void getTicketShares(@Path("id") int ticketId, Callback<List<JsonObject>> callback);

    /**
     * Takes the share's own id, not a ticket id.
     */
    @DELETE("/shares/{id}")
    void deleteTiketShare(@Path("id") int shareId, Callback<JsonObject> callback);

    @GET("/tickets/{id}/portal_url")
    void getCustomerPortalUrl(@Path("id") int ticketId, Callback<DeepLinkUrlResponse> callback);

    /**
     * Uploads a queued file; kind is "photos", "videos" or "attachments". Returns the created record.
     */
    @Multipart
    @POST("/tickets/{id}/{kind}")
    JsonObject uploadFile(@Path("id") int ticketId, @Path("kind") String kind, @Part("file") TypedFile file, @Part("uuid") String uuid,
                          @Part("tag") String tag, @Part("created_at") long createdAt);
}
