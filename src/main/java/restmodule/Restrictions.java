/*
 * Holds three server-sent switches as primitive booleans, so Gson leaves any absent key at false;
 * each getter returns its flag exactly as parsed.
 */
package restmodule;

import com.google.gson.annotations.SerializedName;

import restmodule.models.BaseModel;

/**
 * Per-claim restrictions sent with the ticket details. A missing flag means the action is allowed.
 */
public class Restrictions extends BaseModel {

    @SerializedName("update_disabled")
    private boolean updateDisabled;

    @SerializedName("claims_sharing_disabled")
    private boolean claimsSharingDisabled;

    @SerializedName("pdf_reports_disabled")
    private boolean pdfReportsDisabled;

    public boolean isUpdateDisabled() {
        return updateDisabled;
    }

    public boolean isClaimsSharingDisabled() {
        return claimsSharingDisabled;
    }

    public boolean isPdfReportsDisabled() {
        return pdfReportsDisabled;
    }
}
