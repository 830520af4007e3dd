/*
 * Declares two asynchronous lookups whose results arrive in the callback as a raw JsonObject; the
 * query value, a domain or a company, selects the end point.
 */
package restmodule.net.rest;

import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Looks up the login end point of an enterprise or a customer.
 */
public interface RestAuth {

    @GET("/endpoints/enterprise")
    void getEnterpriseEndPoint(@Query("domain") String domain, Callback<JsonObject> callback);

    @GET("/endpoints/customer")
    void getCustomerEndPoint(@Query("company") String company, Callback<JsonObject> callback);
}
