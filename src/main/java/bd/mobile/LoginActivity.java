/*
 * Runs a sign-in screen with four views in one layout: an intro chooser, login, sign-up and
 * forgot-password forms. It swaps these LinearLayout forms with slide animations and records the
 * settled one in CURRENT_SCREEN. Login and sign-up trim the email and password and post them
 * through RestClient to the user URL with a query flag. A JSON reply with a positive success value
 * is stored in a local User record, three Sync calls start, and the activity finishes three
 * seconds later. Errors appear in the message panel of the current screen. Form listeners are
 * attached only when the options menu is created.
 */
package bd.mobile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import bd.mobile.db.User;
import bd.mobile.helpers.Helper;
import bd.mobile.helpers.RestClient;
import bd.mobile.helpers.Sync;
import bd.mobile.ui.FontCache;

import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.nio.charset.Charset;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all per-screen state in this activity. The form views are looked up again by id whenever
 * they are needed, not cached in fields.
 */
public class LoginActivity extends ActionBarActivity {

    /**
     * Fetched from the application in onCreate and passed back to it for page tracking.
     */
    private Tracker             googleTracker;
    private Helper              helper;
    private Sync                syncHelper;
    private Context             context;
    private Menu                menu;
    /**
     * These four values are the only ones stored in CURRENT_SCREEN, and the switches in this class
     * use them as keys.
     */
    private final int           INTRO_SCREEN        = 0;
    private final int           LOGIN_SCREEN        = 1;
    private final int           SIGNUP_SCREEN       = 2;
    private final int           FORGOT_PASSWORD_SCREEN = 3;
    /**
     * Set true only when the server reports a successful login or sign-up. onFinish reads it to
     * decide whether to close the activity.
     */
    private Boolean             status              = false;
    /**
     * Changes only when a slide animation ends, so during a slide it still names the outgoing
     * screen.
     */
    private int                 CURRENT_SCREEN      = INTRO_SCREEN;
    /**
     * Page name sent with the tracking call in onCreate.
     */
    String                      trackerBaseName     = "LoginActivity";

    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called right after super.onCreate so the custom open and close animations replace the
        // default window transition for this activity.
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        setContentView(R.layout.activity_login);

        context = this;
        // Casts the Application object, so the app's Application class must be a Helper or this
        // line throws ClassCastException.
        helper  = (Helper) getApplication();
        helper.setContext(context);
        syncHelper = new Sync(context);

        // Guards the title setup, since the support action bar can be absent for some themes.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.title_activity_login));
        }

        // On KitKat and later the layout extends under the status bar and the action bar gets a
        // transparent background. Older versions get the primary-coloured bar instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // Set full screen
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);

            getSupportActionBar().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.actionbar_transparent));

            // On Lollipop and later the window must draw its own system bar backgrounds, or
            // setStatusBarColor has no effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        }
        else getSupportActionBar().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.actionbar_primary));

        // The tracker comes from the shared Helper, so page views from this screen use the same
        // tracker as the rest of the app.
        googleTracker = helper.getTracker();
        helper.trackPage(googleTracker, trackerBaseName);
    }

    /**
     * Wires the typeface, the password toggle and every button listener. It is called from
     * onCreateOptionsMenu, so until then the buttons do nothing.
     */
    private void setupAuthenticationForms() {
        // Declared final because the anonymous click listeners below capture them.
        final LinearLayout loginForm    = (LinearLayout) findViewById(R.id.loginForm);
        final LinearLayout signupForm   = (LinearLayout) findViewById(R.id.signupForm);
        TextView logoName               = (TextView)     findViewById(R.id.logoName);
        Button showLoginForm            = (Button)       findViewById(R.id.showLoginForm);
        Button showSignupForm           = (Button)       findViewById(R.id.showSignupForm);
        Button loginButton              = (Button)       findViewById(R.id.loginButton);
        Button signupButton             = (Button)       findViewById(R.id.signupButton);
        Button forgotButton             = (Button)       findViewById(R.id.forgotButton);
        CheckBox showPasswordCheckBox   = (CheckBox)     findViewById(R.id.signupShowPassword);

        logoName.setTypeface(FontCache.get(Helper.getTitleBoldTypefaceString(), context));
        // The checkbox switches the sign-up password between plain text and masked text.
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                EditText signupPassword = (EditText) LoginActivity.this.findViewById(R.id.signupPassword);
                if (isChecked)     signupPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                else                signupPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Moves the cursor to the end of the text after the input type changes.
                signupPassword.setSelection(signupPassword.getText().length());
            }
        });

        // The intro buttons only start the slide to a form. Nothing is sent until the form's own
        // button is pressed.
        showLoginForm.setOnClickListener( new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                setupAuthenticationForm(loginForm, LOGIN_SCREEN);
            }
        });

        showSignupForm.setOnClickListener( new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                setupAuthenticationForm(signupForm, SIGNUP_SCREEN);
            }
        });

        loginButton.setOnClickListener( new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleLogin();
            }
        });

        signupButton.setOnClickListener( new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleSignup();
            }
        }) ;

        forgotButton.setOnClickListener( new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleForgotPassword();
            }
        }) ;
    }

    /**
     * Both fields are trimmed before checking, so input of only spaces counts as empty and shows
     * the invalid-values message. Surrounding spaces in the password are also dropped before it is
     * sent.
     */
    private void handleLogin() {
        EditText loginEmail         = (EditText) findViewById(R.id.loginEmail);
        EditText loginPassword      = (EditText) findViewById(R.id.loginPassword);
        String email                = String.valueOf(loginEmail.getText()).trim();
        String password             = String.valueOf(loginPassword.getText()).trim();

        if (email.length() == 0 || password.length() == 0) showAuthenticationMessage(getResources().getString(R.string.toast_not_valid_values));
        else {
            RequestParams requestParams = new RequestParams();
            requestParams.add("email", email);
            requestParams.add("password", password);
            // The same handler serves login and sign-up. Only the query flag differs: login=1
            // here, sign_up=1 in handleSignup.
            handleUserAuthentication(Helper.getUserUrl() + "?login=1", requestParams);
        }
    }

    private void handleSignup() {
        EditText signupEmail        = (EditText) findViewById(R.id.signupEmail);
        EditText signupPassword     = (EditText) findViewById(R.id.signupPassword);
        String email                = String.valueOf(signupEmail.getText()).trim();
        String password             = String.valueOf(signupPassword.getText()).trim();

        if (email.length() == 0 || password.length() == 0) showAuthenticationMessage(getResources().getString(R.string.toast_not_valid_values));
        else {
            RequestParams requestParams = new RequestParams();
            requestParams.add("email", email);
            requestParams.add("password", password);
            handleUserAuthentication(Helper.getUserUrl() + "?sign_up=1", requestParams);
        }
    }

    /**
     * Posts the credentials unless offline mode is on, in which case only the offline message is
     * shown. A new progress dialog is made for each request but is shown only after a positive
     * reply.
     */
    private void handleUserAuthentication(String url, RequestParams requestParams) {
        if (!helper.offlineModeEnabled()) {
            final ProgressDialog authDialog = new ProgressDialog(context);
            RestClient.post(url, requestParams, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // The response bytes are decoded as UTF-8 before JSON parsing.
                    String  result      = new String(response, Charset.forName("UTF-8"));
                    try {
                        JSONObject userJson = new JSONObject(result);
                        // getInt throws JSONException when the field is missing or not numeric.
                        // The catch block then shows the connection error instead of a server
                        // message.
                        int success         = userJson.getInt("success");
                        if (success > 0) {
                            authDialog.setMessage("logging in, please wait ... ");
                            authDialog.show();
                            String email    = userJson.getString("email");
                            String name     = userJson.getString("name");
                            String picture  = userJson.getString("picture");
                            // The server sends user_id as a string, so it is parsed to an int
                            // here.
                            int  user_id    = Integer.valueOf(userJson.getString("user_id"));
                            User user       = new User(context);
                            // Loads any existing local row for this id first. exists() then
                            // chooses between updating that row and inserting a new one.
                            user.loadByUserId(user_id);
                            user.setName(name);
                            user.setEmail(email);
                            user.setImage(picture);
                            user.setIs_app_user(1);
                            if (user.exists())  user.updateUser();
                            else {
                                // Only the insert path sets the user id explicitly before writing
                                // the record.
                                user.setUser_id(user_id);
                                user.insert();
                            }

                            // Starts three sync calls for the stored user. Two of them take the
                            // formatted timestamp from getYmdHisFormat, and all three pass true.
                            syncHelper.syncTerms(Helper.getYmdHisFormat(), user.getUser_id(), true);
                            syncHelper.syncModFlashcards(user.getUser_id(), true);
                            syncHelper.syncFavoriteFlashcards(Helper.getYmdHisFormat(), user.getUser_id(), true);
                            // Marks success so that onFinish schedules the close. The dialog stays
                            // on screen until then.
                            status = true;
                        }
                        else {
                            // A reply with success of zero or less carries error_message, which is
                            // shown on the current screen's panel.
                            String errorMessage = userJson.getString("error_message");
                            showAuthenticationMessage(errorMessage);
                        }
                    }
                    catch (JSONException e) {
                        authDialog.dismiss();
                        showAuthenticationMessage(getResources().getString(R.string.connection_error_message));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] errorResponse, Throwable e) {
                    // Covers HTTP errors and network failures alike with the same connection
                    // message.
                    showAuthenticationMessage(getResources().getString(R.string.connection_error_message));
                }

                @Override
                public void onRetry(int retryNo) {

                }

                // Runs after either onSuccess or onFailure. The activity closes only if status was
                // set.
                @Override
                public void onFinish() {
                    super.onFinish();
                    if (status) {
                        // The Handler binds to the looper of the thread running onFinish. After
                        // 3000 ms it dismisses the dialog and closes the activity.
                        Handler exitHandler = new Handler();
                        exitHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                authDialog.dismiss();
                                LoginActivity.this.finish();
                            }
                        }, 3000);
                    }
                }
            });
        } else showAuthenticationMessage(getResources().getString(R.string.offline_mode_error_message));
    }

    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target))      return false;
        else                                return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Sends a reset request for the entered email after checking it against isValidEmail.
     */
    private void handleForgotPassword() {
        EditText forgotEmail    = (EditText) findViewById(R.id.forgotEmail);
        String email            = String.valueOf(forgotEmail.getText()).trim();

        if (email.length() == 0 || !isValidEmail(email)) showAuthenticationMessage(getResources().getString(R.string.toast_not_valid_values));
        else {
            RequestParams requestParams = new RequestParams();
            requestParams.add("email", email);
            if (!helper.offlineModeEnabled()) {
                // The forgot_pw=1 flag selects the reset action on the same user URL.
                RestClient.post(Helper.getUserUrl() + "?forgot_pw=1", requestParams, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        // called before request is started
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] response) {
                        // Any successful HTTP response, whatever its body, hides the first phase
                        // of the form and shows the second.
                        final LinearLayout forgotFormPhaseOne = (LinearLayout) LoginActivity.this.findViewById(R.id.forgotFormPhaseOne);
                        final LinearLayout forgotFormPhaseTwo = (LinearLayout) LoginActivity.this.findViewById(R.id.forgotFormPhaseTwo);
                        forgotFormPhaseOne.setVisibility(View.GONE);
                        forgotFormPhaseTwo.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] errorResponse, Throwable e) {
                        // called when the request fails
                        showAuthenticationMessage(getResources().getString(R.string.connection_error_message));
                    }

                    @Override
                    public void onRetry(int retryNo) {
                        // called when request is retried
                    }
                });
            } else showAuthenticationMessage(getResources().getString(R.string.offline_mode_error_message));
        }
    }

    /**
     * Chooses the error panel that belongs to CURRENT_SCREEN. On the intro screen the default
     * branch keeps the login panel.
     */
    private void showAuthenticationMessage(String message) {
        LinearLayout errorMessage = (LinearLayout)  findViewById(R.id.errorMessageLogin);
        switch (CURRENT_SCREEN) {
            case LOGIN_SCREEN:
                errorMessage = (LinearLayout)   findViewById(R.id.errorMessageLogin);
                break;
            case SIGNUP_SCREEN:
                errorMessage = (LinearLayout)   findViewById(R.id.errorMessageSignup);
                break;
            case FORGOT_PASSWORD_SCREEN:
                errorMessage = (LinearLayout)   findViewById(R.id.errorMessageForgot);
                break;
            default:

        }
        errorMessage.setVisibility(View.VISIBLE);
        // Assumes the panel's first child is the TextView; another view there would make this cast
        // throw.
        TextView errorMessageText = (TextView) errorMessage.getChildAt(0);
        errorMessageText.setTypeface(FontCache.get(Helper.getDefaultTypefaceString(), context));
        errorMessageText.setText(message);
    }

    /**
     * Hides all three panels at once, whichever screen was showing.
     */
    private void hideAuthenticationMessage() {
        LinearLayout errorMessageLogin  = (LinearLayout) findViewById(R.id.errorMessageLogin);
        LinearLayout errorMessageSignup = (LinearLayout) findViewById(R.id.errorMessageSignup);
        LinearLayout errorMessageForgot = (LinearLayout) findViewById(R.id.errorMessageForgot);
        errorMessageLogin.setVisibility(View.GONE);
        errorMessageSignup.setVisibility(View.GONE);
        errorMessageForgot.setVisibility(View.GONE);
    }

    /**
     * Slides from the form that matches CURRENT_SCREEN to targetForm, then stores STATUS as the
     * new screen. If both forms have the same id, nothing happens, so tapping the current screen's
     * menu item again is ignored.
     */
    private void setupAuthenticationForm(final LinearLayout targetForm, final int STATUS) {
        LinearLayout currentForm;
        switch (CURRENT_SCREEN) {
            case LOGIN_SCREEN:
                currentForm = (LinearLayout) findViewById(R.id.loginForm);
                break;
            case SIGNUP_SCREEN:
                currentForm = (LinearLayout) findViewById(R.id.signupForm);
                break;
            case FORGOT_PASSWORD_SCREEN:
                currentForm =  (LinearLayout) findViewById(R.id.forgotForm);
                break;
            default:
                // The intro screen, and any other value, maps to the login-or-sign-up chooser as
                // the outgoing form.
                currentForm = (LinearLayout) findViewById(R.id.loginOrSignup);
        }
        final LinearLayout startForm = currentForm;
        // Example: from the intro, choosing login compares loginOrSignup with loginForm. The ids
        // differ, so the chooser slides out, and at the end CURRENT_SCREEN becomes 1 and the title
        // becomes title_login.
        if (startForm.getId() != targetForm.getId()) {
            Animation slideOutLeft  = AnimationUtils.loadAnimation(context, R.anim.anim_slide_out_left);
            final Animation slideInRight = AnimationUtils.loadAnimation(context, R.anim.anim_slide_in_right);
            slideOutLeft.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The incoming form starts its animation when the outgoing one starts, so both
                    // are visible and move together during the slide.
                    targetForm.startAnimation(slideInRight);
                    targetForm.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    startForm.setVisibility(View.GONE);
                    // The screen state and title change only once the outgoing form is hidden.
                    // This keeps the lookups in showAuthenticationMessage and onBackPressed tied
                    // to the form that was visible at the start.
                    CURRENT_SCREEN = STATUS;
                    updateTitle();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            startForm.startAnimation(slideOutLeft);
        }
    }

    private void updateTitle() {
        // The default title covers the intro screen, which has no case of its own.
        int stringResource = R.string.title_activity_login;
        switch (CURRENT_SCREEN) {
            case LOGIN_SCREEN:
                stringResource = R.string.title_login;
                break;
            case SIGNUP_SCREEN:
                stringResource = R.string.title_sign_up;
                break;
            case FORGOT_PASSWORD_SCREEN:
                stringResource = R.string.title_forgot_password;
                break;
            default:
        }
        String title = context.getResources().getString(stringResource);
        getSupportActionBar().setTitle(title);
    }


    /**
     * Reverses setupAuthenticationForm: the current form slides out to the right and the chooser
     * slides in from the left.
     */
    private void showIntroScreen() {
        final LinearLayout loginOrSignup            = (LinearLayout) findViewById(R.id.loginOrSignup);
        LinearLayout currentForm    = null;
        LinearLayout loginForm          = (LinearLayout) findViewById(R.id.loginForm);
        LinearLayout signupForm         = (LinearLayout) findViewById(R.id.signupForm);
        LinearLayout forgotPasswordForm = (LinearLayout) findViewById(R.id.forgotForm);

        // currentForm stays null on the intro screen, and then nothing is animated.
        if (CURRENT_SCREEN == LOGIN_SCREEN)             currentForm = loginForm;
        else if (CURRENT_SCREEN == SIGNUP_SCREEN)       currentForm = signupForm;
        else if (CURRENT_SCREEN == FORGOT_PASSWORD_SCREEN) currentForm = forgotPasswordForm;

        // On the intro screen currentForm is null, so neither the animation nor the message hiding
        // runs.
        if (currentForm != null) {
            final LinearLayout startForm = currentForm;
            Animation slideOutRight  = AnimationUtils.loadAnimation(context, R.anim.anim_slide_out_right);
            final Animation slideInLeft = AnimationUtils.loadAnimation(context, R.anim.anim_slide_in_left);
            slideOutRight.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    loginOrSignup.startAnimation(slideInLeft);
                    loginOrSignup.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    startForm.setVisibility(View.GONE);
                    CURRENT_SCREEN = INTRO_SCREEN;
                    updateTitle();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            startForm.startAnimation(slideOutRight);
            // Error panels are hidden as soon as the slide starts, not when it ends.
            hideAuthenticationMessage();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the closing transition that pairs with the opening one set in onCreate.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    @Override
    public void onBackPressed() {
        // Back returns from any form to the intro chooser. Only on the intro screen does it close
        // the activity.
        if (CURRENT_SCREEN != INTRO_SCREEN) showIntroScreen();
        else super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        MenuItem loginMenu = menu.findItem(R.id.action_login);
        loginMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                LinearLayout loginForm = (LinearLayout) LoginActivity.this.findViewById(R.id.loginForm);
                setupAuthenticationForm(loginForm, LOGIN_SCREEN);
                // Returning false lets the platform go on with its normal menu handling, including
                // onOptionsItemSelected.
                return false;
            }
        });

        MenuItem signupMenu = menu.findItem(R.id.action_signup);
        signupMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                LinearLayout signupForm = (LinearLayout) LoginActivity.this.findViewById(R.id.signupForm);
                setupAuthenticationForm(signupForm, SIGNUP_SCREEN);
                return false;
            }
        });

        MenuItem forgotPasswordMenu = menu.findItem(R.id.action_forgot_password);
        forgotPasswordMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                LinearLayout forgotPasswordForm = (LinearLayout) LoginActivity.this.findViewById(R.id.forgotForm);
                setupAuthenticationForm(forgotPasswordForm, FORGOT_PASSWORD_SCREEN);
                return false;
            }
        });

        // Kept in a field.
        this.menu = menu;

        // Form listeners are attached here, after the menu is inflated, which is the only place
        // this happens.
        setupAuthenticationForms();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the activity, and the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) this.finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // After finishing, hides the soft keyboard using the window token of the focused view, if
        // any view has focus.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
