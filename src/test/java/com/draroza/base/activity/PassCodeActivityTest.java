/*
 * Drives the passcode screen by pressing its digit buttons. One test opens a guarded activity on a
 * locked app and follows it to the passcode screen in confirm mode. There a wrong code is refused
 * and the right one finishes the screen. The other test sets a code in lock mode by typing it
 * twice, then confirms it on a new screen. Both rely on type, which advances the main looper's
 * clock past the delay before an entry is checked.
 */
package com.draroza.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.draroza.screenshottouch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.base.BaseActivity;
import app.passcode.PassCodeManager;
import app.passcode.PassCodeMode;
import app.setting.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class PassCodeActivityTest {

    @Test
    public void lockedAppAsksForThePasscodeAndOnlyTheRightOneLetsIn() {
        AppConfig.userPasscode.setValue("0407");
        AppConfig.enabledPasscode.setValue(true);
        // As a cold start with the passcode on leaves it.
        PassCodeManager.SingletonHolder.INSTANCE.leaveTime = 0L;
        BaseActivity guarded = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The guarded activity starts the passcode screen, and that intent is used to build the
        // screen under test.
        Intent lock = shadowOf(guarded).getNextStartedActivity();
        assertEquals(PassCodeActivity.class.getName(), lock.getComponent().getClassName());
        PassCodeActivity activity = Robolectric.buildActivity(PassCodeActivity.class, lock).setup().get();
        assertEquals(PassCodeMode.Confirm, activity.mode);

        type(activity, "1234");
        assertEquals(activity.getString(R.string.passcode_invalid_passcode), activity.subTitleView.getText().toString());
        // After a wrong code every dot is back to the empty icon, compared through the resource id
        // the drawable was created from.
        for (ImageView dot : activity.dotViews) {
            assertEquals(PassCodeActivity.ICON_DOT_EMPTY, shadowOf(dot.getDrawable()).getCreatedFromResId());
        }
        assertFalse(activity.isFinishing());

        type(activity, "0407");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lockModeSetsACodeTypedTwiceThatConfirmThenAccepts() {
        // start launches from the application context, so the started intent is read from the
        // application's shadow.
        PassCodeActivity.start(RuntimeEnvironment.getApplication(), PassCodeMode.Lock);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PassCodeActivity lock = Robolectric.buildActivity(PassCodeActivity.class, intent).setup().get();

        // A repeat that differs starts over.
        type(lock, "1234");
        // A second entry of 1235 differs from 1234, so the screen asks for a fresh passcode and
        // stays open.
        type(lock, "1235");
        assertEquals(lock.getString(R.string.passcode_enter_a_passcode), lock.subTitleView.getText().toString());
        assertFalse(lock.isFinishing());

        type(lock, "5678");
        type(lock, "5678");
        assertTrue(lock.isFinishing());
        // Finishing a matching pair also turns the passcode on.
        assertTrue(AppConfig.enabledPasscode.getValue());

        PassCodeActivity.start(RuntimeEnvironment.getApplication(), PassCodeMode.Confirm);
        intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PassCodeActivity confirm = Robolectric.buildActivity(PassCodeActivity.class, intent).setup().get();
        // A new screen in confirm mode accepts the code just set.
        type(confirm, "5678");
        assertTrue(confirm.isFinishing());
    }

    /**
     * Presses the digit buttons, then waits the 200 ms after which the entry is checked.
     */
    public static void type(PassCodeActivity activity, String digits) {
        for (char c : digits.toCharArray()) {
            // c - '0' turns a digit character into an index, so '7' picks digitButtonIds[7]. A
            // non-digit gives an index outside 0 to 9.
            activity.findViewById(activity.digitButtonIds[c - '0']).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
