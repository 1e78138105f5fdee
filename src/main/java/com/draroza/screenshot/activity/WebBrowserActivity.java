/*
 * Runs an in-app web browser and saves the whole rendered page as an image file. onCreate turns a
 * toolbar EditText into the address bar and sets up the WebView. loadUrlFromIntent then turns
 * shared text or clipboard text into a URL to load. The capture menu item asks for storage
 * permission with request code 101; when that is granted, directly or in handlePermissionRequest,
 * startCapture snapshots the page as a Picture and runs a CaptureTask. The task draws the Picture
 * into a bitmap, shrinking it if memory runs out, and compresses it to a file. Its onPostExecute
 * can hand the bitmap back through startCapture to retry as PNG. The captureTask field keeps
 * captures from overlapping.
 */
package com.draroza.screenshot.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.draroza.screenshottouch.R;

import app.base.BaseActivity;
import app.debug.LegacyLogger;
import app.ui.dialog.Dialogs;
import app.ui.ImageUtils;
import app.permission.PermissionResult;
import app.permission.PermissionUtils;
import app.task.BackgroundTask;
import app.screenshot.AppSettings;
import app.capture.SaveImageTask;
import app.screenshot.ui.UrlEditorActionListener;
import app.screenshot.ui.UrlFocusChangeListener;
import app.error.ImageWriter;
import app.billing.RefundPolicy;
import app.util.TextUtil;

import app.util2.AppUtils;

import java.io.File;
import java.io.FileOutputStream;

public class WebBrowserActivity extends BaseActivity
{
    public WebView webView;
    public ProgressBar progressBar;
    public EditText urlEditText;
    public ActionBar actionBar;

    /**
     * Most recently started capture; startCapture and onDestroy check its status so that only one
     * capture runs at a time and an unfinished one is cancelled on exit.
     */
    public CaptureTask captureTask;

    @Override
    public boolean handlePermissionRequest(final PermissionResult permissionResult)
    {
        // Only results for this activity with request code 101 are handled here; 101 is the code
        // the capture menu item passes to PermissionUtils.requestPermissions. Any other result
        // returns false and is left for other handlers.
        if (permissionResult.activity == this && permissionResult.requestCode == 101)
        {
            if (permissionResult.granted)
            {
                startCapture(null);
            }
            else
            {
                // A plain denial does nothing, so the user can tap capture again; a permanent
                // denial offers a dialog whose listener opens the app settings screen.
                if (permissionResult.permanentlyDenied)
                {
                    Dialogs.showConfirm(context, R.string.need_external_storage_permission, null, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            PermissionUtils.openAppSettings(context);
                        }
                    });
                }
            }
            return true;
        }
        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        actionBar.setHomeButtonEnabled(true);

        // This call must come before any WebView exists, so it runs before setContentView inflates
        // the layout; without it capturePicture would not cover the whole document.
        WebView.enableSlowWholeDocumentDraw();

        setContentView(R.layout.web_browser);

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        // The EditText becomes the action bar's custom view filling all the space, so it works as
        // the address bar in place of the title.
        urlEditText = new EditText(this);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(urlEditText, lp);

        // remove all padding
        Toolbar toolbar = (Toolbar) urlEditText.getParent();
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setPadding(0, 0, 0, 0);

        urlEditText.setMaxLines(1);
        urlEditText.setSelectAllOnFocus(true);

        urlEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
        urlEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        urlEditText.setOnEditorActionListener(new UrlEditorActionListener(this));
        urlEditText.setOnFocusChangeListener(new UrlFocusChangeListener(this));

        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setMax(100);

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning false keeps every link navigation inside this WebView instead of
                // handing it to another app.
                return false;
            }

            @Override
            public void onPageCommitVisible(WebView view, String url)
            {
                // The address bar is refreshed at commit, finish and title events so that
                // redirects and in-page navigation show the current URL.
                updateUrlBar(WebBrowserActivity.this);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                progressBar.setVisibility(View.GONE);
                updateUrlBar(WebBrowserActivity.this);
            }
        });

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                super.onProgressChanged(view, newProgress);

                // WebView reports progress from 0 to 100, which matches the bar's max set above.
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title)
            {
                super.onReceivedTitle(view, title);

                updateUrlBar(WebBrowserActivity.this);
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        loadUrlFromIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_browser, menu);
        return true;
    }

    @Override
    public void onDestroy()
    {
        // The field is copied to a local before checking it. cancel(false) does not interrupt the
        // worker; doInBackground polls isCancelled and stops at its next check.
        BackgroundTask task = captureTask;
        if (task != null && task.status != AsyncTask.Status.FINISHED)
        {
            captureTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back steps through the WebView history first and leaves the activity only when there is
        // no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // A new share sent to the already running activity replaces the current page through the
        // same parsing rules as at launch.
        loadUrlFromIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_capture:
            {
                // Capture starts at once only when requestPermissions reports the permissions as
                // already held; otherwise handlePermissionRequest starts it once the result
                // arrives.
                if (PermissionUtils.requestPermissions(this, PermissionUtils.storagePermissions, 101))
                {
                    startCapture(null);
                }
                return true;
            }
            case R.id.action_go_forward:
            {
                webView.goForward();
                return true;
            }
            case R.id.action_refresh:
            {
                webView.reload();
                return true;
            }
            case R.id.action_share_url_to:
            {
                String title = webView.getTitle();
                String url = webView.getUrl();
                // Any exception while building or starting the chooser ends in an error toast
                // rather than a crash.
                try
                {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                    Intent chooser = Intent.createChooser(sendIntent, context.getResources().getString(R.string.share_url_to));
                    context.startActivity(chooser);
                }
                catch (Exception e)
                {
                    AppUtils.showToastResource(R.string.error_unknown);
                }
                return true;
            }
            case R.id.action_copy_url:
            {
                String url = webView.getUrl();
                // A page not yet loaded has no URL; an empty string is copied in that case.
                if (url == null)
                {
                    url = "";
                }

                ClipboardManager clipboard = (ClipboardManager) AppUtils.getApplication().getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText(url);
                AppUtils.showToastResource(R.string.done);
                return true;
            }
            case R.id.action_open_browser:
            {
                String url = webView.getUrl();
                // Any exception from parsing the URL or finding an app to view it shows the error
                // toast.
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                }
                catch (Exception e)
                {
                    AppUtils.showToastResource(R.string.error_unknown);
                }
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }





    public static void updateUrlBar(WebBrowserActivity activity)
    {
        // The text is not overwritten while the user is typing in the bar.
        if (!activity.urlEditText.hasFocus())
        {
            activity.urlEditText.setText(activity.webView.getUrl());
        }
    }

    public final void loadUrlFromIntent(@Nullable Intent intent)
    {
        // Text comes from the EXTRA_TEXT extra when there is one; otherwise it comes from the
        // first item of a plain-text clipboard clip. If neither is present, str stays empty.
        String str = "";
        if (intent != null && intent.hasExtra(Intent.EXTRA_TEXT))
        {
            str = intent.getStringExtra(Intent.EXTRA_TEXT);
        }
        else
        {
            ClipboardManager clipboard = (ClipboardManager) AppUtils.getApplication().getSystemService(CLIPBOARD_SERVICE);
            if (clipboard.hasPrimaryClip()
                    && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
            {
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                if (item != null)
                {
                    CharSequence cs = item.getText();
                    if (cs != null)
                    {
                        str = cs.toString();
                    }
                }
            }
        }

        String url = "";
        boolean urlOk = false;
        if (TextUtils.isEmpty(str))
        {
            urlEditText.setText("http://");
            urlEditText.requestFocus();
            return;
        }
        else
        {
            if (!str.contains("://"))
            {
                url = TextUtil.concat("http://", str);
            }
            else
            {
                url = str;

                int p = url.indexOf("http://");
                if (p < 0) p = url.indexOf("https://");
                if (p > 0)
                {
                    url = url.substring(p);
                }
            }

            int pos = url.indexOf('\n');
            if (pos > 0)
            {
                url = url.substring(0, pos);
            }
            url = url.trim();

            if (!TextUtils.isEmpty(url))
            {
                urlOk = url.startsWith("http://") || url.startsWith("https://");

                if (!urlOk)
                {
                    try
                    {
                        urlOk = Patterns.WEB_URL.matcher(url).matches();
                    }
                    catch (Exception ignored)
                    {

                    }
                }
            }
        }

        if (urlOk)
        {
            urlEditText.setText(url);
            webView.loadUrl(url);
        }
        else
        {
            // Text that cannot be read as a URL is not loaded; focusing the bar lets the user
            // correct it.
            urlEditText.requestFocus();
        }
    }

    /**
     * Thrown when the chosen non-PNG format fails to write; onPostExecute recognises it by type to
     * offer a PNG retry.
     */
    public static class RetryPngException extends RuntimeException
    {}

    /**
     * Carries a rendered bitmap and the height actually drawn from one CaptureTask to the next, so
     * a PNG retry skips rendering again.
     */
    public class CapturedBitmap
    {
        public Bitmap bitmap;
        public int capturedHeight;
    }

    /**
     * Draws the page Picture into a bitmap in the background and saves it as an image, reporting
     * errors through the inherited error field.
     */
    public class CaptureTask extends SaveImageTask
    {
        public final Picture picture;
        public final int pictureWidth;
        public final int pictureHeight;
        /**
         * Height of the bitmap that was drawn. It is smaller than pictureHeight when memory
         * failures forced the height down, and onPostExecute compares the two.
         */
        public int capturedHeight;
        public final CapturedBitmap cachedBitmap;

        public CaptureTask(final Context context, final Picture picture, CapturedBitmap cachedBitmap)
        {
            super(context, null, null);
            this.picture = picture;
            this.cachedBitmap = cachedBitmap;
            // The size is read once here, on the thread that creates the task, and is then used by
            // doInBackground.
            this.pictureWidth = picture.getWidth();
            this.pictureHeight = picture.getHeight();

            showDialog(WebBrowserActivity.this, 5, -1);
        }

        @Override
        public File doInBackground(Void... params)
        {
            boolean gotBitmap = false;

            // On a PNG retry the earlier bitmap is reused unless it has been recycled in the
            // meantime.
            if (cachedBitmap != null && cachedBitmap.bitmap != null && !cachedBitmap.bitmap.isRecycled())
            {
                bitmap = cachedBitmap.bitmap;
                capturedHeight = cachedBitmap.capturedHeight;
                gotBitmap = true;
            }
            else
            {
                // create Bitmap from Picture, alternating ARGB_8888 and RGB_565
                // and shrinking the height after each failed RGB_565 attempt
                int tryWidth = pictureWidth;
                int tryHeight = pictureHeight;
                System.gc(); // garbage collect first
                int tryCount = 0;
                int shrinkCount = 0;
                while (true)
                {
                    // Even attempts use ARGB_8888 and odd attempts use RGB_565. After each failed
                    // RGB_565 attempt the height shrinks to 90%, or to 80% once 20 shrinks have
                    // been made. For example, height 10000 fails twice, then ARGB_8888 is tried at
                    // 9000.
                    final int ti = tryCount % 2;
                    final Bitmap.Config config = ti == 1 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
                    try
                    {
                        bitmap = Bitmap.createBitmap(tryWidth, tryHeight, config);
                    }
                    catch (OutOfMemoryError e)
                    {
                        if (ti == 1)
                        {
                            if (shrinkCount >= 20)
                                tryHeight = (int) (tryHeight * 0.8);
                            else
                                tryHeight = (int) (tryHeight * 0.9);
                            shrinkCount++;
                        }
                        // The loop gives up after the 41st failure or when the height reaches
                        // zero.
                        if (++tryCount > 40 || tryHeight == 0)
                        {
                            error = new OutOfMemoryException("OutOfMemoryError in WebBrowser");
                            break;
                        }
                    }
                    if (isCancelled()) break;
                    // When createBitmap threw, no bitmap was made and the loop tries again with
                    // the next config and height.
                    if (bitmap == null) continue;
                    capturedHeight = tryHeight;
                    Canvas canvas = new Canvas(bitmap);
                    picture.draw(canvas);
                    // Drawing a tall page can take long, so cancellation is checked again and the
                    // unused bitmap is recycled.
                    if (isCancelled())
                    {
                        bitmap.recycle();
                        bitmap = null;
                        break;
                    }
                    gotBitmap = true;
                    break;
                }
            }
            // This covers memory exhaustion, cancellation before a bitmap was drawn and a cached
            // bitmap that was unusable; each returns null with an error set.
            if (!gotBitmap)
            {
                error = new OutOfMemoryException("makeBitmap failed");
                return null;
            }

            final String savingStr = WebBrowserActivity.this.context.getString(R.string.saving);
            // progressView is touched only on the main thread. Elsewhere the saving text goes
            // through HANDLER as MESSAGE_UPDATE_SUB_MESSAGE.
            if (Looper.myLooper() == Looper.getMainLooper() && progressView != null)
            {
                progressView.subMessage.setText(savingStr);
            }
            else
            {
                // off the main thread the progress text is posted through the handler
                BackgroundTask.HANDLER.obtainMessage(MESSAGE_UPDATE_SUB_MESSAGE,
                        new BackgroundTask.TaskResult(this, new String[]{ savingStr })).sendToTarget();
            }

            File file = null;
            FileOutputStream fileOutputStream = null;
            Bitmap.CompressFormat compressFormat = null;
            try
            {
                // Compress bitmap and save to file
                boolean compressOk = false;

                int imageFileType;
                // Any CapturedBitmap passed in forces type 0, the PNG retry type, even one without
                // a bitmap, which is drawn again above.
                if (cachedBitmap != null)
                {
                    // retry with PNG
                    imageFileType = 0;
                }
                else
                {
                    imageFileType = AppSettings.getImageFileType();
                    // Type 2 is used only when both sides are at most 16383 pixels; a larger
                    // bitmap falls back to type 1.
                    if (imageFileType == 2
                            && (bitmap.getWidth() > 16383 || bitmap.getHeight() > 16383))
                    {
                        imageFileType = 1;
                    }
                    // Types 2 and 3 also need the removed-ads setting; without it they fall back
                    // to type 1.
                    if ((imageFileType == 2 || imageFileType == 3)
                            && !RefundPolicy.hasRemovedAdsSetting.getValue())
                    {
                        imageFileType = 1;
                    }
                }

                // write file
                file = AppSettings.createShotFile(imageFileType);

                path = file.getAbsolutePath();
                compressFormat = AppSettings.getCompressFormat(imageFileType);
                // PNG keeps its alpha channel unless the imagePngHasAlpha setting is off; every
                // other format has alpha cleared before writing.
                if (compressFormat == Bitmap.CompressFormat.PNG)
                {
                    if (!AppSettings.imagePngHasAlpha.getValue())
                    {
                        // PNG has ALPHA by default.
                        bitmap.setHasAlpha(false);
                    }
                }
                else
                {
                    bitmap.setHasAlpha(false);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        && imageFileType == 3)
                {
                    // on Android P and later this type is written by ImageWriter
                    compressOk = ImageWriter.writeBitmap(bitmap, path, AppSettings.jpegFileQuality.getValue(), 10000L);
                }
                else
                {
                    fileOutputStream = new FileOutputStream(file);
                    compressOk = bitmap.compress(compressFormat, AppSettings.jpegFileQuality.getValue(), fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }

                // An empty file counts as a failure even when the write call reported success.
                if (!compressOk || file.length() == 0)
                {
                    path = null;
                    file.delete();

                    // When PNG itself has failed, a plain RuntimeException ends the task with no
                    // retry offer; any other format throws RetryPngException so the user is
                    // offered PNG.
                    if (compressFormat == Bitmap.CompressFormat.PNG)
                    {
                        // PNG failed
                        throw new RuntimeException("bitmap.compress to PNG failed");
                    }
                    else
                    {
                        // retry with PNG
                        throw new RetryPngException();
                    }
                }

                // decode the file for the thumbnail
                this.thumbnail = ImageUtils.decodeSampledBitmap(path, 62500L);
                // When the saved file cannot be decoded, a generic image icon is used as the
                // thumbnail instead.
                if (this.thumbnail == null)
                {
                    this.thumbnail = BitmapFactory.decodeResource(WebBrowserActivity.this.context.getResources(), R.drawable.ic_image_white_24dp);
                }
                publishProgress((Void) null);

                return file;
            }
            catch (Exception e)
            {
                // Exceptions from writing, including RetryPngException, are stored in error for
                // onPostExecute and the method returns null.
                error = e;
                return null;
            }
            finally
            {
                // Closes the stream again when an exception skipped the close in the try block.
                if (fileOutputStream != null)
                {
                    try
                    {
                        fileOutputStream.close();
                    }
                    catch (Exception ignored)
                    {

                    }
                }
            }
        }

        @Override
        public void onPostExecute(File file)
        {
            super.onPostExecute(file);

            // Nothing is shown after cancellation or once the activity is going away, since the
            // dialogs need a live context.
            if (isCancelled() || WebBrowserActivity.this.isFinishingOrDestroyed())
                return;

            // A saved file that covers only part of the page is reported with its share of the
            // height. For example, capturedHeight 9000 out of pictureHeight 10000 gives 90.
            if (file != null && file.length() > 0 && pictureHeight > 0 && pictureHeight != capturedHeight)
            {
                int percentage = (int) ((double) capturedHeight / pictureHeight * 100);
                String msg = WebBrowserActivity.this.context.getString(R.string.partial_captured_fmt, percentage);
                Dialogs.showMessage(WebBrowserActivity.this.context, msg).setCancelable(false);
            }

            if (error instanceof RetryPngException)
            {
                // One listener recycles the kept bitmap. The other passes it and its height in a
                // CapturedBitmap to startCapture, so the new task writes it as PNG without drawing
                // it again.
                Dialogs.showConfirm(WebBrowserActivity.this.context, R.string.retry_to_png_confirm,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (bitmap != null && !bitmap.isRecycled())
                                {
                                    bitmap.recycle();
                                    bitmap = null;
                                }
                            }
                        },
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                CapturedBitmap c = new CapturedBitmap();
                                if (bitmap != null && !bitmap.isRecycled())
                                {
                                    c.bitmap = bitmap;
                                    c.capturedHeight = capturedHeight;
                                }
                                startCapture(c);
                            }
                        }
                ).setCancelable(false);
            }
        } // onPostExecute()
    }

    /**
     * Starts a capture unless one is still running or no page is loaded. cachedCapture is null for
     * a fresh capture and set only for a PNG retry.
     */
    public final void startCapture(CapturedBitmap cachedCapture)
    {
        BackgroundTask task = captureTask;
        if (task != null && task.status != AsyncTask.Status.FINISHED)
        {
            // processing
            return;
        }

        String url = webView.getUrl();
        if (TextUtils.isEmpty(url))
        {
            return;
        }

        // capturePicture records the whole document, which enableSlowWholeDocumentDraw in onCreate
        // allows. The Picture is taken here on the calling thread before the task is built.
        final Picture picture = webView.capturePicture();
        if (picture == null)
        {
            AppUtils.showToastResource(R.string.error_unknown);
            LegacyLogger.logDebug("WebBrowserActivity", "picture is null", null);
            return;
        }

        // The task's constructor shows its progress dialog, so execute is called right after it.
        captureTask = new CaptureTask(WebBrowserActivity.this, picture, cachedCapture);
        captureTask.execute();
    }

}
