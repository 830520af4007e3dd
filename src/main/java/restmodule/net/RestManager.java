/*
 * Builds and caches one Retrofit RestAdapter and hands out service interfaces created from it.
 * getServerUrl picks the root URL, and getAdapter appends the API version path, rebuilding the
 * adapter only when that endpoint string changes. Each get method creates its interface on the
 * current adapter. getTicket wraps its service in a JDK dynamic proxy, so the callback-first
 * methods of RestTicket reach their annotated callback-last twins.
 */
package restmodule.net;

import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import restmodule.models.BaseModel;
import restmodule.models.Session;
import restmodule.net.rest.RestAuth;
import restmodule.net.rest.RestPublic;
import restmodule.net.rest.RestTicket;
import restmodule.net.rest.RestUser;
import restmodule.net.rest.RestWebRTC;
import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * The REST services, on one Retrofit adapter built for the configured server. Every request
 * carries the API key and, once logged in, the session token.
 */
public class RestManager {

    /**
     * System property with another server's URL, e.g. the replacement server on 127.0.0.1; without
     * it the server configuration of LvgConf stays.
     */
    public static final String SERVER_URL_SETTING = "lvg.api.url";

    private static RestAdapter restAdapter;

    private static String restEndpoint;

    /**
     * The server's root URL: the setting when given, else the configured base URL.
     */
    public static String getServerUrl() {
        // The property is read on every call, so setting it at runtime redirects every adapter
        // built afterwards.
        String url = System.getProperty(SERVER_URL_SETTING);
        return url != null ? url : CommonSingleton.getInstance().getLvgConf().getServerConf().getBaseUrl();
    }

    /**
     * Rebuilt when the server URL changes.
     */
    private static synchronized RestAdapter getAdapter() {
        // synchronized keeps restAdapter and restEndpoint changing together when several threads
        // ask at once.
        LvgConf conf = CommonSingleton.getInstance().getLvgConf();
        // Trailing slashes are stripped before the version path is added, so a base URL ending in
        // "//" gets "/api/v2" directly after its last non-slash character. Any version other than
        // API_V1 maps to /api/v2.
        String endpoint = getServerUrl().replaceAll("/+$", "")
                + (conf.getServerConf().getApiVersion() == LvgConf.APIVersion.API_V1 ? "/api/v1" : "/api/v2");
        // Comparing the full endpoint means a change of URL or of API version triggers a rebuild;
        // otherwise the cached adapter is reused.
        if (restAdapter == null || !endpoint.equals(restEndpoint)) {
            restEndpoint = endpoint;
            restAdapter = new RestAdapter.Builder()
                    .setEndpoint(endpoint)
                    .setConverter(new GsonConverter(BaseModel.getGson()))
                    .setRequestInterceptor(request -> {
                        // The interceptor runs for each request, so the key and session are read
                        // fresh. A login after the adapter was built still adds the token, and a
                        // cleared session drops it.
                        request.addHeader("X-Api-Key", CommonSingleton.getInstance().getLvgConf().getApiKey());
                        Session session = SessionPrefs.getSession();
                        if (session != null && session.getToken() != null) {
                            request.addHeader("Authorization", "Token " + session.getToken());
                        }
                    })
                    .build();
        }
        return restAdapter;
    }

    public static RestPublic getPublic() {
        // A new service is created per call; it stays bound to the adapter that was current when
        // it was created.
        return getAdapter().create(RestPublic.class);
    }

    public static RestUser getUser() {
        return getAdapter().create(RestUser.class);
    }

    public static RestAuth getRestAuthService() {
        return getAdapter().create(RestAuth.class);
    }

    public static RestWebRTC getRestWebRTC() {
        return getAdapter().create(RestWebRTC.class);
    }

    /**
     * A call of a callback-first method goes to its twin with the callback moved last. Errors of
     * synchronous calls reach the caller as they are (RetrofitError).
     */
    public static RestTicket getTicket() {
        RestTicket service = getAdapter().create(RestTicket.class);
        // getReportSettingsByTicketId(callback, 42) has types [Callback, int]. These become [int,
        // Callback] with args [42, callback], and getMethod finds the annotated twin, which is
        // then invoked on the Retrofit service.
        return (RestTicket) Proxy.newProxyInstance(RestTicket.class.getClassLoader(), new Class[]{RestTicket.class}, (proxy, method, args) -> {
            try {
                // args.length > 1 keeps single-parameter methods such as
                // getReportSettings(callback) on the direct path, since they have nothing to
                // reorder.
                if (args != null && args.length > 1 && method.getParameterTypes()[0] == Callback.class) {
                    Class<?>[] types = method.getParameterTypes();
                    Class<?>[] twinTypes = new Class[types.length];
                    Object[] twinArgs = new Object[args.length];
                    System.arraycopy(types, 1, twinTypes, 0, types.length - 1);
                    System.arraycopy(args, 1, twinArgs, 0, args.length - 1);
                    twinTypes[types.length - 1] = Callback.class;
                    twinArgs[args.length - 1] = args[0];
                    // getMethod matches exact parameter types, so a twin must declare the same
                    // types in the same order, apart from the moved callback.
                    Method twin = RestTicket.class.getMethod(method.getName(), twinTypes);
                    return twin.invoke(service, twinArgs);
                }
                return method.invoke(service, args);
            } catch (InvocationTargetException e) {
                // Unwrapping InvocationTargetException rethrows the call's own exception, such as
                // a RetrofitError from a synchronous method, instead of the reflection wrapper.
                throw e.getCause();
            }
        });
    }
}
