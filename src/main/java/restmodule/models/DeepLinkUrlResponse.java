/*
 * Carries one url read by Gson from a server answer; getUrl returns it unchanged, or null when the
 * answer has no url.
 */
package restmodule.models;

import com.google.gson.annotations.SerializedName;

/**
 * A URL from the server, such as the customer portal link of a ticket.
 */
public class DeepLinkUrlResponse extends BaseModel {

    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
