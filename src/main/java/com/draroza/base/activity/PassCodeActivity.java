/*
 * Collects a four-digit passcode from an on-screen keypad and acts on it according to the mode
 * passed in the intent. Each digit press fills the next of four dot images and stores the digit in
 * enteredDigits, or in confirmDigits while confirming is set. The fourth digit triggers the next
 * step. In Lock mode the first entry posts PassCodeEnableRunnable, and a complete confirming entry
 * is compared with the first one before the code is saved to AppConfig. In the other modes the
 * joined digits go to PasscodeCheckTask, and Confirm mode also adds a fingerprint view on API 23
 * and up.
 */
package com.draroza.base.activity;

import com.draroza.screenshottouch.R;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.BaseActivity;
import app.fingerprint.FingerprintView;
import app.passcode.ExitRunnable;
import app.passcode.PassCodeEnableRunnable;
import app.passcode.PassCodeMode;
import app.passcode.PassCodeResetRunnable;
import app.passcode.PasscodeCheckTask;
import app.setting.AppConfig;
import app.util.TextUtil;

import app.util2.AppUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Passcode screen with the Lock, Unlock and Confirm modes.
 * In Lock mode the new passcode is entered twice.
 */
public class PassCodeActivity extends BaseActivity {

    /**
     * Drawables for a dot before and after its digit has been entered.
     */
    public static final int ICON_DOT_EMPTY = R.drawable.ic_checkbox_blank_circle_outline_grey600_48dp;
    public static final int ICON_DOT_FILLED = R.drawable.ic_check_circle_outline_grey600_48dp;

    /**
     * The mode travels as its enum ordinal under the key mode, and onCreate maps it back by
     * scanning values(). FLAG_ACTIVITY_NEW_TASK lets callers start the screen from a context that
     * is not an activity.
     */
    public static void start(Context context, PassCodeMode mode) {
        Intent i = new Intent(context, PassCodeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("mode", mode.ordinal());
        context.startActivity(i);
    }

    public TextView titleView;
    public TextView subTitleView;
    /**
     * Created while the activity is constructed, so its callbacks run on the thread that built the
     * activity.
     */
    public Handler handler = new Handler();
    public PassCodeMode mode = PassCodeMode.Confirm;
    /**
     * Digits of the first entry; confirmDigits receives the second entry when confirming is set.
     */
    public int[] enteredDigits = new int[4];
    public int[] confirmDigits = new int[4];
    public ImageView[] dotViews = new ImageView[4];
    /**
     * Number of digits in the current entry, from 0 to 4, which is also the index of the next dot
     * to fill.
     */
    public int digitCount = 0;
    /**
     * Chooses confirmDigits over enteredDigits for new digits and, in Lock mode, turns the fourth
     * digit into a comparison of the two entries.
     */
    public boolean confirming = false;
    /**
     * The index in this array is the digit value, so button_05 sits at index 5 and a press on it
     * stores 5.
     */
    public int[] digitButtonIds = {
            R.id.button_00,
            R.id.button_01,
            R.id.button_02,
            R.id.button_03,
            R.id.button_04,
            R.id.button_05,
            R.id.button_06,
            R.id.button_07,
            R.id.button_08,
            R.id.button_09
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.passcode_activity);

        Intent i = getIntent();
        // A missing extra defaults to ordinal 2. An ordinal that matches no value leaves mode at
        // its Confirm default.
        int modeIndex = i.getIntExtra("mode", 2);
        for (PassCodeMode value : PassCodeMode.values()) {
            if (value.ordinal() == modeIndex) {
                mode = value;
                break;
            }
        }
        if ((mode == PassCodeMode.Lock || mode == PassCodeMode.Unlock) && getSupportActionBar() != null) {
            // Back enabled
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        titleView = (TextView) findViewById(R.id.title);
        subTitleView = (TextView) findViewById(R.id.subTitle);

        dotViews[0] = (ImageView) findViewById(R.id.imageView01);
        dotViews[1] = (ImageView) findViewById(R.id.imageView02);
        dotViews[2] = (ImageView) findViewById(R.id.imageView03);
        dotViews[3] = (ImageView) findViewById(R.id.imageView04);

        findViewById(R.id.button_00).setOnClickListener(buttonClickListener);
        findViewById(R.id.button_01).setOnClickListener(buttonClickListener);
        findViewById(R.id.button_02).setOnClickListener(buttonClickListener);
        findViewById(R.id.button_03).setOnClickListener(buttonClickListener);
        findViewById(R.id.button_04).setOnClickListener(buttonClickListener);
        findViewById(R.id.button_05).setOnClickListener(buttonClickListener);
        findViewById(R.id.button_06).setOnClickListener(buttonClickListener);
        findViewById(R.id.button_07).setOnClickListener(buttonClickListener);
        findViewById(R.id.button_08).setOnClickListener(buttonClickListener);
        findViewById(R.id.button_09).setOnClickListener(buttonClickListener);
        findViewById(R.id.buttonCancel).setOnClickListener(buttonClickListener);
        findViewById(R.id.buttonBackspace).setOnClickListener(buttonClickListener);

        if (mode == PassCodeMode.Lock) {
            titleView.setText(R.string.passcode_set_passcode);
            subTitleView.setText(R.string.passcode_enter_a_passcode);
        } else if (mode == PassCodeMode.Confirm) {
            titleView.setText(R.string.passcode_confirm_passcode);
            subTitleView.setText(R.string.passcode_enter_your_passcode);
        } else if (mode == PassCodeMode.Unlock) {
            titleView.setText(R.string.passcode_unlock_passcode);
            subTitleView.setText(R.string.passcode_enter_your_passcode);
        }
        // Fingerprint unlock is offered only in Confirm mode and only on Android 6.0 (API 23) or
        // later; a successful match simply finishes the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mode == PassCodeMode.Confirm) {
            LinearLayout linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
            FingerprintView fingerprintView = new FingerprintView(this);
            fingerprintView.setOnAuthenticated(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    finish();
                    return null;
                }
            });
            linearLayout1.addView(fingerprintView);
        }
    }

    @Override
    public void onBackPressed() {
        // Lock and Unlock simply close. Confirm instead sends the whole task to the back and runs
        // ExitRunnable 100 ms later, the same path the Cancel button takes.
        if (mode == PassCodeMode.Lock || mode == PassCodeMode.Unlock) {
            finish();
        } else if (mode == PassCodeMode.Confirm) {
            moveTaskToBack(true);
            handler.postDelayed(new ExitRunnable(this), 100);
        }
    }

    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.buttonCancel) {
                if (mode == PassCodeMode.Lock || mode == PassCodeMode.Unlock) {
                    finish();
                } else if (mode == PassCodeMode.Confirm) {
                    moveTaskToBack(true);
                    handler.postDelayed(new ExitRunnable(PassCodeActivity.this), 100);
                }
            } else if (v.getId() == R.id.buttonBackspace) {
                // Backspace steps back one digit and clears that digit's dot. At a count of zero
                // the count stays 0 and dot 0 is cleared again.
                if (digitCount > 0) {
                    digitCount--;
                }
                if (digitCount >= 0) {
                    dotViews[digitCount].setImageResource(ICON_DOT_EMPTY);
                }
            } else {
                int id = v.getId();
                if (digitCount < 4) {
                    int number;
                    // Finds the index of the pressed button's id, and that index is the digit
                    // value.
                    for (number = 0; number <= digitButtonIds.length; number++) {
                        if (id == digitButtonIds[number]) {
                            break;
                        }
                    }
                    if (confirming) {
                        confirmDigits[digitCount] = number;
                    } else {
                        enteredDigits[digitCount] = number;
                    }

                    dotViews[digitCount].setImageResource(ICON_DOT_FILLED);

                    digitCount++;

                    // A complete second entry in Lock mode is compared digit by digit, and the
                    // code string grows while the digits match, so 1,2,3,4 entered twice gives
                    // 1234. A match stores the code, enables the passcode and closes the screen; a
                    // mismatch posts PassCodeResetRunnable after 200 ms.
                    if (mode == PassCodeMode.Lock && digitCount == 4 && confirming) {
                        String code = "";
                        boolean match = true;
                        for (int l = 0; l < 4; l++) {
                            if (enteredDigits[l] == confirmDigits[l]) {
                                code = TextUtil.newBuilderWith(code).append(String.valueOf(enteredDigits[l])).toString();
                            } else {
                                match = false;
                                break;
                            }
                        }
                        if (match) {
                            AppConfig.enabledPasscode.setValue(AppUtils.isNotEmpty(code));
                            AppConfig.userPasscode.setValue(code);
                            finish();
                        } else {
                            handler.postDelayed(new PassCodeResetRunnable(PassCodeActivity.this), 200);
                        }
                        // Returning here keeps the digitCount == 4 block below from also running
                        // for this press.
                        return;
                    }

                    // A first Lock entry resets the count and posts PassCodeEnableRunnable after
                    // 200 ms. Confirm and Unlock join the four digits, so 0,7,0,7 becomes 0707,
                    // and pass that string to PasscodeCheckTask after the same delay.
                    if (digitCount == 4) {
                        if (mode == PassCodeMode.Lock) {
                            subTitleView.setText(R.string.passcode_enter_your_passcode);
                            digitCount = 0;
                            handler.postDelayed(new PassCodeEnableRunnable(PassCodeActivity.this), 200);
                        } else {
                            String pass = "";
                            for (int i = 0; i < 4; i++) {
                                pass = TextUtil.newBuilderWith(pass).append(String.valueOf(enteredDigits[i])).toString();
                            }
                            handler.postDelayed(new PasscodeCheckTask(PassCodeActivity.this, pass), 200);
                        }
                    }
                }
            }
        }
    };
}
