/*
 * Sends a comment from the comment screen to a local backend, once with the server up and once
 * after stopping it. setUp clears stored settings, starts a server that answers an empty JSON
 * object, builds the activity and types the text. tearDown stops the server.
 */
package com.draroza.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.draroza.screenshottouch.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.setting.Setting;
import backend.Backend;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SendCommentActivityTest {
    BackendServer server;
    SendCommentActivity activity;

    @Before
    public void setUp() throws Exception {
        Setting.clearAll();
        server = Backend.start("{}");
        activity = Robolectric.buildActivity(SendCommentActivity.class).setup().get();
        activity.commentInput.setText("Works well");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void commentReachesTheBackendAndTheScreenFinishes() throws Exception {
        // Menu item 1 sends the comment. The screen finishing marks the request as done, after
        // which the server's first recorded comment holds the text.
        shadowOf(activity).clickMenuItem(1);
        Backend.waitFor(() -> activity.isFinishing());
        assertEquals("Works well", server.comments.get(0).get("text"));
        assertEquals(activity.getString(R.string.thank_you), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withTheBackendDownTheTextStays() throws Exception {
        // Stopping the server first makes the send fail. The wait ends on the first toast, which
        // must be the network error, and the text and the screen stay.
        server.stop();
        shadowOf(activity).clickMenuItem(1);
        Backend.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        assertEquals("Works well", activity.commentInput.getText().toString());
        assertFalse(activity.isFinishing());
    }
}
