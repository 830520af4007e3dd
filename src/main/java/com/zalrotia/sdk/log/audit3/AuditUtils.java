/*
 * Static helpers that supply values JSONAudit.create fills in: carrier name, IPv4 address, session
 * user id, local and GMT timestamps, and network type. Two methods record specific events through
 * Audit.add: EULA acceptance, once per user id, and deep-link use tied to a ticket. The two
 * getNetworkType overloads read different sources. The Context overload returns the text from
 * CommonUtils connection info. The no-argument overload maps the connectivity type to WIFI,
 * CELLULAR or NONE.
 */
package com.zalrotia.sdk.log.audit3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

import restmodule.deeplink.AssignmentAcceptObject;
import restmodule.deeplink.AutoCheckInObject;
import restmodule.deeplink.BaseDeepLink;
import restmodule.deeplink.NoteViewObject;
import restmodule.deeplink.SelfServiceObject;
import restmodule.models.Session;
import restmodule.models.profile.UserProfile;

public class AuditUtils {
  private static final String TAG = "AUDIT! Utils!";

  /**
   * Ignores ctx and returns the network type text held in CommonUtils connection info;
   * JSONAudit.create uses this overload.
   */
  public static String getNetworkType(Context ctx) {
    return CommonUtils.getConnectionInfo().getmTypeNetwork();
  }

  /**
   * Returns null when the telephony service is not available, otherwise the operator name the
   * TelephonyManager reports.
   */
  public static String getCarrierName(Context ctx) {
    TelephonyManager manager = (TelephonyManager) ctx
        .getSystemService(Context.TELEPHONY_SERVICE);
    String carrierName = null;
    if (manager != null) {
      carrierName = manager.getNetworkOperatorName();
    }
    return carrierName;
  }

  /**
   * Walks every interface and address in enumeration order and returns the first IPv4 address that
   * is not loopback; IPv6 addresses are skipped, and null comes back when none is found or the
   * lookup throws SocketException.
   */
  public static String getIpAddress() {
    try {
      Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
      while (en.hasMoreElements()) {
        NetworkInterface netInterface = en.nextElement();
        Enumeration<InetAddress> inetAddresses = netInterface.getInetAddresses();
        while (inetAddresses.hasMoreElements()) {
          InetAddress inetAddress = inetAddresses.nextElement();
          if (!inetAddress.isLoopbackAddress()
              && inetAddress instanceof Inet4Address) {
            return inetAddress.getHostAddress();
          }
        }
      }
    } catch (SocketException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Null when no session is stored, so callers must treat a missing user as null.
   */
  public static Integer getUserId() {
    Integer userId;
    Session session = SessionPrefs.getSession();
    if (session != null) {
      userId = session.getId();
    } else {
      userId = null;
    }
    return userId;
  }

  /**
   * Device local time in year-month-day 'T' hour:minute:second form, without milliseconds or zone.
   */
  public static String getCreatedAtLocal() {
    Calendar c = Calendar.getInstance();
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
        Locale.US);
    return df.format(c.getTime());
  }

  /**
   * Same pattern as getCreatedAtLocal but rendered in GMT; a device at UTC+2 showing 14:05:09
   * local gives 12:05:09 here.
   */
  public static String getCreatedAt() {
    Calendar c = Calendar.getInstance();
    DateFormat gmtFormat = new SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    gmtFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
    return gmtFormat.format(c.getTime());
  }

  /**
   * Any connectivity type other than Wi-Fi or mobile, for example ethernet, yields "NONE".
   */
  public static String getNetworkType() {
    return CommonSingleton.getNetworkInfo().getNetworkType() == ConnectivityManager.TYPE_WIFI
        ? "WIFI" :
        CommonSingleton.getNetworkInfo().getNetworkType() == ConnectivityManager
            .TYPE_MOBILE ?
            "CELLULAR" : "NONE";
  }

  /**
   * Anything other than MD or HD, null included, maps to "LD".
   */
  public static String getType(StreamQualityMode mode) {
    return (mode == StreamQualityMode.MD_MODE ? "MD"
        : (mode == StreamQualityMode.HD_MODE ? "HD" : "LD"));
  }

  public static String getStatus(boolean isSuccess) {
    return isSuccess ? "success" : "error";
  }

  /**
   * The profile id wins over the session id; when neither exists the id stays 0 and nothing is
   * recorded.
   */
  public static void makeEulaAudit(UserProfile profile) {
    int tmpUserId = 0;
    if (profile != null && profile.getId() != null) { // if we are login with EULA
      tmpUserId = profile.getId();
    } else if (getUserId() != null) { // if we are already logged
      tmpUserId = getUserId();
    }

    if (tmpUserId == 0) {
      return;
    }
    // Skips users already marked as accepted, so each user id produces at most one eula_accepted
    // record until that mark is cleared.
    if (TermsHelper.isUserAcceptedZalrotiaTerms(tmpUserId)) {
      return;
    }

    Audit.add(JSONAudit.create().eventStatus(AuditUtils.getStatus(true)).eventType
        ("eula_accepted").level("tenant")
        .objectType
            ("user").objectId
            (String.valueOf(tmpUserId)));
    // Marks the user after queueing the record, so a later call for the same id returns early.
    TermsHelper.setUserAsAcceptedZalrotiaTerms(tmpUserId);
  }

  /**
   * Extracts a ticket id from the deep link for its action and records deeplink_use only for a
   * positive id; unknown actions leave the id at 0, and a null action makes the String switch
   * throw, which the catch logs.
   */
  public static void makeDeeplinkAuditEvent(BaseDeepLink baseDeeplink) {
    if (baseDeeplink == null) {
      return;
    }
    try {
      int ticketId = 0;
      switch (baseDeeplink.action) {
        case "ticket_view":
        // Both actions carry the same payload and are parsed with AssignmentAcceptObject.fromJson
        // on the raw json.
        case "assignment_accept": {
          AssignmentAcceptObject assignmentAcceptObject = AssignmentAcceptObject
              .fromJson(baseDeeplink.json);
          ticketId = assignmentAcceptObject.id;
          break;
        }
        case "note_view": {
          NoteViewObject noteViewObject = baseDeeplink.createObject(NoteViewObject.class);
          ticketId = noteViewObject.getTicketID();
          break;
        }
        case "self_service": {
          SelfServiceObject selfServiceObject = baseDeeplink.createObject(SelfServiceObject.class);
          // Records a ticket only when exactly one ticket is listed; zero or several leave the id
          // at 0.
          if (selfServiceObject.getTickets() != null && selfServiceObject.getTickets().size() == 1) {
            ticketId = selfServiceObject.getTickets().get(0).getId();
          }
          break;
        }
        case "checkin": {
          AutoCheckInObject autoCheckInObject = baseDeeplink.createObject(AutoCheckInObject.class);
          ticketId = autoCheckInObject.getTicketId();
          break;
        }
      }
      if (ticketId > 0) {
        Audit.add(JSONAudit.create().eventStatus(AuditUtils.getStatus(true)).eventType
            ("deeplink_use").level("tenant")
            .objectType
                ("ticket").objectId
                (String.valueOf(ticketId)));
      }
    } catch (Exception e) {
      Log.e(TAG + " error new record: " + e.getMessage());
      e.printStackTrace();
    }
  }

}
