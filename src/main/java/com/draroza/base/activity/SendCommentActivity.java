/*
 * Lets the user write a comment and posts it as a form to the backend's /board endpoint. The text
 * box starts with the draft kept in the LAST_COMMENT setting, and onDestroy writes the box's
 * contents back to it. Sending shows a progress dialog, then queues the request on the LogService
 * singleton with a StringForwardCallback. That callback wraps a SendCommentCallback holding this
 * activity and the dialog.
 */
package com.draroza.base.activity;

import com.draroza.screenshottouch.R;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.base.BaseActivity;
import app.ui.dialog.Dialogs;
import app.passcode.SendCommentCallback;
import app.debug.LogService;
import app.debug.StringForwardCallback;
import app.setting.AppConfig;
import app.setting.StringSetting;
import app.theme.apply.ThemeUtils;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import app.util2.AppUtils;

public class SendCommentActivity extends BaseActivity {

    /**
     * Draft text kept across visits under last_user_entered_comment, empty by default.
     */
    public static final StringSetting LAST_COMMENT = new StringSetting("last_user_entered_comment", "");

    public EditText commentInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.send_comment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        commentInput = (EditText) findViewById(R.id.editText);
        commentInput.setText(LAST_COMMENT.getValue());

        ThemeUtils.applyThemeToActivity(this, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the send action that onOptionsItemSelected matches.
        menu.add(0, 1, 0, R.string.send).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            String comment = commentInput.getText().toString();
            // Empty input only shows a toast, and nothing is sent.
            if (AppUtils.isEmpty(comment)) {
                AppUtils.showToastResource(R.string.input_value_empty);
            } else {
                AlertDialog progressDialog = Dialogs.showProgress(context, null, null, 30);
                LogService service = LogService.getInstance();
                SendCommentCallback callback = new SendCommentCallback(this, progressDialog);
                String packageName = AppUtils.getApplication().getPackageName();
                String appVersion = String.valueOf(AppUtils.getVersionCode());
                String osVersion = String.valueOf(Build.VERSION.SDK_INT);
                // A fresh request id is passed to createSecurityKey together with the package
                // name, version code and SDK level. The form then carries the id, the resulting
                // key and those same three values.
                long requestId = service.newRequestId();
                String securityKey = LogService.createSecurityKey(String.valueOf(requestId),
                        new String[]{packageName, appVersion, osVersion});
                FormBody.Builder form = new FormBody.Builder();
                form.add("appId", packageName);
                form.add("appVersion", appVersion);
                form.add("osVersion", osVersion);
                form.add("tag", "COMMENT");
                // tag and message are both the fixed value COMMENT, and the user's text travels in
                // the text field.
                form.add("message", "COMMENT");
                form.add("text", comment);
                form.add("environment", "appVersion:" + appVersion + " osVersion:" + osVersion);
                form.add("requestId", String.valueOf(requestId));
                form.add("securityKey", securityKey);
                RequestBody body = form.build();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(AppConfig.backendUrl.getValue() + "/board");
                requestBuilder.method("POST", body);
                service.enqueue(requestBuilder.build(), new StringForwardCallback(service, callback));
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        // The draft is saved whenever the activity is destroyed, whatever happened to the send.
        LAST_COMMENT.setValue(commentInput.getText().toString());
        super.onDestroy();
    }
}
