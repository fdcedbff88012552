package com.miladex.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.miladex.analytics.Analytics;
import com.miladex.analytics.FlurryTracker;
import com.miladex.billing.BillingManager;
import com.miladex.eventbus.EventBus;
import com.miladex.message.MessageTypeMapper;
import com.miladex.ui.CustomPwdView;
import com.miladex.ui.notify.NotifyDialog;
import com.miladex.util.ErrorReporter;

import java.util.Locale;

import net.cybrook.trackviex.R;

/**
 * Base activity. It counts started activities to detect when the app enters the foreground or
 * background, and shows the PIN prompt on entering the foreground.
 */
public abstract class VFragmentActivity extends android.support.v7.app.AppCompatActivity {

    @Nullable @BindView(R.id.toolbar)
    protected Toolbar _toolbar;
    @Nullable @BindView(R.id.toolbar_user)
    protected TextView _toolbarUser;
    protected ProgressDialog progressDialog;

    // count how many activities we have
    // if > 0 then user is presenting our app
    protected static int startedActivities = 0;
    protected boolean started;
    private boolean pinPromptShown = false;
    View overlayView;
    ViewGroup rootView;
    NotifyDialog pinDialog;
    NotifyDialog lockDialog;
    /**
     * Subclasses that set this false stay out of the foreground count. It must not change between
     * onStart and onStop, or the count becomes unbalanced.
     */
    protected boolean trackSession = true;
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    protected abstract int getLayoutResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flags and locale are applied before setContentView, so the layout inflates with the
        // chosen locale's resources.
        initApp();
        applyLocale();
        int layoutResId = getLayoutResId();
        // A layout id of 0 means no content view. ButterKnife still binds, and the optional fields
        // stay null.
        if (layoutResId != 0) {
            try {
                setContentView(layoutResId);
                int flags = getWindow().getAttributes().flags;
                // The toolbar colour call is made only when the window is not fullscreen.
                if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
                        != WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                    com.jaeger.library.StatusBarUtil.setColor(this, getResources().getColor(R.color.toolbar_bg), 0);
                }
            } catch (Exception ex) {
                // On failure the activity finishes and returns before binding, so setupToolbar
                // never runs.
                ErrorReporter.report(ex);
                finish();
                return;
            }
        }
        ButterKnife.bind(this);
        this.setupToolbar();
    }

    void setupToolbar() {
        if (_toolbar != null) {
            setSupportActionBar(_toolbar);
        }
        if (_toolbar != null && _toolbar.getNavigationIcon() != null) {
            _toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    /**
     * This also changes the process-wide default Locale, so Locale.getDefault elsewhere, such as
     * in the login report, then sees "zh".
     */
    protected void applyLocale() {
        if (FeatureFlags.isChinaBuild()) {
            Resources resources = getResources();
            Locale myLocale = new Locale("zh");
            Locale.setDefault(myLocale);
            Configuration configuration = new Configuration();
            configuration.locale = myLocale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    protected void initApp() {
        // init these features on every page
        FeatureFlags.init(this);
    }

    protected void setupViews() {}

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.startSession(this);
        Analytics.trackPageView();
        started = true;

        if (trackSession) {
            // Only the first tracked activity to start runs the foreground work. Moving between
            // activities inside the app does not prompt again.
            if (startedActivities == 0) {
                ResourceUtils.getInstance().onAppForeground();
                // The prompt needs a PIN set, no prompt already showing, the "c_pinp" feature, the
                // app not locked, and prompting enabled.
                if (AccountPrefs.hasPinCode() && !pinPromptShown) {
                    if (BillingManager.getInstance().hasFeature("c_pinp")) {
                        boolean locked = AccountPrefs.isAppLocked();
                        if (!locked && AccountPrefs.isPinPromptEnabled()) {
                            showPinPrompt();
                        }
                    }
                }
            }
            // Incremented after the check, so 0 there means this is the first started activity.
            startedActivities++;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.endSession(this);
        started = false;

        if (trackSession) {
            // Pairs with the increment in onStart. The last tracked stop triggers the background
            // work.
            startedActivities--;
            if (startedActivities == 0) {
                ResourceUtils.getInstance().onAppBackground();
            }
        }
    }

    public static boolean isAppInForeground() { return startedActivities > 0; }

    public boolean isStarted() { return started; }

    @Override
    protected void onResume() {
        super.onResume();
        FlurryTracker.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FlurryTracker.onActivityPause(this);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the window is torn down in super.onDestroy.
        hideProgress();
        super.onDestroy();
    }

    public void showLoading() { showProgressMessage(R.string.loading); }

    /**
     * One dialog is created lazily and reused for all progress calls.
     */
    private void ensureProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.MyProcessDialog);
        }
    }

    public void showProgress() {
        ensureProgressDialog();
        progressDialog.setMessage("");
        progressDialog.show();
    }

    public void showProgressMessage(int msgId) {
        ensureProgressDialog();
        progressDialog.setMessage(ResourceUtils.getString(msgId));
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Failed entries in this activity instance. Reset after a correct PIN and when the app locks.
     */
    int pinAttempts = 0;

    /**
     * A white overlay covers the content before the dialog shows and is removed only after the
     * correct PIN. The dialog is created once and reused.
     */
    private void showPinPrompt() {
        attachOverlay();
        if (pinDialog == null) {
            pinDialog = new NotifyDialog(this, R.style.dialog_vbrook);
            WindowManager.LayoutParams params = pinDialog.getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            pinDialog.getWindow().setAttributes(params);
        }
        pinPromptShown = true;
        View view = View.inflate(this, R.layout.view_password_input, null);
        final CustomPwdView pwdView = view.findViewById(R.id.password);
        final TextView errHint = view.findViewById(R.id.err_hint);
        pinDialog.setCustomView(view, 0);
        pinDialog.setTitle(R.string.enter_pin_code);
        final Animation shakeAnim = AnimationUtils.loadAnimation(this, R.anim.anim_shake);
        pwdView.setPasswordListener(new CustomPwdView.PasswordListener() {
            @Override
            public void onPasswordChanged(String text) {
                super.onPasswordChanged(text);
            }

            @Override
            public void onPasswordComplete() {
                String pwd = pwdView.getText();
                String pinCode = AccountPrefs.getPinCode();
                // If no PIN code is stored, equals returns false and every entry fails.
                if (pwd.equals(pinCode)) {
                    FeatureFlags.onPinVerified(VFragmentActivity.this);
                    getDecorRootView().removeView(getOverlayView());
                    pinDialog.dismiss();
                    pinPromptShown = false;
                    pinAttempts = 0;
                } else {
                    pwdView.clear();
                    errHint.setText(R.string.invalid_pin_code);
                    view.startAnimation(shakeAnim);
                    pinAttempts++;
                    // The 5th failure posts type 16. The 15th posts type 17, persists the lock,
                    // resets the counter and replaces the PIN dialog with the lock dialog. The
                    // overlay stays attached and pinPromptShown stays true.
                    if (pinAttempts == 5) {
                        EventBus.post(new MessageTypeMapper(16));
                    }
                    if (pinAttempts == 15) {
                        EventBus.post(new MessageTypeMapper(17));
                        AccountPrefs.setAppLocked(true);
                        pinAttempts = 0;
                        pinDialog.dismiss();
                        showLockedDialog();
                    }
                }
            }
            @Override
            public void onPasswordCleared() {}
        });

        FeatureFlags.prepareDialog(pinDialog);
        pinDialog.show();
    }

    private View getOverlayView() {
        if (overlayView == null) {
            overlayView = new View(this);
            overlayView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            overlayView.setBackgroundColor(Color.WHITE);
        }
        return overlayView;
    }

    /**
     * Cached after the first lookup.
     */
    private ViewGroup getDecorRootView() {
        if (rootView == null) {
            rootView = (ViewGroup) getWindow().getDecorView().getRootView();
        }
        return rootView;
    }

    protected void showLockedDialog() {
        if (lockDialog == null) {
            lockDialog = new NotifyDialog(this, R.style.dialog_vbrook);
            lockDialog.setMessage(R.string.local_app_locked);
        }
        attachOverlay();
        lockDialog.show();
    }

    private void attachOverlay() {
        ViewGroup rootView = getDecorRootView();
        View overlayView = getOverlayView();
        // Skips the add when the overlay is already attached, so repeated prompts do not add it
        // twice.
        if (overlayView.getParent() != rootView) {
            rootView.addView(overlayView);
        }
    }

    public void hideKeyboard() {
        // Runs about 50 ms later on the main thread.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(getWindow().getDecorView()
                            .getWindowToken(), 0);
                }
            }
        }, 50);
    }
}
