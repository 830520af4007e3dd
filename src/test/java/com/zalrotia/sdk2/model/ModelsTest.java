/*
 * Checks two model helpers that work on objects parsed from server JSON: CustomFields reads and
 * writes a ticket's custom fields, and VideoDemonstration sorts demonstrations by date. The input
 * and demo helpers build an EditText holding a text, and a demonstration wrapping one Video parsed
 * from JSON.
 */
package com.zalrotia.sdk2.model;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import restmodule.models.BaseModel;
import restmodule.models.ticket.Ticket;
import restmodule.models.ticket.video.Video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The SDK models that work on server data: a ticket's custom fields and the video
 * demonstrations' order.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @Test
    public void customFieldsAreParsedAndUpdatedFromTheInputs() {
        Ticket ticket = BaseModel.getGson().fromJson(
                "{\"id\":3,\"custom_fields\":{\"make\":\"Ford\",\"year\":\"2001\"}}", Ticket.class);
        HashMap<String, EditText> inputs = new HashMap<>();
        inputs.put("make", input("Volvo"));
        inputs.put("model", input("V70"));

        // Existing keys take the input's text, new keys are added, and keys with no input keep
        // their old value.
        CustomFields.updateCustomFields(ticket, inputs);

        HashMap<String, String> fields = CustomFields.parseCustomFields(ticket);
        assertEquals("Volvo", fields.get("make"));
        assertEquals("V70", fields.get("model"));
        assertEquals("2001", fields.get("year"));
        // A ticket with no custom fields parses to an empty map.
        assertTrue(CustomFields.parseCustomFields(new Ticket()).isEmpty());
    }

    @Test
    public void demonstrationsSortByContentDateFallingBackToCreationDate() {
        // Demonstration 1 has both dates and must sort by its content date, not by its earlier
        // creation date.
        VideoDemonstration march = demo(1, "\"content_created_at\":\"2020-03-01T10:00:00.000+0000\","
                + "\"created_at\":\"2019-01-01T10:00:00.000+0000\"");
        // Demonstration 2 has only a creation date, which is used in place of the content date.
        VideoDemonstration january = demo(2, "\"created_at\":\"2020-01-01T10:00:00.000+0000\"");
        VideoDemonstration february = demo(3, "\"content_created_at\":\"2020-02-01T10:00:00.000+0000\"");

        List<VideoDemonstration> sorted = VideoDemonstration.sortByContentCreatedAt(
                Arrays.asList(march, january, february));

        // The expected order is 2, 3, 1: the earliest effective date comes first.
        assertEquals(2, sorted.get(0).getDemonstrationId());
        assertEquals(3, sorted.get(1).getDemonstrationId());
        assertEquals(1, sorted.get(2).getDemonstrationId());
    }

    private static EditText input(String text) {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.setText(text);
        return editText;
    }

    private static VideoDemonstration demo(int id, String dates) {
        // The id and the date fields are spliced into one JSON object for the Video.
        Video video = BaseModel.getGson().fromJson("{\"id\":" + id + "," + dates + "}", Video.class);
        return new VideoDemonstration(id, Arrays.asList(video));
    }
}
