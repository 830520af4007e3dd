/*
 * Implements Net by forwarding each request to a RestManager service group and handing results
 * back through the EventBus. Most methods wrap the caller's NetMetaData in MetaCallback, which
 * posts a sticky NetEvent on success and passes errors to Rest.processUIError, so subscribers
 * match responses by that metadata. getUserProfile uses its own callback that stores the profile
 * on the current user and can fall back to the cached profile. The methods that call unsuppoted
 * throw UnsupportedOperationException, and no request is made.
 */
package com.zalrotia.sdk2.net;

import android.content.Context;
import android.location.Location;

import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.log.audit3.AuditUtils;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

import restmodule.models.NetMetaData;
import restmodule.models.Session;
import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.SourceTag;
import restmodule.models.ticket.Ticket;
import restmodule.net.Rest;
import restmodule.net.RestManager;
import restmodule.net.rest.RestTicket;
import restmodule.net.wrappers.ReportWrapper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainNetManager implements Net {

	/**
	 * Message used by every unsupported method.
	 */
	private static final String UNSUPPORTED_OPERATION_MESSAGE = "This method isn't supported in current build type. You have to create method realization or switch up to correct build type.";

	/**
	 * Sends the session id as a string. On success the profile is stored on the current user and
	 * audited before the event is posted, so subscribers that read Users already see it.
	 */
	@Override
	public void getUserProfile(Context context, NetMetaData metaData, Session session) {
		RestManager.getUser().getUserProfile(session.getId().toString(), new Callback<UserProfile>() {
			@Override
			public void success(UserProfile userProfile, Response response) {
				Users.getCurrentUserLogin().setUserProfile(userProfile);
				AuditUtils.makeEulaAudit(userProfile);

				// A sticky post is kept by the EventBus, so a subscriber that registers later
				// still receives the latest profile.
				EventBus.getDefault().postSticky(new NetEvent(metaData, userProfile));
			}

			@Override
			public void failure(final RetrofitError error) {
				// Only network-kind failures try the cached profile; every other kind goes
				// straight to UI error handling.
				if (error.getKind() != RetrofitError.Kind.NETWORK) {
					Rest.processUIError(error, metaData);
				} else {
					// Any exception while reading the cached profile falls back to reporting the
					// original Retrofit error, as a missing profile does.
					try {
						UserProfile userProfile = Users.getCurrentUserLogin().getUserProfile();
						if (userProfile != null){
							EventBus.getDefault().postSticky(new NetEvent(metaData, userProfile));
						} else {
							Rest.processUIError(error, metaData);
						}
					} catch (Exception e) {
						Rest.processUIError(error, metaData);
					}
				}
			}
		});
	}

	@Override
	public void getApiVersions(NetMetaData netMetaData) {
		RestManager.getPublic().getApiVersions(new MetaCallback<>(netMetaData));
	}

	@Override
	public void login(NetMetaData netMetaData, String username, String password) {
		RestManager.getPublic().login(username, password, new MetaCallback<>(netMetaData));
	}

	@Override
	public void getSettings(NetMetaData metaData, String tableName, Integer userId) {
		// The raw MetaCallback skips generic checking, so the event payload is whatever type the
		// service delivers.
		RestManager.getPublic().getSettings(tableName, userId, new MetaCallback(metaData));
	}

	@Override
	public void getReportSettings(NetMetaData metaData) {
		RestManager.getTicket().getReportSettings(new MetaCallback<>(metaData));
	}

	@Override
	public void getReportSettings(NetMetaData metaData, int ticketId) {
		RestManager.getTicket().getReportSettingsByTicketId(new MetaCallback<>(metaData), ticketId);
	}

	@Override
	public void getReport(NetMetaData metaData, int ticketId) {
		RestManager.getTicket().getReport(ticketId, new MetaCallback<>(metaData));
	}

	@Override
	public void postReport(NetMetaData metaData, Integer userId, int ticketId, ArrayList<ReportWrapper.ReportPhotos> photos, ArrayList<ReportWrapper.ReportAnswers> answers) {
		RestManager.getTicket().postReport(new MetaCallback(metaData), userId, ticketId, photos, answers);
	}

	/**
	 * The caller's own callback is used here, so no NetEvent is posted and the wrong-app-version
	 * name is not cleared unless that callback does it.
	 */
	@Override
	public void postReport(Callback callback, Integer userId, int ticketId, ArrayList<ReportWrapper.ReportPhotos> photos, ArrayList<ReportWrapper.ReportAnswers> answers) {
		RestManager.getTicket().postReport(callback, userId, ticketId, photos, answers);
	}

	@Override
	public void getTicketDetails(NetMetaData metaData, int ticketId) {
		RestManager.getTicket().getTicketDetailed(ticketId, new MetaCallback(metaData));
	}

	@Override
	public void getTickets(NetMetaData metaData, RestTicket.Sort sort, int countPerPage, int offset, Integer priority, Location currentLocation) {
		RestManager.getTicket().getTickets(sort, countPerPage, offset, priority, currentLocation, new MetaCallback<>(metaData));
	}

	@Override
	public void getTicket(NetMetaData metaData, int ticketId) {
		RestManager.getTicket().getTicketById(ticketId, new MetaCallback(metaData));
	}

	@Override
	public void getSearchTicket(NetMetaData metaData, String query) {
		RestManager.getTicket().getSearchTicket(query, new MetaCallback(metaData));
	}

	@Override
	public void getS3UploadAvatarSettings(NetMetaData metaData, Session session, File avatarFile) {
		// FileUtils.getMD5Hash receives the file's path string. The name and length come from
		// java.io.File, where length is 0 for a missing file.
		String avatarHash = FileUtils.getMD5Hash(avatarFile.toString());
		RestManager.getUser().getS3UploadAvatarSettings(session.getId().toString(), session.getFirstName(), avatarFile.getName(),
				avatarFile.length(), avatarHash, new MetaCallback<>(metaData));
	}

	@Override
	public void acceptAssignment(NetMetaData metaData, int ticketId) {
		RestManager.getTicket().acceptAssignment(ticketId, new MetaCallback<>(metaData));
	}

	@Override
	public void acceptArrival(NetMetaData metaData, int ticketId) {
		RestManager.getTicket().acceptArrival(null, ticketId, new MetaCallback<>(metaData));
	}

	@Override
	public void inspectionComplete(NetMetaData metaData, int ticketId) {
		RestManager.getTicket().inspectionComplete(ticketId, new MetaCallback<>(metaData));
	}

	@Override
	public void completeJob(NetMetaData metaData, int ticketId) {
		RestManager.getTicket().completeJob(ticketId, new MetaCallback<>(metaData));
	}

	@Override
	public void getCapabilityTokenByTicketId(NetMetaData metaData, int ticketId, String scope) {
		RestManager.getTicket().getCapabilityToken(ticketId, scope, new MetaCallback<>(metaData));
	}

	/**
	 * Every argument is passed through in order. mergedFields goes with the request as given and
	 * may hold form-style custom-field keys.
	 */
	@Override
	@Deprecated
	public void createTicket(NetMetaData metaData, String fieldName, Location currentLocation, SourceTag ticketSource, String jobNotes, String contactName,
	                         String contactPhone, String contactEmail, String address, String city, String state, String zip, HashMap<String, String> mergedFields
	) {
		RestManager.getTicket().createTicket(fieldName, currentLocation, ticketSource, jobNotes, contactName, contactPhone, contactEmail, address, city, state, zip, mergedFields, new MetaCallback<>(metaData));
	}

	@Override
	public void updateTicket(NetMetaData metaData, Ticket ticket) {
		RestManager.getTicket().updateTicket(ticket, new MetaCallback(metaData));
	}

	@Override
	public void createNote(NetMetaData metaData, int ticketId, String note) {
		RestManager.getTicket().createNote(ticketId, note, new MetaCallback(metaData));
	}

	@Override
	public void createTicketShares(NetMetaData metaData, int id, ArrayList<String> mailsToShare, String ticketMsgToShare) {
		RestManager.getTicket().createTicketShares(id, mailsToShare, ticketMsgToShare, new MetaCallback<>(metaData));
	}

	@Override
	public void getNotes(NetMetaData metaData, int ticketId, int countPerPage, int offset) {
		RestManager.getTicket().getNotes(ticketId, countPerPage, offset, new MetaCallback<>(metaData));
	}

	/**
	 * Throws at once, so no event is posted for this metaData and no network call is made.
	 */
	@Override
	public void sendDeepLink(NetMetaData metaData, String deepLink) {
		unsuppoted();
	}

	@Override
	public void getSelfServiceTickets(NetMetaData metaData, Session session) {
		unsuppoted();
	}

	@Override
	public void getSelfServiceTicketDetails(NetMetaData metaData, Session session, int ticketId) {
		unsuppoted();
	}

	@Override
	public void getSelfServiceTicketDetails(NetMetaData metaData, Session session, int ticketId, String authToken) {
		unsuppoted();
	}

	@Override
	public void getEnterpriseEndPoint(NetMetaData metaData, String domainString) {
		RestManager.getRestAuthService().getEnterpriseEndPoint(domainString, new MetaCallback<>(metaData));
	}

	@Override
	public void getCustomerEndPoint(NetMetaData metaData, String companyString) {
		RestManager.getRestAuthService().getCustomerEndPoint(companyString, new MetaCallback<>(metaData));
	}

	@Override
	public void resetPassword(NetMetaData metaData, String login) {
		RestManager.getPublic().resetPassword(login, new MetaCallback<>(metaData));
	}

	@Override
	public void getTicketShares(NetMetaData metaData, int ticketId) {
		RestManager.getTicket().getTicketShares(ticketId, new MetaCallback<>(metaData));
	}

	@Override
	public void deleteTicketShare(NetMetaData metaData, int shareId) {
		RestManager.getTicket().deleteTiketShare(shareId, new MetaCallback<>(metaData));
	}

	@Override
	public void setInspectorAvailable(NetMetaData metaData, Location currentLocation, int radius) {
		RestManager.getUser().setInspectorAvailable(currentLocation, radius, new MetaCallback<>(metaData));
	}

	@Override
	public void deleteInspectorAvailable(NetMetaData metaData) {
		RestManager.getUser().deleteInspectorAvailable(new MetaCallback<>(metaData));
	}

	/**
	 * Always throws; it never returns, so callers need no return value.
	 */
	protected static void unsuppoted() {
		throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
	}

	/**
	 * Connects Retrofit callbacks to the EventBus for one request. The metadata it captures goes
	 * into the success event and the error report, so listeners can match the response to their
	 * request.
	 */
	protected static class MetaCallback<T> implements Callback<T> {

		private final NetMetaData netMetaData;

		MetaCallback(NetMetaData netMetaData) {
			this.netMetaData = netMetaData;
		}

		@Override
		public void success(T o, Response response) {
			// Any successful response clears the stored wrong-app-version name. This runs before
			// the event is posted, so subscribers see the cleared state.
			CommonSingleton.getInstance().setWrongAppVersionName(null);
			// Posted as sticky, so the last event stays available to subscribers that register
			// after the response arrives.
			EventBus.getDefault().postSticky(new NetEvent(netMetaData, o));
		}

		@Override
		public void failure(RetrofitError error) {
			// Every failure kind, network or HTTP, goes to the shared UI error handler with the
			// request's metadata.
			Rest.processUIError(error, netMetaData);
		}
	}
}
