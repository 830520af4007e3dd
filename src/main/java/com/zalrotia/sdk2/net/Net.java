/*
 * Declares every request the SDK screens can make, each as a void method, so results reach the
 * caller only asynchronously and never as a return value. Most methods take a NetMetaData first so
 * an answer can be matched to its caller; one postReport overload takes a retrofit Callback there
 * instead. Ticket, note and share ids are plain ints, while userId and priority are boxed Integers
 * that may be null.
 */
package com.zalrotia.sdk2.net;

import android.content.Context;
import android.location.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import restmodule.models.NetMetaData;
import restmodule.models.Session;
import restmodule.models.ticket.SourceTag;
import restmodule.models.ticket.Ticket;
import restmodule.net.rest.RestTicket;
import restmodule.net.wrappers.ReportWrapper;
import retrofit.Callback;

/**
 * The SDK's network calls. Each answer is posted as a sticky {@link NetEvent} carrying the call's
 * {@link NetMetaData}; a failure goes through Rest.processUIError.
 */
public interface Net {

    void getUserProfile(Context context, NetMetaData metaData, Session session);



    void getApiVersions(NetMetaData netMetaData);

    void login(NetMetaData netMetaData, String username, String password);

    /**
     * tableName and userId mirror the two arguments RxCallable.GetSettings gives the blocking
     * settings request: "user" with the user's id, or null for both.
     */
    void getSettings(NetMetaData metaData, String tableName, Integer userId);

    /**
     * Two overloads: this one has no ticket id, the next one asks for a single ticket's report
     * settings.
     */
    void getReportSettings(NetMetaData metaData);

    void getReportSettings(NetMetaData metaData, int ticketId);

    void getReport(NetMetaData metaData, int ticketId);

    /**
     * Photos and answers travel as two separate lists of ReportWrapper entries.
     */
    void postReport(NetMetaData metaData, Integer userId, int ticketId, ArrayList<ReportWrapper.ReportPhotos> photos,
                    ArrayList<ReportWrapper.ReportAnswers> answers);

    /**
     * Same report upload, but with a retrofit Callback where the overload above takes NetMetaData.
     */
    void postReport(Callback callback, Integer userId, int ticketId, ArrayList<ReportWrapper.ReportPhotos> photos,
                    ArrayList<ReportWrapper.ReportAnswers> answers);

    void getTicketDetails(NetMetaData metaData, int ticketId);

    /**
     * Paged by countPerPage and offset. RxCallable.GetTicketsRx makes the blocking form of this
     * request with CREATED_AT, 100, 0 and a null priority.
     */
    void getTickets(NetMetaData metaData, RestTicket.Sort sort, int countPerPage, int offset, Integer priority, Location currentLocation);

    void getTicket(NetMetaData metaData, int ticketId);

    void getSearchTicket(NetMetaData metaData, String query);

    void getS3UploadAvatarSettings(NetMetaData metaData, Session session, File avatarFile);

    void acceptAssignment(NetMetaData metaData, int ticketId);

    void acceptArrival(NetMetaData metaData, int ticketId);

    void inspectionComplete(NetMetaData metaData, int ticketId);

    void completeJob(NetMetaData metaData, int ticketId);

    void getCapabilityTokenByTicketId(NetMetaData metaData, int ticketId, String scope);

    /**
     * Contact and address details go as separate strings; mergedFields carries any further
     * name-value pairs.
     */
    void createTicket(NetMetaData metaData, String fieldName, Location currentLocation, SourceTag ticketSource, String jobNotes, String contactName,
                      String contactPhone, String contactEmail, String address, String city, String state, String zip, HashMap<String, String> mergedFields);

    void updateTicket(NetMetaData metaData, Ticket ticket);

    void createNote(NetMetaData metaData, int ticketId, String note);

    void createTicketShares(NetMetaData metaData, int id, ArrayList<String> mailsToShare, String ticketMsgToShare);

    void getNotes(NetMetaData metaData, int ticketId, int countPerPage, int offset);

    void sendDeepLink(NetMetaData metaData, String deepLink);

    void getSelfServiceTickets(NetMetaData metaData, Session session);

    void getSelfServiceTicketDetails(NetMetaData metaData, Session session, int ticketId);

    /**
     * Adds authToken to the arguments of the overload above.
     */
    void getSelfServiceTicketDetails(NetMetaData metaData, Session session, int ticketId, String authToken);

    void getEnterpriseEndPoint(NetMetaData metaData, String domainString);

    void getCustomerEndPoint(NetMetaData metaData, String companyString);

    void resetPassword(NetMetaData metaData, String login);

    void getTicketShares(NetMetaData metaData, int ticketId);

    void deleteTicketShare(NetMetaData metaData, int shareId);

    void setInspectorAvailable(NetMetaData metaData, Location currentLocation, int radius);

    void deleteInspectorAvailable(NetMetaData metaData);


}
