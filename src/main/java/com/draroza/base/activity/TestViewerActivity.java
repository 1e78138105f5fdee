/*
 * Read-only viewer that shows a title plus text, the contents of a text file, or an image, all
 * taken from intent extras. The three static factories each put "title" and one content extra
 * under the keys that onCreate reads back. onCreate reveals only the views for which a non-empty
 * extra arrived. A text file that does not exist, or an image path that cannot be decoded,
 * produces a dialog naming the path.
 */
package com.draroza.base.activity;

import com.draroza.screenshottouch.R;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.BaseActivity;
import app.ui.dialog.Dialogs;
import app.ui.FileUtils;

import java.io.File;

public class TestViewerActivity extends BaseActivity {
    /**
     * The extra keys used by these factories must stay equal to the strings read in onCreate, or
     * the viewer shows nothing.
     */
    public static Intent createImageIntent(Context context, String title, String imagePath) {
        Intent intent = new Intent(context, TestViewerActivity.class);
        intent.putExtra("title", title)
                .putExtra("imagePath", imagePath);
        return intent;
    }

    public static Intent createTextIntent(Context context, String title, String text) {
        Intent intent = new Intent(context, TestViewerActivity.class);
        intent.putExtra("title", title)
                .putExtra("text", text);
        return intent;
    }

    public static Intent createTextFileIntent(Context context, String title, String textPath) {
        Intent intent = new Intent(context, TestViewerActivity.class);
        intent.putExtra("title", title)
                .putExtra("textPath", textPath);
        return intent;
    }

    public ImageView imageView;
    public TextView textView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_viewer);

        imageView = (ImageView) findViewById(R.id.image);
        textView = (TextView) findViewById(R.id.text);

        Intent intent = getIntent();
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(intent.getStringExtra("title"));
        }

        String text = intent.getStringExtra("text");
        if (!TextUtils.isEmpty(text)) {
            findViewById(R.id.text_layout).setVisibility(View.VISIBLE);
            textView.setText(text);
        }
        // Both text sources write to the same view, so if an intent carried both "text" and
        // "textPath", the file contents, set later, would replace the plain text.
        String textPath = intent.getStringExtra("textPath");
        if (!TextUtils.isEmpty(textPath)) {
            File file = new File(textPath);
            // Only existence is checked before reading; a missing file leaves the text area as it
            // was and shows a dialog.
            if (file.exists()) {
                findViewById(R.id.text_layout).setVisibility(View.VISIBLE);
                textView.setText(FileUtils.readFile(textPath));
            } else {
                Dialogs.showMessage(context, textPath + "\nNot text file");
            }
        }

        String imagePath = intent.getStringExtra("imagePath");
        if (!TextUtils.isEmpty(imagePath)) {
            imageView.setVisibility(View.VISIBLE);
            // decodeFile yields null for a path it cannot decode; in that case the image view has
            // already been made visible and stays empty beside the dialog.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                Dialogs.showMessage(context, imagePath + "\nNot image file");
            }
        }
    }
}
