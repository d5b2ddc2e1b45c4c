/*
 * Runs the main screen of a theme app. It shows a swipeable preview gallery and loads the theme
 * combo plus the companion package names from default SharedPreferences. Tapping the activate
 * button walks the combo's letters and either prompts, through one reused ConfirmDialog, for the
 * first companion app that is not installed, or opens the primary app's theme manager.
 * prepareConfirmDialog fills that shared dialog and handleDialogAction reacts to its buttons, and
 * onBackPressed reuses the same walk with exit texts before an interstitial and leaving. After the
 * splash screen returns, an analytics service starts and a one-time consent dialog stores the
 * user's choice in preferences.
 */
package com.sydarex.emoji.keyboard.theme.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydarex.emoji.keyboard.theme.R;
import com.sydarex.emoji.keyboard.theme.combo.KeyCombos;
import com.sydarex.emoji.keyboard.theme.promotion.entry.ThemeTypeInformation;
import com.sydarex.emoji.keyboard.theme.utils.AppUtils;
import com.sydarex.emoji.keyboard.theme.utils.IntentUtils;
import com.sydarex.emoji.keyboard.theme.views.CirclePageIndicator;
import com.sydarex.emoji.keyboard.theme.views.ConfirmDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.almeren.client.android.persistent.PlacedAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the PermissionHelper listener: onRequestPermissionsResult hands results to
 * PermissionHelper, which calls back onPermissionsGranted or onPermissionsDenied on this instance.
 */
public class MainActivity extends Activity  implements PermissionHelper.PermissionListener {
    private static final String logTag = MainActivity.class.getSimpleName();

    /**
     * Companion app kinds, passed as the type argument to prepareConfirmDialog and
     * launchThemeManager; both methods treat any other value exactly like KEYBOARD_TYPE.
     */
    private static final int KEYBOARD_TYPE = 0;
    private static final int MESSAGE_TYPE = 1;
    private static final int CALLER_ID_TYPE = 2;
    private static final int TEXTFUN_TYPE = 3;

    /**
     * Dialog content kinds: PRE_OP for the combo's first missing app, CONTINUE_OP for later ones,
     * BACK when leaving. Only BACK changes the text and image in prepareConfirmDialog; every value
     * is also passed to the dialog through setContentType.
     */
    private static final int CONTENT_TYPE_PRE_OP = 0;
    private static final int CONTENT_TYPE_CONTINUE_OP = 1;
    private static final int CONTENT_TYPE_BACK = 2;

    /**
     * Action codes compared in handleDialogAction; a code that is neither of these dismisses the
     * dialog and exits the screen.
     */
    private static final int DIALOG_TYPE_CANCEL = 0;
    private static final int DIALOG_TYPE_OK = 1;

    /**
     * Request code passed to PermissionHelper.requestPermissions and compared again in both
     * permission callbacks.
     */
    private static final int PERMISSION_REQUEST_CODE = 101;

    /**
     * Preference keys read by loadThemeInfo; when a key is absent, the resource theme type or the
     * package constants below are used instead.
     */
    private static final String PREF_THEME_TYPE = "pref_theme_type";
    private static final String PREF_KEYBOARD_PKG_NAME = "pref_keyboard_pkg_name";
    private static final String PREF_MESSAGE_PKG_NAME = "pref_message_pkg_name";
    private static final String PREF_CALLER_ID_PKG_NAME = "pref_caller_id_pkg_name";
    private static final String PREF_TEXTFUN_ID_PKG_NAME = "pref_textfun_id_pkg_name";

    /**
     * Default companion package names. The keyboard has two extra fallback packages that
     * launchThemeManager and handleDialogAction check when the configured keyboard is not
     * installed.
     */
    private static final String EMOJI_KEYBOARD_PKG_NAME = "emoji.keyboard.emoticonkeyboard";
    private static final String EMOJI_KEYBOARD_KK_PKG_NAME = "com.kitkatandroid.keyboard";
    private static final String EMOJI_KEYBOARD_FRIENDLY_PKG_NAME = "com.emojifamily.emoji.keyboard";
    private static final String MESSAGE_PKG_NAME = "com.link.messages.sms";
    private static final String CALLER_ID_PKG_NAME = "caller.id.phone.number.block";
    private static final String TEXTFUN_PKG_NAME = "com.textfun.text.free.call";

    /**
     * Keys written by the consent dialog buttons: the first stops the dialog from showing again,
     * and the second stores the time the positive button was pressed.
     */
    private static final String KEY_PLACED_ALERT_DIALOG_IS_SHOW = "HAD_PLACED_DIALOG_SHOWN";
    private static final String KEY_PLACED_CANCEL_BEGIN = "kk_keyboard_placed_cancel_begin";

    /**
     * Self reference, used as the Context inside anonymous listeners and the pager adapter where
     * "this" would mean the inner object.
     */
    private MainActivity activity;

    /**
     * Looked up by the same view id as mopubBanner; the banner callbacks only toggle its
     * visibility.
     */
    private FrameLayout bannerContainer;
    /**
     * Both ad objects stay null when the app is ad-free, because initMopubAds is then never
     * called; onDestroy relies on that with its null checks.
     */
    private MoPubView mopubBanner;
    private MoPubInterstitial interstitialAd;

    /**
     * Created lazily by the first prepareConfirmDialog call and reused afterwards; it is null
     * until some dialog has been prepared.
     */
    private ConfirmDialog confirmDialog;
    /**
     * Rebuilt by loadThemeInfo. Its type field holds a KeyCombo constant name that is parsed with
     * valueOf at each use, so it must exactly match an enum name.
     */
    private ThemeTypeInformation themeInfo;
    /**
     * One handler shared by the activate and promotion views, which it tells apart by view id.
     */
    private ClickHandler clickHandler = new ClickHandler();

    private RelativeLayout previewContainer;
    private ViewPager previewPager;
    private CirclePageIndicator pageIndicator;
    private PreviewAdapter previewAdapter;
    /**
     * Registered on both the pager and the page indicator; every callback in it is empty.
     */
    private PageChangeListener pageListener = new PageChangeListener();
    /**
     * Any request still in flight through this client is cancelled in onPause.
     */
    private AsyncHttpClient httpClient;
    private View promotionView;

    /**
     * Resource names probed in onCreate; their order sets the page order, and a name with no
     * matching resource is skipped. For example, if preview_5 does not exist, the gallery has four
     * pages with preview_3 at index 2.
     */
    private String[] previewNames = new String[]{
            "preview_1",
            "preview_2",
            "preview_5",
            "preview_3",
            "preview_4"
    };
    /**
     * Resolved resource ids, filled once in onCreate, read by PreviewAdapter for both count and
     * images, and cleared in onDestroy.
     */
    private List<Integer> previewImageIds = new ArrayList<Integer>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so the anonymous listeners created later can reach the activity as a Context.
        activity = MainActivity.this;
        setContentView(R.layout.activity_main);

        bannerContainer = (FrameLayout) findViewById(R.id.mopub_banner_view);


        // A launch from the message notification skips the splash screen. Because onActivityResult
        // only acts on the splash's request code 0, that path also skips the analytics service
        // start and the consent dialog.
        boolean fromNotification = getIntent().getBooleanExtra("from_message_notification", false);
        if (!fromNotification) {
            startActivityForResult(new Intent(this, SplashActivity.class), 0);
        }


        // Created here before any onPause, which unconditionally calls cancelAllRequests on it.
        httpClient = new AsyncHttpClient();
        // Must run before the type override below and before any dialog or launch, since all of
        // them read themeInfo.
        loadThemeInfo();
        findViewById(R.id.active).setOnClickListener(clickHandler);

        promotionView = findViewById(R.id.promotion);
        promotionView.setOnClickListener(clickHandler);

        com.umeng.a.a_2.a().a(MainActivity.this);
        // Ads are set up only for builds that are not ad-free; otherwise the ad fields stay null
        // and the banner container keeps its layout visibility.
        if (!AppUtils.isAdFree(this)) {
            initMopubAds();
        }

        // Only names that resolve to a nonzero resource id are kept, so the pager count can be
        // lower than the number of names.
        for (int i = 0; i < previewNames.length; i++) {
            int resId = AppUtils.getResourceId(this, previewNames[i]);
            if (resId != 0) {
                previewImageIds.add(resId);
            }
        }

        previewPager = (ViewPager) findViewById(R.id.preview_pager);
        // Keeps up to three pages on each side of the current one alive. With at most five
        // previews, every page stays instantiated once the middle page is shown.
        previewPager.setOffscreenPageLimit(3);
        // The margin dimension is truncated to whole pixels by the int cast, e.g. 12.75 becomes
        // 12.
        previewPager.setPageMargin((int)getResources().getDimension(R.dimen.layout_item_margin));
        previewAdapter = new PreviewAdapter();
        previewPager.setAdapter(previewAdapter);
        previewPager.setOnPageChangeListener(pageListener);
        previewContainer = (RelativeLayout) findViewById(R.id.preview_pager_container);
        // Touches on the surrounding container are forwarded so the side previews can be swiped too
        previewContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return previewPager.dispatchTouchEvent(event);
            }
        });
        pageIndicator = (CirclePageIndicator) findViewById(R.id.circle_page_indicator);
        pageIndicator.setViewPager(previewPager);
        pageIndicator.setOnPageChangeListener(pageListener);
        // The build's theme type comes from a string resource, uppercased so it matches the
        // KeyCombo constant names that valueOf requires.
        KeyCombos.KeyCombo themeType = KeyCombos.KeyCombo.valueOf(getString(R.string.theme_type).toUpperCase());
        // For an ad-free install whose built-in type is not K, the in-memory type is forced to
        // keyboard only, overriding even a stored preference. It is not written back, so
        // loadThemeInfo would restore the stored value.
        if (themeType != KeyCombos.KeyCombo.K && AppUtils.isAdFree(this)) {
            themeInfo.type = "K";
        }

        // On a notification launch the message install prompt opens at once, whatever the combo is
        // and whether the message app is already installed.
        if (fromNotification) {
            showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_PRE_OP);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // The boot extra stays on the launch intent, so a prepared dialog is shown again on every
        // resume of this instance.
        boolean shouldShowConfirmDialog = getIntent().getBooleanExtra("intent_extras_boot_completed", false);
        // confirmDialog is null until prepareConfirmDialog has run once, so a boot launch with no
        // dialog prepared yet shows nothing here.
        if (shouldShowConfirmDialog && confirmDialog != null) {
            confirmDialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing true also interrupts requests that are already running, so nothing started on
        // this screen keeps working while it is paused.
        httpClient.cancelAllRequests(true);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Central reaction to ConfirmDialog buttons, reached both from the dialog's action listener
     * and from its cancel listener, which forwards the dialog's current type.
     */
    private void handleDialogAction(int dialogType) {
        // The cancel path opens the keyboard theme manager whenever any of the three keyboard
        // packages is installed, whatever kind of app the dialog was about. For example,
        // cancelling the message prompt while a fallback keyboard is present still opens that
        // keyboard's theme manager.
        if (dialogType == DIALOG_TYPE_CANCEL) {
            confirmDialog.dismiss();
            if (AppUtils.isAppInstalled(this, themeInfo.keyboard) || AppUtils.isAppInstalled(this, EMOJI_KEYBOARD_KK_PKG_NAME) || AppUtils.isAppInstalled(this, EMOJI_KEYBOARD_FRIENDLY_PKG_NAME)) {
                launchThemeManager(KEYBOARD_TYPE);
            }
        } else if (dialogType == DIALOG_TYPE_OK) {
            switch (KeyCombos.KeyCombo.valueOf(themeInfo.type)) {
                case KM:
                case KMC:
                case KMCT:
                case KCM:
                case KT:
                case KC:
                case KMT:
                case K:
                    launchThemeManager(KEYBOARD_TYPE);
                    break;
                case CT:
                case CK:
                case CM:
                case CKM:
                case C:
                case CMK:
                    launchThemeManager(CALLER_ID_TYPE);
                    break;
                case MCK:
                case MKC:
                case MC:
                case MT:
                case M:
                case MK:
                    launchThemeManager(MESSAGE_TYPE);
                    break;
                case T:
                    launchThemeManager(TEXTFUN_TYPE);
                    break;
            }
            // Dismissed only after the launch call, so the dialog stays up until startActivity has
            // returned or failed.
            confirmDialog.dismiss();
        } else {
            confirmDialog.dismiss();
            showInterstitialAndExit();
        }
    }

    /**
     * Fills the shared ConfirmDialog for one app kind and content kind. The target package set at
     * the end is what the install button later opens in the store.
     */
    private void prepareConfirmDialog(int type, int messageContentType) {

        String title, description, packageName;
        // imageResId is overwritten in every branch below; defaultImageResId matters only for BACK
        // content.
        int imageResId = R.drawable.publicity_picture;
        int defaultImageResId = R.drawable.dialog_textfun_img;

        // Each branch picks title, description, target package and image by kind; an unknown kind
        // gets the keyboard values.
        if (type == MESSAGE_TYPE) {
            title = getString(R.string.message_confirm_dialog_title);
            description = getString(R.string.message_confirm_dialog_description);
            packageName = themeInfo.message;
            imageResId = R.drawable.dialog_image;
        } else if (type == KEYBOARD_TYPE) {
            title = getString(R.string.keyboard_confirm_dialog_title);
            description = getString(R.string.keyboard_confirm_dialog_description);
            packageName = themeInfo.keyboard;
            imageResId = R.drawable.publicity_picture;
        } else if (type == CALLER_ID_TYPE) {
            title = getString(R.string.caller_id_confirm_dialog_title);
            description = getString(R.string.caller_id_confirm_dialog_description);
            packageName = themeInfo.callerId;
            imageResId = R.drawable.dialog_caller_id_img;
        } else if (type == TEXTFUN_TYPE) {
            title = getString(R.string.textfun_confirm_dialog_title);
            description = getString(R.string.textfun_confirm_dialog_description);
            packageName = themeInfo.textFun;
            imageResId = R.drawable.dialog_textfun_img;
        } else {
            title = getString(R.string.keyboard_confirm_dialog_title);
            description = getString(R.string.keyboard_confirm_dialog_description);
            packageName = themeInfo.keyboard;
            imageResId = R.drawable.publicity_picture;
        }


        // Leaving the screen keeps the title but swaps in the back description and the exit image.
        // The text app has no separate exit image, so its normal image is reused because
        // defaultImageResId is set to imageResId.
        if (messageContentType == CONTENT_TYPE_BACK) {
            if (type == MESSAGE_TYPE) {
                description = getString(R.string.message_confirm_dialog_back_description);
                defaultImageResId = R.drawable.dialog_image_exit;
            } else if (type == KEYBOARD_TYPE) {
                description = getString(R.string.keyboard_confirm_dialog_back_description);
                defaultImageResId = R.drawable.publicity_picture_exit;
            } else if (type == CALLER_ID_TYPE) {
                description = getString(R.string.caller_id_confirm_dialog_back_description);
                defaultImageResId = R.drawable.dialog_caller_id_img_exit;
            } else if (type == TEXTFUN_TYPE) {
                description = getString(R.string.textfun_confirm_dialog_back_description);
                defaultImageResId = imageResId;
            } else {
                description = getString(R.string.keyboard_confirm_dialog_back_description);
                defaultImageResId = R.drawable.publicity_picture_exit;
            }
            imageResId = defaultImageResId;
        }


        // The first call builds the dialog and attaches its listeners once. Later calls only
        // replace the texts and the image, so the listeners keep reading this same field.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(this, title, description, getString(R.string.confirm_dialog_cancel), imageResId);
            confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Back or outside dismissal is routed like a button press, using whatever
                    // action type the dialog reports at that moment.
                    handleDialogAction(confirmDialog.getDialogType());
                }
            });

            confirmDialog.setConfirmDialogListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onInstall() {
                    // Opens the store page for the package last set by setTargetPackage, then
                    // closes the dialog.
                    IntentUtils.launchAppMarket(activity, confirmDialog.getTargetPackage());
                    confirmDialog.dismiss();
                }

                @Override
                public void onDialogAction(int dialogType) {
                    handleDialogAction(dialogType);

                }
            });
        } else {
            confirmDialog.setTitleText(title);
            confirmDialog.setDescription(description);
            confirmDialog.setCancelText(getString(R.string.confirm_dialog_cancel));
            confirmDialog.setImageResource(imageResId);
        }
        // Set on both the create and the update path, so the content kind and target package
        // always match the most recently prepared kind.
        confirmDialog.setContentType(messageContentType);
        confirmDialog.setTargetPackage(packageName);

    }

    /**
     * Builds a fresh ThemeTypeInformation from default preferences. The type defaults to the
     * uppercased theme_type resource and each package defaults to its constant above.
     */
    private void loadThemeInfo() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        themeInfo = new ThemeTypeInformation();
        themeInfo.type = settings.getString(PREF_THEME_TYPE, getString(R.string.theme_type).toUpperCase());
        themeInfo.keyboard = settings.getString(PREF_KEYBOARD_PKG_NAME, EMOJI_KEYBOARD_PKG_NAME);
        themeInfo.message = settings.getString(PREF_MESSAGE_PKG_NAME, MESSAGE_PKG_NAME);
        themeInfo.callerId = settings.getString(PREF_CALLER_ID_PKG_NAME, CALLER_ID_PKG_NAME);
        themeInfo.textFun = settings.getString(PREF_TEXTFUN_ID_PKG_NAME, TEXTFUN_PKG_NAME);
    }

    /**
     * The letters of the combo name list the companion apps in order, and the first letter is the
     * primary app. The first app that is not installed gets a dialog, PRE_OP for the primary app
     * and CONTINUE_OP for the others. Only when every listed app is present does the primary app's
     * theme manager open. Example: for KMC with the keyboard and message apps installed but the
     * caller id app missing, a CALLER_ID_TYPE dialog with CONTINUE_OP content appears.
     */
    private void checkThemeStatus() {
        KeyCombos.KeyCombo themeType = KeyCombos.KeyCombo.valueOf(themeInfo.type);
        switch (themeType) {
            // Single-app combos either launch directly or show the primary PRE_OP prompt.
            case M:
                if (AppUtils.isAppInstalled(this, themeInfo.message)) {
                    launchThemeManager(MESSAGE_TYPE);
                } else {
                    showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_PRE_OP);
                }
                break;
            // In each multi-app case the last branch tests an app already known to be installed,
            // so it is reached exactly when all listed apps are present.
            case MK:
                if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                    showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_PRE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                    showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (AppUtils.isAppInstalled(this, themeInfo.message)) {
                    launchThemeManager(MESSAGE_TYPE);
                }
                break;
            case MC:
                if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                    showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_PRE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                    showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (AppUtils.isAppInstalled(this, themeInfo.message)) {
                    launchThemeManager(MESSAGE_TYPE);
                }
                break;
            case MKC:
                if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                    showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_PRE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                    showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                    showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (AppUtils.isAppInstalled(this, themeInfo.message)) {
                    launchThemeManager(MESSAGE_TYPE);
                }
                break;
            case MCK:
                if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                    showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_PRE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                    showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                    showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (AppUtils.isAppInstalled(this, themeInfo.message)) {
                    launchThemeManager(MESSAGE_TYPE);
                }
                break;
            case MT:
                if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                    showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_PRE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.textFun)) {
                    showConfirmDialog(TEXTFUN_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (AppUtils.isAppInstalled(this, themeInfo.message)) {
                    launchThemeManager(MESSAGE_TYPE);
                }
                break;
            // Keyboard-first combos check only the configured keyboard package here, not the two
            // fallbacks that launchThemeManager would accept.
            case K:
                if (AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                    launchThemeManager(KEYBOARD_TYPE);
                } else {
                    showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_PRE_OP);
                }
                break;
            case KM:
                if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                    showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_PRE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                    showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                    launchThemeManager(KEYBOARD_TYPE);
                }
                break;
            case KC:
                if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                    showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_PRE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                    showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                    launchThemeManager(KEYBOARD_TYPE);
                }
                break;
            case KCM:
                if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                    showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_PRE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                    showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                    showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                    launchThemeManager(KEYBOARD_TYPE);
                }
                break;
            case KMC:
                if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                    showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_PRE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                    showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                    showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                    launchThemeManager(KEYBOARD_TYPE);
                }
                break;
            case KT:
                if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                    showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_PRE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.textFun)) {
                    showConfirmDialog(TEXTFUN_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                    launchThemeManager(KEYBOARD_TYPE);
                }
                break;
            case KMT:
                if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                    showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_PRE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                    showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.textFun)) {
                    showConfirmDialog(TEXTFUN_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                    launchThemeManager(KEYBOARD_TYPE);
                }
                break;
            case KMCT:
                if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                    showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_PRE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                    showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                    showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.textFun)) {
                    showConfirmDialog(TEXTFUN_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                    launchThemeManager(KEYBOARD_TYPE);
                }
                break;
            // Caller-id-first combos open the caller id theme manager once their listed apps are
            // all installed.
            case C:
                if (AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                    launchThemeManager(CALLER_ID_TYPE);
                } else {
                    showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_PRE_OP);
                }
                break;
            case CM:
                if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                    showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_PRE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                    showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                    launchThemeManager(CALLER_ID_TYPE);
                }
                break;
            case CK:
                if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                    showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_PRE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                    showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                    launchThemeManager(CALLER_ID_TYPE);
                }
                break;
            case CMK:
                if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                    showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_PRE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                    showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                    showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                    launchThemeManager(CALLER_ID_TYPE);
                }
                break;
            case CKM:
                if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                    showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_PRE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                    showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                    showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                    launchThemeManager(CALLER_ID_TYPE);
                }
                break;
            case CT:
                if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                    showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_PRE_OP);
                } else if (!AppUtils.isAppInstalled(this, themeInfo.textFun)) {
                    showConfirmDialog(TEXTFUN_TYPE, CONTENT_TYPE_CONTINUE_OP);
                } else if (AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                    launchThemeManager(CALLER_ID_TYPE);
                }
                break;
            // A text-app-only combo follows the same install-or-launch rule as the other
            // single-app combos.
            case T:
                if (AppUtils.isAppInstalled(this, themeInfo.textFun)) {
                    launchThemeManager(TEXTFUN_TYPE);
                } else {
                    showConfirmDialog(TEXTFUN_TYPE, CONTENT_TYPE_PRE_OP);
                }
                break;
        }
    }

    /**
     * Opens the companion app's theme manager with an explicit component intent, passing this
     * app's package name as the value of an app-specific extra key.
     */
    private void launchThemeManager(int type) {
        String appPkgName = null;
        String className = null;
        String extraKey = null;
        // For the keyboard, the configured package wins, then the two fallbacks in order. If none
        // is installed, the configured package is used anyway, and the start then fails inside the
        // try block below.
        if (type == KEYBOARD_TYPE) {
            if (AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                appPkgName = themeInfo.keyboard;
                className = "emoji.keyboard.emoticonkeyboard.kbd.ThemeManagerNew";
                extraKey = "emoji.keyboard.emoticonkeyboard.ApplyTheme";
            } else if (AppUtils.isAppInstalled(this, EMOJI_KEYBOARD_KK_PKG_NAME)) {
                appPkgName = EMOJI_KEYBOARD_KK_PKG_NAME;
                className = "com.kitkatandroid.keyboard.kbd.ThemeManagerNew";
                extraKey = "com.kitkatandroid.keyboard.ApplyTheme";
            } else if (AppUtils.isAppInstalled(this, EMOJI_KEYBOARD_FRIENDLY_PKG_NAME)) {
                appPkgName = EMOJI_KEYBOARD_FRIENDLY_PKG_NAME;
                className = "com.emojifamily.emoji.keyboard.kbd.ThemeManagerNew";
                extraKey = "com.emojifamily.emoji.keyboard.ApplyTheme";
            } else {
                appPkgName = themeInfo.keyboard;
                className = "emoji.keyboard.emoticonkeyboard.kbd.ThemeManagerNew";
                extraKey = "emoji.keyboard.emoticonkeyboard.ApplyTheme";
            }
        } else if (type == MESSAGE_TYPE) {
            appPkgName = themeInfo.message;
            className = "com.link.messages.sms.ui.settings.theme.ThemeManagerNew";
            extraKey = "com.link.messages.sms.ApplyTheme";
        } else if (type == CALLER_ID_TYPE) {
            appPkgName = themeInfo.callerId;
            className = "com.mavl.theme.ThemeManagerNew";
            extraKey = "caller.id.phone.number.block.ApplyTheme";
        } else if (type == TEXTFUN_TYPE) {
            appPkgName = themeInfo.textFun;
            className = "com.link.messages.sms.ui.settings.theme.ThemeManagerNew";
            extraKey = "com.textfun.text.free.call.ApplyTheme";
        } else {
            appPkgName = themeInfo.keyboard;
            className = "emoji.keyboard.emoticonkeyboard.kbd.ThemeManagerNew";
            extraKey = "emoji.keyboard.emoticonkeyboard.ApplyTheme";
        }

        // FLAG_ACTIVITY_NEW_TASK starts the theme manager in its own task. A missing package or
        // class throws, and the exception is only logged at debug level, so the user sees nothing.
        try {
            Intent intent = new Intent();
            intent.setClassName(appPkgName, className);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(extraKey, getPackageName());
            startActivity(intent);
        } catch (Exception e) {
            Log.d(logTag, e.getMessage());
        }
    }

    /**
     * Preparing first guarantees confirmDialog exists before show is called.
     */
    private void showConfirmDialog(int type, int messageContentType) {
        prepareConfirmDialog(type, messageContentType);
        confirmDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the interstitial only when one is loaded, then calls the base back behaviour directly.
     * This skips this class's onBackPressed, so the install prompts cannot loop. If an
     * interstitial shows, its click and dismiss callbacks call finish as well.
     */
    public void showInterstitialAndExit() {


        if (!AppUtils.isAdFree(this)) {
            if (interstitialAd != null && interstitialAd.isReady()) {
                interstitialAd.show();
            }
        }

        super.onBackPressed();
    }

    /**
     * Loads the interstitial as soon as the screen is created, so it has a chance to be ready by
     * the time the user leaves.
     */
    private void initMopubAds() {
        interstitialAd = new MoPubInterstitial(this, getString(R.string.mopub_out_interstital_ad_id));
        interstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {

            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {

            }

            @Override
            public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {

            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
                // Clicking or closing the interstitial ends this activity, since it was shown on
                // the way out.
                finish();
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
                finish();
            }
        });
        interstitialAd.load();

        // The banner view is the same view bannerContainer refers to, so its visibility callbacks
        // act on the banner itself.
        mopubBanner = (MoPubView) findViewById(R.id.mopub_banner_view);
        mopubBanner.setAdUnitId(getString(R.string.mopub_banner_ad_id));
        mopubBanner.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView moPubView) {
                // The banner is shown only once an ad has loaded and is removed from layout on
                // failure.
                bannerContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
                Log.e("MoPub", "Banner error: "+moPubErrorCode.toString());
                bannerContainer.setVisibility(View.GONE);
            }

            @Override
            public void onBannerClicked(MoPubView moPubView) {

            }

            @Override
            public void onBannerExpanded(MoPubView moPubView) {

            }

            @Override
            public void onBannerCollapsed(MoPubView moPubView) {

            }
        });
        mopubBanner.loadAd();
    }

    /**
     * When AppUtils.shouldPromptOnExit allows it, the check order matches checkThemeStatus but
     * with BACK content. Each prompt returns early and leaves the activity open; only when every
     * listed app is installed does it continue to the interstitial and exit. Otherwise the plain
     * back behaviour applies.
     */
    @Override
    public void onBackPressed() {



        if (AppUtils.shouldPromptOnExit(this)) {
            // Ask for the first companion app of the combo that is still missing before leaving
            switch (KeyCombos.KeyCombo.valueOf(themeInfo.type)) {
                case K:
                    if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)){
                        showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }

                    break;
                case KM:
                    if (!AppUtils.isAppInstalled(this, themeInfo.keyboard) ) {
                        showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.message) ) {
                        showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    break;
                case KC:
                    if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                        showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                        showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    break;

                case KCM:
                    if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                        showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                        showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                        showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    break;

                case KMC:
                    if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                        showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                        showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                        showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    break;

                case KMCT:
                    if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                        showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                        showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                        showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.textFun)) {
                        showConfirmDialog(TEXTFUN_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    break;

                case KT:
                    if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                        showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.textFun)) {
                        showConfirmDialog(TEXTFUN_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    break;

                case KMT:
                    if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                        showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                        showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.textFun)) {
                        showConfirmDialog(TEXTFUN_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    break;


                // Message-first combos check the message app first, then the remaining letters in
                // name order, matching checkThemeStatus.
                case M:
                    if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                        showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    break;
                case MK:
                    if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                        showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                        showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    break;
                case MC:
                    if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                        showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                        showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    break;
                case MKC:
                    if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                        showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                        showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                        showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    break;
                case MCK:
                    if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                        showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                        showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                        showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    break;
                case MT:
                    if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                        showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.textFun)) {
                        showConfirmDialog(TEXTFUN_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    break;

                // Caller-id-first combos follow their letter order as well, e.g. CKM checks the
                // caller id app, then the keyboard, then the message app.
                case CKM:
                    if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                        showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                        showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                        showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    break;
                case CMK:
                    if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                        showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                        showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                        showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    break;
                case CM:
                    if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                        showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.message)) {
                        showConfirmDialog(MESSAGE_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    break;

                case CK:
                    if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                        showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.keyboard)) {
                        showConfirmDialog(KEYBOARD_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    break;

                case CT:
                    if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                        showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    if (!AppUtils.isAppInstalled(this, themeInfo.textFun)) {
                        showConfirmDialog(TEXTFUN_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    break;

                case C:
                    if (!AppUtils.isAppInstalled(this, themeInfo.callerId)) {
                        showConfirmDialog(CALLER_ID_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    break;
                case T:
                    if (!AppUtils.isAppInstalled(this, themeInfo.textFun)) {
                        showConfirmDialog(TEXTFUN_TYPE, CONTENT_TYPE_BACK);
                        return;
                    }
                    break;
            }

            // Reached only when no prompt returned early, i.e. every app of the combo is installed
            // or the combo matched no case.
            showInterstitialAndExit();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Ad objects are released under the same ad-free condition they were created under, and
        // the null checks cover a destroy before creation finished.
        if (!AppUtils.isAdFree(this)) {
            if (interstitialAd != null) {
                interstitialAd.destroy();
            }
            if (mopubBanner != null) {
                mopubBanner.destroy();
            }
        }
        // Clearing the ids makes the adapter count zero for anything that still queries it after
        // destruction.
        if (previewImageIds != null && !previewImageIds.isEmpty()) {
            previewImageIds.clear();
        }
        super.onDestroy();
    }

    /**
     * Request code 0 is the splash screen started in onCreate, and its result code is ignored.
     * From Android O on, starting a service from the background requires startForegroundService,
     * which then obliges the service to call startForeground promptly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            Intent analyticServiceIntent = new Intent(this, AnalyticService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(analyticServiceIntent);
            } else {
                startService(analyticServiceIntent);
            }
            // The consent dialog follows the service start and shows only if it has not been
            // answered before.
            showPlacedDialog();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionHelper turns the raw arrays into the granted and denied callbacks below.
        PermissionHelper.dispatchPermissionResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Acts only when the first permission of AppUtils.PERMISSIONS is among those just granted,
        // the full set is now held, and the request came from requestStoragePermission.
        if (perms.contains(AppUtils.PERMISSIONS[0]) && PermissionHelper.hasPermissions(this, AppUtils.PERMISSIONS)) {
            if (requestCode == PERMISSION_REQUEST_CODE) {

            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // The mirror condition: the first permission was denied and the full set is still not
        // held.
        if (perms.contains(AppUtils.PERMISSIONS[0]) && !PermissionHelper.hasPermissions(this, AppUtils.PERMISSIONS)) {
            if (requestCode == PERMISSION_REQUEST_CODE) {

            }
        }
    }

    /**
     * Shows the consent dialog at most until either button is pressed, since both set
     * KEY_PLACED_ALERT_DIALOG_IS_SHOW. It is not cancelable, so back or outside taps cannot close
     * it without a choice.
     */
    private void showPlacedDialog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean isAlertShown = prefs.getBoolean(KEY_PLACED_ALERT_DIALOG_IS_SHOW, false);
        if (!isAlertShown){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View customLayout = LayoutInflater.from(this).inflate(R.layout.placed_alert_dialog, null);

            String message2Link = "http://www.app-policy.example/xn/PrivacyPolicy.html";
            // Wraps the link text in an anchor; Html.fromHtml turns it into a URL span, and
            // LinkMovementMethod below makes that span tappable.
            String source = "<a href='" + message2Link + "'>" + (activity.getString(R.string.alert_dialog_message_link2)) + "</a>";
            final Spanned spannedLink2 = Html.fromHtml(source);

            TextView tv = (TextView) customLayout.findViewById(R.id.placed_alert_dialog_message_link2);
            tv.setText(spannedLink2);
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            builder.setView(customLayout);

            builder.setCancelable(false);

            // The typeface is loaded from assets each time the dialog is built and is applied to
            // the main message only.
            Typeface typeface = Typeface.createFromAsset(getAssets(), "font/Roboto-Light.ttf");
            TextView messageTextView = (TextView) customLayout.findViewById(R.id.placed_alert_dialog_message);
            messageTextView.setTypeface(typeface);

            // The buttons live in the custom layout rather than the builder, so each one keeps
            // this returned dialog to dismiss it by hand.
            final AlertDialog dialog = builder.show();

            Button negativeButton = (Button) customLayout.findViewById(R.id.placed_alert_dialog_button_negative);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The negative button registers the user with PlacedAgent, records that
                    // registration is allowed, and then asks for the storage permissions.
                    PlacedAgent.registerUser(MainActivity.this);
                    dialog.dismiss();
                    PreferenceManager.getDefaultSharedPreferences(activity)
                            .edit()
                            .putBoolean(KEY_PLACED_ALERT_DIALOG_IS_SHOW, true)
                            .apply();
                    PreferenceManager.getDefaultSharedPreferences(activity)
                            .edit()
                            .putBoolean("kk_keyboard_placed_ok_to_register", true)
                            .apply();

                    // Runs after the dialog is dismissed, so the system permission prompt is not
                    // stacked on top of it.
                    requestStoragePermission();
                }
            });

            Button positiveButton = (Button) customLayout.findViewById(R.id.placed_alert_dialog_button_positive);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The positive button only marks the dialog as answered and stores the current
                    // time in milliseconds under KEY_PLACED_CANCEL_BEGIN; it does not register the
                    // user.
                    dialog.dismiss();
                    PreferenceManager.getDefaultSharedPreferences(activity)
                            .edit()
                            .putBoolean(KEY_PLACED_ALERT_DIALOG_IS_SHOW, true)
                            .apply();
                    PreferenceManager.getDefaultSharedPreferences(activity)
                            .edit()
                            .putLong(KEY_PLACED_CANCEL_BEGIN, System.currentTimeMillis())
                            .apply();
                }
            });
        }
    }

    /**
     * Requests the permission set only when it is not already fully held; the answer returns
     * through onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
     */
    private void requestStoragePermission() {
        if (!PermissionHelper.hasPermissions(this, AppUtils.PERMISSIONS)) {
            PermissionHelper.requestPermissions(
                    this,
                    PERMISSION_REQUEST_CODE,
                    AppUtils.PERMISSIONS);
        }
    }

    /**
     * Routes taps by view id: the activate view runs the install-or-launch walk in
     * checkThemeStatus, and the promotion view opens a publisher search in the store.
     */
    private class ClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.active:
                    checkThemeStatus();
                    break;
                case R.id.promotion:
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://search?q=pub:Sample Studio"));
                    // Without a store app to handle the market scheme, ActivityNotFoundException
                    // is caught and printed, and nothing else happens.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Serves one ImageView per resolved preview id; the view itself is the key object, which is
     * why isViewFromObject compares by identity.
     */
    class PreviewAdapter extends PagerAdapter {
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return previewImageIds.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns null for positions past the current count rather than indexing out of range,
            // e.g. after onDestroy has cleared the list.
            if (position >= getCount()) {
                return null;
            }

            // A new view is created for every instantiation, and destroyItem removes it from the
            // pager again, so no page view is recycled.
            ImageView imageView = new ImageView(activity);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imageView.setImageResource(previewImageIds.get(position));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setLayoutParams(layoutParams);

            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page whenever the data set is reported
            // as changed.
            return POSITION_NONE;
        }
    }

    /**
     * Registered on both the pager and the indicator; every callback is empty, so page changes
     * have no effect beyond the indicator's own display.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {


        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
        }
    }
}
