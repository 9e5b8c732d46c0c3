/*
 * Hosts one fragment container and moves between the main screen and a comparison screen by
 * replacing its content through setFragment. A launch whose intent carries a data URI opens
 * straight on a comparison built from the URI's last path segment and the locale-specific API
 * base. Any other launch opens on the main screen. goCompare and goHome drive later navigation
 * with mirrored animations, and the back key either returns home or finishes the activity. Around
 * this, Flurry analytics follows onStart/onStop, an interstitial ad is kept loaded and shown on
 * some returns home, and Facebook sign-in results are routed through onActivityResult.
 */
package com.talvovo.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.facebook.Session;
import com.facebook.SessionState;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.talvovo.Animations;
import com.talvovo.Config;
import com.talvovo.R;
import com.talvovo.fedex.FacebookAuth;
import com.talvovo.ui.comparision.ComparisonFragment;
import com.talvovo.ui.main.MainFragment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Main activity, handles navigation within the app.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Starts the analytics session when the activity becomes visible; onStop ends it with
     * onEndSession, so a session spans only the visible period.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    private static final String TAG = "MainActivity";

    /**
     * The most recent comparison screen; goCompare replaces it with a new instance on each call.
     */
    private ComparisonFragment comparisonFragment;
    /**
     * The instance goHome puts back in the container, so the main screen is reused rather than
     * rebuilt on each return.
     */
    private MainFragment mainFragment;
    private FacebookAuth facebookAuth;
    /**
     * Gate for onKeyDown. It is set true whenever onCreate takes the main-screen path, but stays
     * false when the activity opens straight on a comparison, until setBackButtonEnabled changes
     * it.
     */
    private boolean backButtonEnabled;
    private InterstitialAd mInterstitialAd;
    /**
     * Counts returns home made while an ad was loaded; goHome uses it to space out the
     * interstitials.
     */
    private int interstitialAdCounter;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.logEvent("launched");
        FlurryAgent.endTimedEvent("launched");
        setContentView(R.layout.activity_main);
        // Runs before the fragments are set up, because the deep-link branch builds its URL from
        // COMPARISON_URL_BASE_LANGUAGE.
        setAppLanguage();

        // determine if activity was called from another application
        if (isCalledFromOtherApplication()) {
            mainFragment = new MainFragment();
            comparisonFragment = new ComparisonFragment();
            if (getIntent().getData() == null) {
                // rendering main screen
                mainFragment = new MainFragment();
                backButtonEnabled = true;


                // After recreation the fragment manager restores whatever fragment was already in
                // the container, so only a fresh start adds the main screen.
                if (savedInstanceState == null) {
                    setFragment(mainFragment, null);
                }
            } else {
                // rendering comparison screen

                comparisonFragment.setArguments(getBundle(Config.COMPARISON_URL_BASE_LANGUAGE + getIntent().getData().getLastPathSegment()));
                // Clears the URI on this intent so later isCalledFromOtherApplication calls on it
                // return false and the link is not opened twice.
                getIntent().setData(null);
                setFragment(comparisonFragment, null);

            }
        } else {
            mainFragment = new MainFragment();
            backButtonEnabled = true;

            // render main screen if activity was called not from another application
            if (savedInstanceState == null) {
                setFragment(mainFragment, null);
            }
        }

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        // initializing and loading interstitial advertisement
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
        // The first ad is requested at creation so one may be ready by the first return home.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // A shown interstitial is used up, so the listener requests a new one each time it closes.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // loading advertisement after it was closed
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        interstitialAdCounter = 0;
    }

    // sets the comparison API language based on the device locale
    private void setAppLanguage() {
        // Falls back to "en" when Config.getLanguage() matches none of availableLanguages; a match
        // on "de" would give URL_BASE + "/api/de/".
        Config.countryCode = Locale.getDefault().toString();
        String lang = "en";
        for (String language : Config.availableLanguages) {
            if (Config.getLanguage().equals(language)) {
                lang = language;
                break;
            }
        }
        Config.COMPARISON_URL_BASE_LANGUAGE = Config.URL_BASE + "/api/" + lang + "/";
    }
    private boolean isCalledFromOtherApplication() {
        // Any intent with a data URI counts, such as a link opened from another app.
        return getIntent().getData() != null;
    }
    /**
     * Comparison screens read their address from the "url" argument.
     */
    public Bundle getBundle(String url) {
        Bundle bundle = new Bundle();

        bundle.putString("url", url);
        return bundle;
    }
    /**
     * A null animation replaces the fragment with no custom transition.
     */
    public void setFragment(Fragment fragment, Animations.FragmentTransitionAnimation fragmentTransitionAnimation) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (fragmentTransitionAnimation != null) {
            transaction = transaction.setCustomAnimations(
                    fragmentTransitionAnimation.enter,
                    fragmentTransitionAnimation.exit,
                    fragmentTransitionAnimation.popEnter,
                    fragmentTransitionAnimation.popExit
            );
        }
        // Commits even after state has been saved, so a navigation that arrives late is applied
        // instead of throwing; the change may be lost if the activity is later restored.
        transaction.replace(R.id.container, fragment).commitAllowingStateLoss();
    }
    public void openFacebookSession() {
        facebookAuth = FacebookAuth.getInstance();
        facebookAuth.setActivity(this);
        facebookAuth.openActiveSession();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up button leads to the same goHome path as the back key on a
        // comparison.
        if (id == android.R.id.home) {
            goHome();
        }
        return super.onOptionsItemSelected(item);
    }

    // logging button "back" pressed with flurry SDK
    private void logGoBackAnalytics() {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("type", "button");
        FlurryAgent.logEvent("went_back", properties);
        FlurryAgent.endTimedEvent("went_back");
    }
    /**
     * The View parameter gives this the signature a layout's onClick attribute needs; unlike other
     * ways home, it also logs the analytics event.
     */
    public void goHomeButtonClick(View view) {
        logGoBackAnalytics();
        goHome();
    }
    /**
     * The ad shows only while loaded and when the counter is a multiple of 4. Trace with an ad
     * always loaded: counter 0 shows and becomes 1, the next three returns raise it to 4, and the
     * fifth shows again. Returns made while no ad is loaded leave the counter unchanged.
     */
    public void goHome() {
        setFragment(mainFragment,
                new Animations.FragmentTransitionAnimation(R.animator.pop_enter, R.animator.pop_exit, R.animator.enter, R.animator.exit)
        );
        // Releases any orientation request made while another screen was shown, so the system
        // picks the orientation again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // showing full-screen interstitial advertisement if it's loaded for every 4th time user returns to the main screen
        if(mInterstitialAd.isLoaded() && interstitialAdCounter % 4 == 0){
            mInterstitialAd.show();
            interstitialAdCounter++;
        } else if (!mInterstitialAd.isLoaded()) {
            Log.d(TAG, "The interstitial wasn't loaded yet.");
        } else{
            interstitialAdCounter++;
        }
    }
    /**
     * Starts Facebook sign-in before each comparison. A new fragment is built every time, so each
     * comparison starts from its own arguments.
     */
    public void goCompare(String comparisonUrl) {
        openFacebookSession();
        comparisonFragment = new ComparisonFragment();
        comparisonFragment.setArguments(getBundle(comparisonUrl));
        setFragment(comparisonFragment,
                new Animations.FragmentTransitionAnimation(R.animator.enter, R.animator.exit, R.animator.pop_enter, R.animator.pop_exit)
        );
    }
    public void share(String url) {
        FlurryAgent.logEvent("shared");
        FlurryAgent.endTimedEvent("shared");
        // Sends the link as plain text through the system chooser, so the user picks the receiving
        // app.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(sharingIntent, (getString(R.string.share))));
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the back key disabled, it is ignored on both screens and the method returns false.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && backButtonEnabled) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment instanceof ComparisonFragment) {
                goHome();
                return true;
            } else if (fragment instanceof MainFragment) {
                // Finishing on the main screen makes back close the app instead of going through
                // the fragment back stack.
                finish();
                return false;
            }
        }
        return false;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session session = Session.getActiveSession();
        // A recreated activity has not opened the session itself, so it takes the sign-in here.
        facebookAuth = FacebookAuth.getInstance();
        facebookAuth.setActivity(this);
        session.addCallback(new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // Each result gets one answer, so the callback goes once it has it.
                session.removeCallback(this);
                if (state == SessionState.OPENED) {
                    Log.i(TAG, "state: " + state.toString());
                    facebookAuth.loadUserData(session);
                } else {
                    Log.w(TAG, "facebook authentication result: " + state);
                }
            }
        });
        // The callback is added before the result is passed on, so it sees the state change caused
        // by this result.
        session.onActivityResult(this, requestCode, resultCode, data);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops this activity's hold on the auth helper; the next openFacebookSession or
        // onActivityResult fetches it again.
        facebookAuth = null;
    }

    public void setBackButtonEnabled(boolean backButtonEnabled) {
        this.backButtonEnabled = backButtonEnabled;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the fragment currently in the container is adjusted for the new configuration.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).repositioning();
        } else if (fragment instanceof ComparisonFragment) {
            ComparisonFragment comparisonFragment = (ComparisonFragment) fragment;
            // A comparison that has not loaded yet is left as it is; a loaded one is requested and
            // rendered again behind a progress bar.
            if (comparisonFragment.getComparison() != null) {
                comparisonFragment.showProgressBar();
                // The 1300 ms delay runs on the main thread's Handler and reuses the fragment
                // captured here, not a later one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ComparisonFragment) fragment).requestAndRenderComparision(true, false);
                    }
                }, 1300);
            }
        }
    }
}
