/*
 * Robolectric tests of the start screen against an app host and its local server. With the server
 * up, the screen must show the object-of-the-day price and the agent-of-the-day surname that the
 * server's start endpoint returns. With the server down, the base screen stays visible, both day
 * blocks stay hidden, and search still opens. Each test starts its own host, and stop() shuts it
 * down after every test.
 */
package com.welrovex.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.welrovex.terminal.activity.MainActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h780dp")
public class StartJobTest {
    /**
     * Assigned at the start of each test, because the two tests start the host in different ways;
     * stop() uses it after every test.
     */
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void startShowsTheServersAgentAndObjectOfTheDay() throws Exception {
        host = AppHost.start();
        MainActivity main = host.startApp();

        // Calls the same start endpoint the app reads, directly on the host's server, so the
        // expected values come from the server's reply instead of literals copied into the test.
        HttpURLConnection connection = (HttpURLConnection) new URL(host.server.url() + "v1.1/base/start/").openConnection();
        JSONObject news;
        try (InputStream in = connection.getInputStream()) {
            news = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        TextView price = (TextView) main.findViewById(R.id.tv_start_object_price);
        assertTrue(price.isShown());
        // The shown price must equal the reply's string exactly; the agent check below only needs
        // the surname to appear somewhere in the shown text.
        assertEquals(news.getJSONObject("object_of_day").getString("price"), price.getText().toString());
        TextView agent = (TextView) main.findViewById(R.id.tv_start_agent_name);
        assertTrue(agent.isShown());
        assertTrue(agent.getText().toString().contains(news.getJSONObject("agent_of_day").getString("last_name")));
    }

    @Test
    public void serverDownLeavesTheStartScreenUsableWithoutData() throws Exception {
        // Same host setup as above, but with the server unreachable, so the app gets no start
        // data.
        host = AppHost.startServerDown();
        MainActivity main = host.startApp();

        assertTrue(main.findViewById(R.id.rl_start_base).isShown());
        // Without data, both day blocks stay hidden while the base layout above is shown.
        assertFalse(main.findViewById(R.id.ll_start_object_of_day).isShown());
        assertFalse(main.findViewById(R.id.ll_start_agent_of_day).isShown());
        main.findViewById(R.id.tv_start_search).performClick();
        // Runs the work queued by the click so the screen change happens before the head label is
        // read.
        host.idle();
        assertEquals(main.getString(R.string.search), main.head.getLabel());
    }
}
