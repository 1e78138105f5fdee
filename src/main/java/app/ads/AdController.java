/*
 * Shows banner ads in a lazily inflated slot and swaps in a fresh banner every 20 seconds while
 * the slot is visible and the activity is alive. showAds inflates the slot and, when asked, builds
 * and loads the first banner. createAdView arms refreshTask on the shared handler each time it is
 * called. refreshTask calls refreshAd, which loads a replacement off screen and swaps it into the
 * slot only once it has loaded.
 */
package app.ads;

import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.draroza.screenshottouch.R;

import app.tableview.LazyViewStub;

import app.ui.util.LifecycleHolder;

import java.util.concurrent.TimeUnit;

public class AdController extends LifecycleHolder {
    /**
     * Twenty seconds, i.e. 20000 ms between refresh attempts.
     */
    public static final long AD_REFRESH_MILLIS = TimeUnit.SECONDS.toMillis(20);

    public final Activity activity;
    public final boolean alternateUnit;
    public final LazyViewStub adSlot;

    public AdView adView;

    public Handler handler  = new Handler();
    public final Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            //noinspection ConstantConditions
            if (adSlot.isInflatedAndVisible() && !activity.isFinishing() && !activity.isDestroyed()) {
                refreshAd();

                // re-schedule
                handler.removeCallbacks(refreshTask);
                handler.postDelayed(refreshTask, AD_REFRESH_MILLIS);
            }
        }
    };

    public AdController(Activity activity, boolean alternateUnit) {
        this.activity = activity;
        this.alternateUnit = alternateUnit;
        // The stub is looked up in the activity's views, so the content view must already be set
        // when this runs.
        this.adSlot = new LazyViewStub((ViewStub) activity.findViewById(R.id.ad_layout_stub));
    }

    public void showAds(boolean create) {
        adSlot.inflate();
        adSlot.setVisible(true);

        // With create false, or a banner already present, only the slot is shown and the existing
        // banner is kept.
        if (create && adView == null) {
            AdRequest request = new AdRequest.Builder().build();
            adView = createAdView();
            
            adView.loadAd(request);
            FrameLayout frameLayout = (FrameLayout) adSlot.inflate();
            // Clearing the frame first leaves exactly one banner in the slot.
            frameLayout.removeAllViews();
            frameLayout.addView(adView);
        }
    }

    public void refreshAd() {
        // Nothing is loaded while the slot is hidden or not yet inflated.
        if (adSlot.isInflatedAndVisible()) {
            final AdView adView = createAdView();
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The old banner is paused and destroyed only after the new one has loaded, so
                    // the slot never goes blank during a reload.
                    if (AdController.this.adView != null) {
                        AdController.this.adView.pause();
                        AdController.this.adView.destroy();
                    }
                    AdController.this.adView = adView;
                    FrameLayout frameLayout = (FrameLayout) adSlot.inflate();
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // The old view stays; the replacement that got no ad is dropped.
                    adView.destroy();
                }
            });
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    public final AdView createAdView() {
        AdView adView = new AdView(activity);
        // alternateUnit picks which of two ad unit ids the banner uses.
        if (alternateUnit) {
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
        } else {
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000002");
        }

        // Adaptive banner width in dp, taken from the display width
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        int adWidthPixels = outMetrics.widthPixels;
        // Pixels to dp, for example 1080 px at density 2.625 gives 411 dp.
        int adWidth = (int) (adWidthPixels / density);
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth));

        // Every new banner restarts the refresh countdown from zero.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, AD_REFRESH_MILLIS);
        return adView;
    }

}
