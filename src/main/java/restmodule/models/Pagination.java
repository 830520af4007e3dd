/*
 * Gson reads a page into data and end; end stays false when the answer omits is_end, so a missing
 * flag reads as more pages to come.
 */
package restmodule.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of a list from the server.
 *
 * @param <T> item type
 */
public class Pagination<T> extends BaseModel {

    @SerializedName("data")
    private List<T> data;

    /**
     * True when this is the last page.
     */
    @SerializedName("is_end")
    private boolean end;

    public boolean isEnd() {
        return end;
    }

    public List<T> getData() {
        return data;
    }
}
