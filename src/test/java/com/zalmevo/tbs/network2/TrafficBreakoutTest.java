/*
 * Checks RemoteRepository.fetchTrafficBreakout against rows put into the Host server's "accidents"
 * data. rows stores the JSON, runs the fetch, and returns each TrafficAccident's toString in
 * order. The success callback adds the list itself to answers and the error callback adds its
 * argument, so checking that the first answer is a List fails the test whenever the error path
 * ran.
 */
package com.zalmevo.tbs.network2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.permission.TrafficAccident;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** RemoteRepository.fetchTrafficBreakout on the open-data AccInfo XML that the stand-in makes from its rows. */
@RunWith(HostRunner.class)
public class TrafficBreakoutTest {

    private static List<String> rows(String accidents) throws Exception {
        Host.server();
        Host.putData("accidents", accidents);
        List<String> texts = new ArrayList<>();
        List<Object> answers = new ArrayList<>();
        // texts is filled before the list is added to answers, so it is complete once answers is
        // non-empty.
        RemoteRepository.fetchTrafficBreakout(RuntimeEnvironment.getApplication(), () -> true, list -> {
            for (TrafficAccident row : list) texts.add(row.toString());
            answers.add(list);
        }, answers::add);
        assertTrue(Host.waitFor(() -> !answers.isEmpty(), 10000));
        assertTrue(answers.get(0) instanceof List);
        return texts;
    }

    @Test
    public void rowsKeepTheirOrderWithOrWithoutAClearingTimeAndRowsMissingAFieldAreLeftOut() throws Exception {
        // With a clearing time a row reads "[date time ~ clear date time] info", and without one
        // "[date time] info". A2 has no acc_info and is dropped, and the '<' and '&' in A1 survive
        // the XML.
        assertEquals(List.of("[20240506 071500 ~ 20240506 093000] Mapo Bridge: 2 lanes <closed> & slow", "[20240506 080000] Gangnam-daero: works"),
                rows("{\"rows\": ["
                        + "{\"acc_id\": \"A1\", \"occr_date\": \"20240506\", \"occr_time\": \"071500\", \"exp_clr_date\": \"20240506\", \"exp_clr_time\": \"093000\","
                        + " \"acc_type\": \"A02\", \"acc_info\": \"Mapo Bridge: 2 lanes <closed> & slow\"},"
                        + "{\"acc_id\": \"A2\", \"occr_date\": \"20240506\", \"occr_time\": \"075000\"},"
                        + "{\"acc_id\": \"A3\", \"occr_date\": \"20240506\", \"occr_time\": \"080000\", \"acc_info\": \"Gangnam-daero: works\"}]}"));
    }

    @Test
    public void noRowsIsAnEmptyList() throws Exception {
        assertEquals(List.of(), rows("{\"rows\": []}"));
    }
}
