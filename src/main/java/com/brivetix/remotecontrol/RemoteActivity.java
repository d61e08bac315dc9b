/*
 * Runs a phone client that activates a licence for this device, lists up to six saved computers,
 * and opens remote-control sessions to PCs. On the home path, onCreate loads the stored identity
 * and builds the home screen. Activation, computer listing and session creation each post to
 * RemoteApi on a three-thread pool and hand results back with runOnUiThread. When a session is
 * created, showSession builds the controls, video decoder, touch screen and RemoteSession, and
 * receive routes incoming packets by their first byte. The volatile session field and the
 * pairingGeneration counter are shared with worker threads, and they let long-running loops and
 * late callbacks notice that their session or activation attempt has been replaced.
 */
package com.brivetix.remotecontrol;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.view.WindowInsetsControllerCompat;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends ComponentActivity for the back-press dispatcher and the activity-result launcher; the
 * protected hooks createApi, pairedScreen and openPairedScreen switch the activity onto the
 * paired-screen path when overridden.
 */
public class RemoteActivity extends ComponentActivity {
  /**
   * Palette used by every built view: PRIMARY fills primary buttons, NEUTRAL fills secondary ones,
   * INK colours headings and the root, MUTED colours secondary text, and BG colours the home
   * scroll area.
   */
  private static final int PRIMARY = Color.rgb(91, 91, 214);
  private static final int INK = Color.rgb(23, 32, 51);
  private static final int MUTED = Color.rgb(102, 112, 133);
  private static final int BG = Color.rgb(244, 246, 250);
  private static final int NEUTRAL = Color.rgb(238, 241, 247);
  private RemoteApi api;
  private IdentityStore identity;
  private AppUpdater updater;
  /**
   * Three workers run the network calls and the polling loops; a pairing or saved-access poll
   * holds one worker for up to five minutes. The pool is shut down in onDestroy, after which
   * execute rejects new work.
   */
  private final ExecutorService tasks = Executors.newFixedThreadPool(3);
  /**
   * Main-thread handler used for delayed posts such as the clipboard retry and the reconnect
   * message; onDestroy clears everything queued on it.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  private LinearLayout root;
  private TextView status;
  private TextView licence;
  private Button activationButton;
  private AutoCompleteTextView remoteId;
  private EditText password;
  private LinearLayout savedRows;
  private TextView connectionStatus;
  private AlertDialog connectionDialog;
  private VideoDecoder decoder;
  private RemoteScreen screen;
  /**
   * Volatile because worker threads read it: saveComputer's polling loop stops once it no longer
   * holds the same session, and RemoteSession callbacks compare its id through isSession.
   */
  private volatile RemoteSession session;
  /**
   * Index into the five labels shown by quality(), from 0 to 4; showSession resets it to 2 and
   * sends it to the host in the ready callback.
   */
  private int quality = 2;
  /**
   * Display list from the latest type 9 message; displayGeneration stays 0 until one arrives,
   * which blocks input under protocol 3 and above.
   */
  private JSONArray displays = new JSONArray();
  private boolean screenInputAllowed = true;
  private boolean canControl;
  private SessionControls sessionControls;
  /**
   * Set while a saved-access request is being polled, so a second save cannot start; cleared in
   * the worker's finally block.
   */
  private volatile boolean saving;
  private int displayGeneration;
  /**
   * Bumped to cancel activation: activate's polling loop exits when the value no longer matches
   * the one it captured. activateLink, sign-out and onDestroy also bump it.
   */
  private volatile int pairingGeneration;
  private JSONObject licenceDetails;
  /**
   * True while a session-creation request is in flight; connect and connectionDialog return early
   * while it is set.
   */
  private boolean connecting;
  private Button connectButton;
  /**
   * Whether clipboard text is exchanged with the host. The flag sent to the host is 1 only when
   * this is true and control is granted; paired-screen mode starts with it off.
   */
  private boolean sharingClipboard = true;
  private final ClipboardDelivery clipboardDelivery = new ClipboardDelivery();
  private TextView sessionMessage;
  /**
   * Re-posts itself every second for the activity's lifetime, so a clipboard value the host has
   * not yet acknowledged keeps being offered through flushClipboard.
   */
  private final Runnable clipboardRetry = new Runnable() {
    @Override public void run() {
      flushClipboard();
      ui.postDelayed(this, 1000);
    }
  };
  private final ClipboardManager.OnPrimaryClipChangedListener
    clipboardListener = this::clipboardChanged;

  /**
   * Hook for a different RemoteApi; onCreate calls it before loading the identity into the
   * returned instance.
   */
  protected RemoteApi createApi() {
    return new RemoteApi();
  }

  /**
   * When true, onCreate skips the home screen and opens a session straight away, and closing that
   * session finishes the activity.
   */
  protected boolean pairedScreen() {
    return false;
  }

  /**
   * This default always throws, so without an override the paired path ends in homeError with the
   * generic failure text.
   */
  protected JSONObject openPairedScreen() throws Exception {
    throw new IOException("No paired screen grant.");
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    identity = new IdentityStore(this);
    updater = new AppUpdater(this, tasks);
    api = createApi();
    // Starts the one-second clipboard retry loop; onDestroy removes it with the other handler
    // callbacks.
    ui.postDelayed(clipboardRetry, 1000);
    // While a session is open, back asks for confirmation before closeSession; otherwise it
    // finishes the activity.
    getOnBackPressedDispatcher().addCallback(this,
      new OnBackPressedCallback(true) {
        @Override public void handleOnBackPressed() {
          if (session != null)
            new AlertDialog.Builder(RemoteActivity.this)
              .setMessage("End this remote session?")
              .setPositiveButton("End",
                (dialog, which) -> closeSession())
              .setNegativeButton("Keep connected", null).show();
          else finish();
        }
      });
    ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
      .addPrimaryClipChangedListener(clipboardListener);
    // Paired-screen path: clipboard sharing is turned off and only a status line is shown while
    // the session is opened on a worker.
    if (pairedScreen()) {
      sharingClipboard = false;
      setRoot(false);
      status = text("Connecting to your paired computer…", 16,
        Color.WHITE);
      root.addView(status);
      // openPairedScreen runs off the main thread; its result is handed back with runOnUiThread
      // because showSession builds views.
      tasks.execute(() -> {
        try {
          JSONObject created = openPairedScreen();
          runOnUiThread(() -> {
            // If the activity is already going away, the created session is ended on its own
            // thread, because onDestroy's shutdownNow would make tasks.execute reject the cleanup.
            if (isFinishing() || isDestroyed()) {
              new Thread(() -> endCreated(created),
                "Paired-screen-cleanup").start();
              return;
            }
            try {
              showSession(created);
            } catch (Exception error) {
              // When the views fail to build, the error is shown and the session the server
              // already created is ended, so it is not left open.
              homeError(error);
              tasks.execute(() -> endCreated(created));
            }
          });
        } catch (Exception error) {
          homeError(error);
        }
      });
      return;
    }
    // The warning stays non-null only when identity.load throws; it has to be applied after
    // showHome, because that is where status is created.
    String identityWarning = "Activate your licence again to restore this device's connection.";
    try {
      identity.load(api);
      identityWarning = null;
    } catch (Exception ignored) {
    }
    showHome();
    if (identityWarning != null) status.setText(identityWarning);
    // Only an activated device asks for its saved computers; drawSaved has already drawn six
    // disabled empty slots.
    if (api.activated()) refreshComputers();
  }

  /**
   * Converts dp to pixels with the screen density, rounded to the nearest pixel; for example, 10
   * dp at density 2.75 gives 27.5, which rounds to 28.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private GradientDrawable background(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    return drawable;
  }

  private LinearLayout vertical() {
    LinearLayout view = new LinearLayout(this);
    view.setOrientation(LinearLayout.VERTICAL);
    return view;
  }

  private LinearLayout row() {
    LinearLayout view = new LinearLayout(this);
    view.setOrientation(LinearLayout.HORIZONTAL);
    view.setGravity(Gravity.CENTER_VERTICAL);
    return view;
  }

  private TextView text(String value, int sp, int color) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setPadding(0, dp(5), 0, dp(5));
    return view;
  }

  /**
   * Secondary buttons get the neutral background and dark text. The overridden setEnabled dims a
   * disabled button to 45 % opacity. The minimum size of 44 dp in both directions keeps small
   * labels such as ⋮ and ↻ easy to tap.
   */
  private Button button(String label, boolean primary, Runnable action) {
    Button view = new Button(this) {
      @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.45f);
      }
    };
    view.setText(label);
    view.setTextSize(14);
    view.setAllCaps(false);
    view.setTextColor(primary ? Color.WHITE : INK);
    view.setBackground(background(primary ? PRIMARY : NEUTRAL, 10));
    view.setPadding(dp(12), dp(8), dp(12), dp(8));
    view.setMinHeight(dp(44));
    view.setMinWidth(dp(44));
    view.setMinimumWidth(dp(44));
    view.setOnClickListener(value -> action.run());
    return view;
  }

  /**
   * Adds a full-width child with a 10 dp gap below it; most home and dialog layouts are stacked
   * with this method.
   */
  private void add(LinearLayout parent, View child) {
    LinearLayout.LayoutParams params =
      new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = dp(10);
    parent.addView(child, params);
  }

  private LinearLayout card(LinearLayout parent, String title) {
    LinearLayout card = vertical();
    card.setPadding(dp(18), dp(14), dp(18), dp(14));
    card.setBackground(background(Color.WHITE, 14));
    TextView heading = text(title, 18, INK);
    heading.setTypeface(null, android.graphics.Typeface.BOLD);
    add(card, heading);
    add(parent, card);
    return card;
  }

  /**
   * Replaces the whole content view with a fresh dark vertical root; both the home screen and the
   * session screen start from this.
   */
  private void setRoot(boolean session) {
    root = vertical();
    root.setBackgroundColor(INK);
    // Pad the root by the system window insets so the areas behind the bars
    // and cutouts show the root colour.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(),
        insets.getSystemWindowInsetTop(),
        insets.getSystemWindowInsetRight(),
        insets.getSystemWindowInsetBottom());
      return insets;
    });
    setContentView(root);
    // A new root has not received insets yet, so they are requested explicitly for the padding
    // listener to run.
    root.requestApplyInsets();
    WindowInsetsControllerCompat controller =
      new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
    controller.setAppearanceLightStatusBars(false);
    // Light-bar appearance is turned off so the status and navigation icons stay readable against
    // the dark root.
    controller.setAppearanceLightNavigationBars(false);
  }

  /**
   * Rebuilds the home screen from scratch and drops the keep-screen-on flag that showSession sets,
   * so returning from a session lets the phone sleep again.
   */
  private void showHome() {
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setRoot(false);
    LinearLayout top = row();
    top.setPadding(dp(20), dp(12), dp(16), dp(12));
    top.setBackgroundColor(INK);
    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.ic_launcher);
    logo.setContentDescription("ZENTRIX Remote Control");
    top.addView(logo, new LinearLayout.LayoutParams(dp(38), dp(38)));
    top.addView(text("  ZENTRIX\n  Remote Control", 18, Color.WHITE),
      new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    top.addView(button("⋮", false, this::settings));
    root.addView(top);

    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(BG);
    LinearLayout content = vertical();
    content.setPadding(dp(16), dp(18), dp(16), dp(18));
    scroll.addView(content);
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    // The licence line starts with a generic text; refreshComputers later replaces it with the
    // holder name when the server sends one.
    licence = text(api.activated() ? "Licence activated"
      : "Activate your Remote Control licence", 14, MUTED);
    add(content, licence);
    activationButton = button("Activate my licence", true,
      this::activationOptions);
    activationButton.setVisibility(api.activated() ? View.GONE
      : View.VISIBLE);
    add(content, activationButton);

    connectButton = button("Connect to a computer", true,
      () -> connectionDialog(""));
    // Connecting needs an activated device; connectionBusy re-applies the same rule whenever a
    // request finishes.
    connectButton.setEnabled(api.activated()); add(content, connectButton);
    status = text("", 13, MUTED);
    status.setVisibility(View.GONE);
    // The status line is hidden while its text is empty and shown as soon as any code sets text,
    // so callers only need setText.
    status.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start,
                                              int count, int after) {}
      @Override public void onTextChanged(CharSequence value, int start,
                                          int before, int count) {
        status.setVisibility(value.length() == 0 ? View.GONE : View.VISIBLE);
      }
      @Override public void afterTextChanged(Editable value) {}
    });
    add(content, status);

    LinearLayout grid = vertical();
    grid.setPadding(dp(14), dp(14), dp(14), dp(14));
    grid.setBackground(background(Color.WHITE, 14));
    add(content, grid);
    LinearLayout gridHeader = row();
    TextView gridTitle = text("Saved computers", 18, INK);
    gridTitle.setTypeface(null, android.graphics.Typeface.BOLD);
    gridHeader.addView(gridTitle, new LinearLayout.LayoutParams(0,
      ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    gridHeader.addView(button("↻", false, this::refreshComputers));
    add(grid, gridHeader);
    savedRows = vertical();
    add(grid, savedRows);
    // Draws the six empty placeholder tiles at once, so the grid keeps its size until the computer
    // list arrives.
    drawSaved(new JSONArray());
    TextView version = text("Version " + ClientProduct.version(this), 12,
      MUTED);
    // Tapping the version line runs the same manual update check as the settings menu.
    version.setOnClickListener(value -> checkUpdate());
    add(content, version);
  }

  /**
   * Builds the ID and password form; the guard stops a second dialog while one is showing or while
   * a connection request is running.
   */
  private void connectionDialog(String prefill) {
    if (connecting || connectionDialog != null && connectionDialog.isShowing()) return;
    LinearLayout form = vertical();
    form.setPadding(dp(20), dp(6), dp(20), 0);
    add(form, text("Remote PC ID", 13, MUTED));
    remoteId = new AutoCompleteTextView(this);
    remoteId.setSingleLine(true); remoteId.setTextSize(17); remoteId.setThreshold(0);
    remoteId.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    // Threshold 0 and the focus listener show the recent-ID list as soon as the field gains focus,
    // without anything being typed.
    remoteId.setHint("Computer ID"); refreshHistory();
    remoteId.setOnFocusChangeListener((view, gained) -> { if (gained) remoteId.showDropDown(); });
    add(form, remoteId);
    add(form, text("Remote PC password", 13, MUTED));
    LinearLayout passwordLine = row();
    password = new EditText(this);
    password.setSingleLine(true); password.setInputType(InputType.TYPE_CLASS_TEXT
      | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    password.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    passwordLine.addView(password, new LinearLayout.LayoutParams(0,
      ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    passwordLine.addView(button("Show", false, () -> {
      boolean hidden = password.getTransformationMethod()
        instanceof PasswordTransformationMethod;
      password.setTransformationMethod(hidden ? null
        : PasswordTransformationMethod.getInstance());
    }));
    add(form, passwordLine); remoteId.setText(prefill);
    connectionStatus = text("", 13, MUTED); add(form, connectionStatus);
    connectionDialog = new AlertDialog.Builder(this)
      .setTitle("Connect to a computer").setView(form)
      .setPositiveButton("Connect", null).setNegativeButton("Cancel", null).create();
    // On dismiss the typed password is cleared, and connectionStatus is nulled so later messages
    // go to the home status line instead of a dead dialog.
    connectionDialog.setOnDismissListener(value -> {
      password.setText("");
      connectionStatus = null;
      connectionDialog = null;
    });
    connectionDialog.show();
    // The positive button's listener is replaced after show(), when getButton first returns the
    // button, so a failed validation keeps the dialog open rather than closing it automatically.
    connectionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(value -> connect(null));
  }

  /**
   * Sends connection feedback to the dialog while it is open, otherwise to the home status line.
   */
  private void connectionMessage(String value) {
    if (connectionStatus != null) connectionStatus.setText(value);
    else status.setText(value);
  }

  /**
   * While busy, the home connect button, both dialog buttons and dialog cancelling are all
   * disabled, so the request cannot be duplicated or abandoned halfway.
   */
  private void connectionBusy(boolean busy) {
    connecting = busy; connectButton.setEnabled(!busy && api.activated());
    if (connectionDialog != null) {
      connectionDialog.setCancelable(!busy);
      connectionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!busy);
      connectionDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(!busy);
    }
  }

  /**
   * The recent IDs are stored as one comma-separated preference; an empty value gives an empty
   * list instead of one blank entry.
   */
  private void refreshHistory() {
    String saved = getPreferences(MODE_PRIVATE).getString("recentIds", "");
    remoteId.setAdapter(new ArrayAdapter<>(this,
      android.R.layout.simple_dropdown_item_1line,
      saved.isEmpty() ? new String[0] : saved.split(",")));
  }

  /**
   * Puts the new ID first and keeps the previous order without duplicates, then keeps at most ten.
   * For example, "b,a,c" plus "a" becomes "a,b,c". The empty string that splitting an empty
   * preference produces is removed.
   */
  private void remember(String value) {
    LinkedHashSet<String> ids = new LinkedHashSet<>();
    ids.add(value);
    for (String old : getPreferences(MODE_PRIVATE)
      .getString("recentIds", "").split(",")) ids.add(old);
    ids.remove("");
    ArrayList<String> ordered = new ArrayList<>(ids);
    getPreferences(MODE_PRIVATE).edit()
      .putString("recentIds", String.join(",", ordered.subList(0,
        Math.min(10, ordered.size())))).apply();
  }

  /**
   * Registered as a field initializer because activity-result launchers must be registered before
   * the activity starts; a scan that is cancelled returns null contents and is ignored.
   */
  private final ActivityResultLauncher<ScanOptions> activationScanner =
    registerForActivityResult(new ScanContract(), result -> {
      if (result.getContents() != null) activateLink(result.getContents());
    });

  /**
   * Offers three ways to activate: a QR scan and a pasted link both lead to activateLink, and the
   * customer-account choice runs the browser pairing in activate.
   */
  private void activationOptions() {
    new AlertDialog.Builder(this).setTitle("Activate my licence")
      .setItems(new String[]{"Scan activation QR code",
        "Paste activation link", "Use my customer account"}, (dialog, choice) -> {
          if (choice == 0) activationScanner.launch(new ScanOptions()
            .setDesiredBarcodeFormats("QR_CODE")
            .setPrompt("Scan the temporary activation QR code")
            .setBeepEnabled(false).setBarcodeImageEnabled(false)
            .setOrientationLocked(false));
          else if (choice == 1) {
            EditText linkText = new EditText(this);
            linkText.setSingleLine(true); linkText.setHint("Temporary activation link");
            linkText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            new AlertDialog.Builder(this).setTitle("Paste activation link")
              .setView(linkText).setPositiveButton("Activate", (view, which) -> {
                String value = linkText.getText().toString();
                // The field is emptied before activating, so the link does not stay in the
                // dialog's view.
                linkText.setText(""); activateLink(value);
              }).setNegativeButton("Cancel", null).show();
          } else activate();
        }).show();
  }

  /**
   * Redeems a one-time activation link. A link that ActivationLink.token rejects only sets a
   * message and never reaches the network.
   */
  private void activateLink(String link) {
    final String validToken;
    try {
      validToken = ActivationLink.token(link);
    } catch (Exception ignored) {
      status.setText("This is not a valid ZENTRIX activation link.");
      return;
    }
    // Bumping the generation stops any browser pairing still polling in activate, so two
    // activations cannot both save an identity.
    pairingGeneration++; activationButton.setEnabled(false);
    status.setText("Activating this device…");
    // Builds a fresh 64-character lowercase hex secret from 32 random bytes; masking each byte
    // with 255 avoids negative values, so a byte of -1 becomes "ff".
    byte[] generated = new byte[32]; new SecureRandom().nextBytes(generated);
    StringBuilder builder = new StringBuilder();
    for (byte value : generated) builder.append(String.format(Locale.ROOT,
      "%02x", value & 255));
    String secret = builder.toString();
    tasks.execute(() -> {
      try {
        JSONObject body = RemoteApi.object("token", validToken, "name",
          Build.MANUFACTURER + " " + Build.MODEL, "edition", "mobile",
          "secret", secret);
        JSONObject device;
        try {
          device = api.post("activation/redeem", body);
        } catch (Exception firstFailure) {
          // The redeem call is retried exactly once, and only for failures
          // RemoteApi.transientFailure accepts; any other failure, or a second failure, goes to
          // homeError.
          if (!RemoteApi.transientFailure(firstFailure)) throw firstFailure;
          device = api.post("activation/redeem", body);
        }
        api.deviceId = device.getString("id");
        api.deviceToken = device.getString("deviceToken");
        api.licenseId = device.getString("licenseId");
        // The identity is saved with the device credentials, then the operator token and id are
        // blanked, so only the device credentials stay in memory.
        identity.save(api); api.operatorToken = api.operatorId = "";
        runOnUiThread(() -> {
          showHome(); status.setText("Licence activated.");
          refreshComputers();
        });
      } catch (Exception error) { homeError(error);
      } finally {
        // The button is enabled again whether the redeem succeeded or failed.
        runOnUiThread(() -> activationButton.setEnabled(true));
      }
    });
  }

  /**
   * Browser pairing: creates a pairing request, opens its authorisation page, then polls until it
   * is approved, cancelled or timed out.
   */
  private void activate() {
    activationButton.setEnabled(false);
    status.setText("Opening licence activation…");
    // The captured generation lets any later bump end this loop quietly, whether it comes from a
    // new activation, sign-out or onDestroy.
    final int generation = ++pairingGeneration;
    tasks.execute(() -> {
      try {
        JSONObject pairing = api.post("pairing", new JSONObject());
        String id = pairing.getString("id");
        String pollSecret = pairing.getString("pollSecret");
        // The id must be exactly 32 lowercase hex characters before it is put into the
        // authorisation URL.
        if (!id.matches("[a-f0-9]{32}"))
          throw new Exception("Invalid activation response.");
        runOnUiThread(() -> {
          status.setText("Confirm this code in your browser: " + id);
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
            "https://remote-control-host.vendor.example"
            + "/backoffice/remote-control/authorize/" + id)));
        });
        // The poll runs every two seconds for at most five minutes, which is about 150 exchange
        // attempts.
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5);
        while (generation == pairingGeneration && System.nanoTime() < deadline) {
          Thread.sleep(2000);
          JSONObject exchange;
          try {
            exchange = api.post("pairing/exchange",
              RemoteApi.object("id", id, "pollSecret", pollSecret));
          } catch (Exception error) {
            // Transient network failures only skip one round; any other failure ends the attempt
            // through homeError.
            if (RemoteApi.transientFailure(error)) continue;
            throw error;
          }
          // A "pending" status means the browser has not confirmed yet; any other status is
          // treated as approval and must contain the operator credentials.
          if ("pending".equals(exchange.optString("status"))) continue;
          api.operatorId = exchange.getString("operatorId");
          api.operatorToken = exchange.getString("token");
          api.licenseId = exchange.optString("licenseId");
          JSONObject device = api.post("devices", RemoteApi.object("name",
            Build.MANUFACTURER + " " + Build.MODEL, "edition", "mobile"));
          api.deviceId = device.getString("id");
          api.deviceToken = device.getString("deviceToken");
          // The device is registered with the operator token the exchange returned; once the
          // identity is saved, that operator access is dropped again.
          identity.save(api); api.operatorToken = api.operatorId = "";
          runOnUiThread(() -> {
            showHome();
            status.setText("Licence activated. You can now connect to your PCs.");
            refreshComputers();
          });
          return;
        }
        // A time-out is reported only when this attempt was not cancelled; a cancelled attempt
        // ends silently.
        if (generation == pairingGeneration)
          throw new Exception("Activation expired. Please try again.");
      } catch (Exception error) { homeError(error);
      } finally { runOnUiThread(() -> activationButton.setEnabled(true)); }
    });
  }

  /**
   * Fetches the saved computers and then the licence state, one after the other on one worker.
   */
  private void refreshComputers() {
    if (!api.activated()) return;
    tasks.execute(() -> {
      try {
        JSONObject computers = api.post("computers/list", new JSONObject());
        JSONObject entitlement = api.post("state", new JSONObject());
        runOnUiThread(() -> {
          // The results are dropped if a session has started, the activity is finishing or the
          // device was signed out in the meantime, because savedRows and licence would then belong
          // to a screen that is gone.
          if (session == null && !isFinishing() && api.activated()) {
            drawSaved(computers.optJSONArray("computers"));
            JSONObject details = entitlement.optJSONObject("license");
            if (details != null) {
              licenceDetails = details;
              // An empty or missing holder name falls back to the generic activated text.
              licence.setText(details.optString("holderName", "").isEmpty()
                ? "Licence activated" : details.optString("holderName"));
            }
          }
        });
      } catch (Exception error) { homeError(error); }
    });
  }

  /**
   * Places computers in six fixed slots, shown as three rows of two tiles. An entry with slot 3
   * goes to index 2, which is row 1, column 0. Slots outside 1–6 and entries that are not objects
   * are skipped, and a later entry for the same slot replaces an earlier one.
   */
  private void drawSaved(JSONArray saved) {
    savedRows.removeAllViews();
    JSONObject[] bySlot = new JSONObject[6];
    if (saved != null) for (int i = 0; i < saved.length(); i++) {
      JSONObject value = saved.optJSONObject(i);
      if (value == null) continue;
      int slot = value.optInt("slot", 0);
      if (slot >= 1 && slot <= 6) bySlot[slot - 1] = value;
    }
    for (int row = 0; row < 3; row++) {
      LinearLayout line = row();
      for (int column = 0; column < 2; column++) {
        JSONObject value = bySlot[row * 2 + column];
        // Automatic computers connect directly through connect(value); others open the dialog with
        // their device ID filled in. Empty slots are disabled below, which keeps this handler from
        // being reached with a null entry.
        Button tile = button(value == null ? "Empty slot" : value.optString("name"),
          false, () -> {
            if (value.optBoolean("automatic")) connect(value);
            else connectionDialog(value.optString("deviceId"));
          });
        if (value != null) {
          String state = value.optString("availability", "");
          String label = "ready".equals(state) ? "Ready"
              : "busy".equals(state) ? "Busy"
              : "connecting".equals(state) ? "Connecting"
              : "offline".equals(state) ? "Offline" : "Unknown";
          // Ready is shown in green, busy and connecting in amber, and offline or unknown states
          // in grey.
          int color = "ready".equals(state) ? 0xFF14804A
              : "busy".equals(state) || "connecting".equals(state)
                  ? 0xFF996000 : 0xFF64748B;
          String computer = value.optString("name");
          SpannableString labelText = new SpannableString(
              computer + "\n• " + label);
          // The smaller, coloured span starts just after the newline; for "Office" (length 6) it
          // covers the second line "• Ready", from position 7 to the end.
          labelText.setSpan(new RelativeSizeSpan(0.72f),
              computer.length() + 1, labelText.length(),
              android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          labelText.setSpan(new ForegroundColorSpan(color),
              computer.length() + 1, labelText.length(),
              android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          tile.setText(labelText);
          tile.setContentDescription(computer + ", " + label);
        }
        // A tile can be tapped only when its slot holds a computer and the device is activated.
        tile.setEnabled(value != null && api.activated());
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0, dp(88), 1);
        parameters.setMargins(dp(3), dp(3), dp(3), dp(3));
        line.addView(tile, parameters);
      }
      add(savedRows, line);
    }
  }

  /**
   * Opens a session either from the dialog fields (saved is null) or from a saved computer, which
   * needs no password.
   */
  private void connect(JSONObject saved) {
    if (connecting) return;
    // A typed ID is trimmed and lowercased before the check below, so " 0A1B…" is accepted as
    // "0a1b…".
    String target = saved == null ? remoteId.getText().toString().trim()
        .toLowerCase(Locale.ROOT) : saved.optString("deviceId");
    // Target IDs must be exactly 16 lowercase hex characters; this also applies to a saved
    // computer's deviceId.
    if (!target.matches("[a-f0-9]{16}")) {
      connectionMessage("Enter the ID displayed on the remote PC.");
      return;
    }
    String targetPassword = saved == null ? password.getText().toString() : "";
    if (saved == null && targetPassword.isEmpty()) {
      connectionMessage("Enter the remote PC password.");
      return;
    }
    connectionBusy(true); connectionMessage("Connecting…");
    tasks.execute(() -> {
      JSONObject created = null;
      try {
        JSONObject body = saved != null
          ? RemoteApi.object("savedComputerId", saved.getString("id"))
          : RemoteApi.object("targetId", target, "password", targetPassword);
        // The created session is recorded in the recent-ID history only after the server accepted
        // the request.
        created = api.post("sessions", body);
        remember(target);
        JSONObject opened = created;
        runOnUiThread(() -> {
          connectionBusy(false);
          if (connectionDialog != null) connectionDialog.dismiss();
          try { showSession(opened); } catch (Exception error) {
            homeError(error);
            tasks.execute(() -> endCreated(opened));
          }
        });
      } catch (Exception error) {
        // created is non-null only when the sessions call succeeded, so a failure after it ends
        // that server-side session instead of leaving it open.
        if (created != null) {
          endCreated(created);
        }
        runOnUiThread(() -> { connectionBusy(false); connectionMessage(safeMessage(error)); });
      }
    });
  }

  /**
   * Ends a server-side session by its sessionId; any failure is ignored because this only runs as
   * cleanup after another error.
   */
  private void endCreated(JSONObject created) {
    try {
      api.post("sessions/end",
        RemoteApi.object("id", created.optString("sessionId")));
    } catch (Exception ignored) {
    }
  }

  /**
   * Switches to the session screen and starts streaming. Every listener below checks
   * isSession(sessionId), so callbacks from a session that has since been closed or replaced do
   * nothing.
   */
  private void showSession(JSONObject created) throws Exception {
    screenInputAllowed = created.optBoolean("screenInput", true);
    String sessionId = created.getString("sessionId");
    // Per-session state starts fresh: no control, no display list, default quality, no save in
    // progress and no pending clipboard value.
    setRoot(true); canControl = false; displayGeneration = 0; quality = 2;
    displays = new JSONArray(); saving = false; clipboardDelivery.reset(); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Clipboard and control actions from SessionControls reach this activity through the Actions
    // callbacks; the fourth argument is false in paired-screen mode.
    SessionControls controls = sessionControls = new SessionControls(this,
      created.optString("targetName", "Remote PC"), screenInputAllowed,
      !pairedScreen(), new SessionControls.Actions() {
      @Override public void screen(int index) {
        // A display can be selected only after a display list has arrived, and only with an index
        // inside that list; the request carries the current display generation.
        if (session != null && displayGeneration > 0 && index >= 0
            && index < displays.length())
          session.send(Wire.selectDisplay(displayGeneration, index));
      }
      @Override public void key(int type, int key) {
        sendInput(type, 0, 0, key);
      }
      @Override public void quality() { RemoteActivity.this.quality(); }
      @Override public void save() { saveComputer(); }
      @Override public void clipboard() { RemoteActivity.this.clipboard(); }
      @Override public void typeText() { RemoteActivity.this.typeText(); }
      @Override public void control() {
        // The control toggle sends message type 14 with 1 to request control, or 0 when control is
        // already held.
        if (session != null && screenInputAllowed)
          session.send(new byte[]{14, (byte)
            (canControl ? 0 : 1)});
      }
      @Override public void end() { closeSession(); }
      @Override public void drag(boolean enabled) {
        if (screen != null) screen.setDragMode(enabled);
      }
    });
    root.addView(controls);
    FrameLayout video = new FrameLayout(this);
    video.setBackgroundColor(Color.BLACK);
    root.addView(video, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    // Decoder callbacks arrive off the main thread, so each one switches to it before touching
    // views.
    decoder = new VideoDecoder(new VideoDecoder.Listener() {
      @Override public void dimensions(int width, int height) {
        runOnUiThread(() -> {
          if (isSession(sessionId) && screen != null) screen.dimensions(width, height);
        });
      }
      @Override public void rendered() {
        runOnUiThread(() -> {
          if (isSession(sessionId)) {
            // Rendered video means the remote screen is visible.
            if (sessionMessage != null && session.connected())
              sessionMessage.setVisibility(View.GONE);
          }
        });
      }
      @Override public void failed(String error) {
        runOnUiThread(() -> {
          if (isSession(sessionId)) sessionError(error);
        });
      }
    });
    screen = new RemoteScreen(this, new RemoteScreen.Actions() {
      @Override public void input(int type, int x, int y, int data) {
        sendInput(type, x, y, data);
      }
      @Override public void surface(Surface value) {
        if (decoder != null) decoder.surface(value);
      }
    });
    // Input stays off until a type 15 capabilities message grants control.
    screen.setInputEnabled(false);
    video.addView(screen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT));
    video.addView(screen.cursorMarker(), new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    sessionMessage = text("Connecting to the remote screen…", 15, Color.WHITE);
    sessionMessage.setGravity(Gravity.CENTER);
    sessionMessage.setBackgroundColor(0x99202030);
    video.addView(sessionMessage, new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    root.addView(controls.keyboard);
    // Created last, after the decoder, screen and overlay exist, because its callbacks use all
    // three.
    session = new RemoteSession(api, created, new RemoteSession.Listener() {
      @Override public void packet(byte[] payload) throws Exception {
        if (isSession(sessionId)) receive(payload);
      }
      @Override public void reconnecting() {
        runOnUiThread(() -> {
          if (!isSession(sessionId)) return;
          canControl = false;
          if (sessionControls != null) sessionControls.reset();
          if (screen != null) { screen.setInputEnabled(false); screen.clearCursor(); }
          if (decoder != null) decoder.reset();
          // The waiting message appears only if the session is still disconnected two seconds
          // later, so a short reconnect does not flash it.
          ui.postDelayed(() -> {
            if (isSession(sessionId) && !session.connected()) {
              sessionMessage.setText("Waiting for connection…");
              sessionMessage.setVisibility(View.VISIBLE);
            }
          }, 2000);
        });
      }
      @Override public void ready() {
        runOnUiThread(() -> {
          if (isSession(sessionId)) {
            // Once the session is ready, the chosen quality index is sent as message type 5, and
            // the clipboard-sharing flag as type 6.
            session.send(new byte[]{5,
              (byte) quality});
            session.send(new byte[]{6, (byte)
              (sharingClipboard ? 1 : 0)});
          }
        });
      }
      @Override public void ended(String reason) {
        runOnUiThread(() -> {
          if (isSession(sessionId)) {
            canControl = false;
            if (sessionControls != null) sessionControls.reset();
            sessionError(reason);
          }
        });
      }
    });
    // Starting the session with the server-issued ticket comes last, after every view and listener
    // is in place.
    session.start(created.getString("ticket"));
  }

  /**
   * Adds a compact 44 dp high button sized to its label; the remote keyboard dialog uses it for
   * its special keys.
   */
  private Button addTool(LinearLayout parent, String label, Runnable action) {
    Button button = button(label, false, action);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, dp(44));
    params.setMargins(dp(3), dp(4), dp(3), dp(4));
    parent.addView(button, params);
    return button;
  }

  /**
   * Dispatches one incoming packet by its first byte. It runs on the caller's thread, so any
   * change to views or shared fields is posted with runOnUiThread.
   */
  private void receive(byte[] payload) throws Exception {
    int type = payload[0];
    if (type == 1) {
      VideoDecoder current = decoder;
      if (current != null) current.frame(payload);
      return;
    }
    // Video frames return before this point; every other message type must fit in Wire.MAX_CONTROL
    // bytes, or the throw is passed back to the caller.
    if (payload.length > Wire.MAX_CONTROL) throw new IOException();
    if (type == 9) {
      JSONObject state = new JSONObject(new String(payload, 1,
        payload.length - 1, StandardCharsets.UTF_8));
      int generation = state.getInt("Generation");
      JSONArray values = state.getJSONArray("Displays");
      // A display list is accepted only with a generation of at least 1 and between 1 and 32
      // displays. Pointer and cursor state are then cleared because coordinates refer to the new
      // layout.
      if (generation < 1 || values.length() < 1
          || values.length() > 32) throw new IOException();
      runOnUiThread(() -> {
        if (session != null) session.clearPointer();
        if (screen != null) screen.clearCursor();
        displayGeneration = generation;
        displays = values;
        if (sessionControls != null) sessionControls.setDisplays(values);
      });
    } else if (type == 15) {
      JSONObject capabilities = new JSONObject(new String(payload, 1,
        payload.length - 1, StandardCharsets.UTF_8));
      // Control is granted only when both the session's screenInput permission and the host's
      // CanControl flag allow it.
      boolean allowed = screenInputAllowed
        && capabilities.getBoolean("CanControl");
      runOnUiThread(() -> {
        // gained is true only when control changes from off to on, so the reset input and the
        // pointer clear are sent once per grant.
        boolean gained = allowed && !canControl;
        canControl = allowed;
        if (gained && session != null) {
          session.clearPointer(); session.send(Wire.input(6, 0, 0, 0, 0));
        }
        if (screen != null) screen.setInputEnabled(allowed);
        if (!allowed) {
          if (session != null) {
            session.clearPointer();
          }
          if (screen != null) {
            screen.clearCursor();
          }
        }
        // Losing control clears the pointer, the cursor and any pending clipboard value; gaining
        // it offers the current phone clipboard at once.
        if (!allowed) clipboardDelivery.reset();
        if (sessionControls != null) sessionControls.setControlling(allowed);
        if (allowed) clipboardChanged();
        // The sharing flag is re-sent on every capabilities message, because it depends on control
        // as well as on the user's setting.
        if (session != null) session.send(new byte[]{6,
            (byte) (sharingClipboard && allowed ? 1 : 0)});
      });
    } else if (type == 8 && payload.length == 33) {
      // An acknowledgement carries a 32-byte SHA-256 digest after the type byte; ClipboardDelivery
      // compares it with what was sent.
      byte[] digest = Arrays.copyOfRange(payload, 1, 33);
      runOnUiThread(() -> clipboardDelivery.acknowledge(digest));
    } else if (type == 4 && sharingClipboard) {
      String value = new String(payload, 1, payload.length - 1,
        StandardCharsets.UTF_8);
      // The acknowledgement hashes the raw bytes after the type byte, not the decoded string, so
      // the sender can match it against its own bytes.
      byte[] hash = MessageDigest.getInstance("SHA-256")
        .digest(Arrays.copyOfRange(payload, 1, payload.length));
      byte[] acknowledgement = new byte[33]; acknowledgement[0] = 8;
      System.arraycopy(hash, 0, acknowledgement, 1, 32);
      runOnUiThread(() -> {
        // The text is applied only if control and sharing are still on by the time this runs;
        // ClipboardDelivery records it, and the type 8 acknowledgement is sent only when setting
        // the clipboard did not throw.
        if (session == null || !canControl || !sharingClipboard) return;
        try {
          ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
            .setPrimaryClip(ClipData.newPlainText("Remote PC", value));
          clipboardDelivery.accept(value); session.send(acknowledgement);
        } catch (RuntimeException ignored) {
        }
      });
    }
  }

  /**
   * Forwards pointer and key input only while control is held and the link is connected.
   */
  private void sendInput(int type, int x, int y, int data) {
    RemoteSession current = session;
    // From protocol 3, input is held back until a display list exists, and each event carries
    // displayGeneration; older protocols always get 0.
    if (current != null && canControl && current.connected()
        && (current.protocol < 3 || displayGeneration != 0))
      current.send(Wire.input(type, x, y, data,
        current.protocol >= 3 ? displayGeneration : 0));
  }

  /**
   * Opens a remote keyboard dialog with free text plus Esc, Tab, Enter and Backspace buttons.
   */
  private void typeText() {
    LinearLayout content = vertical();
    content.setPadding(dp(20), dp(8), dp(20), dp(8));
    EditText text = new EditText(this);
    text.setHint("Text to type on the PC");
    text.setInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    text.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    add(content, text);
    LinearLayout special = row();
    add(content, special);
    String[] keys = {"Esc", "Tab", "Enter", "⌫"};
    // Each special key sends its code as type 4 and then type 5, as shortcut does.
    int[] codes = {27, 9, 13, 8};
    for (int index = 0; index < keys.length; index++) {
      int key = codes[index];
      addTool(special, keys[index], () -> {
        sendInput(4, 0, 0, key);
        sendInput(5, 0, 0, key);
      });
    }
    new AlertDialog.Builder(this).setTitle("Remote keyboard")
      .setView(content).setPositiveButton("Type text", (dialog, which) -> {
        String value = text.getText().toString();
        // More than 4096 characters is refused outright; shorter text is sent one character at a
        // time as type 7 input events.
        if (value.length() > 4096) {
          sessionError("Send text in smaller parts.");
          return;
        }
        for (int index = 0; index < value.length(); index++)
          sendInput(7, 0, 0, value.charAt(index));
      }).setNegativeButton("Close", null).show();
  }

  /**
   * Changing quality sends it straight away as message type 5; the index also survives a
   * reconnect, because the ready callback re-sends it.
   */
  private void quality() {
    String[] labels = {"Automatic", "High quality", "Balanced colours / 20 fps",
      "Low bandwidth / 8 fps", "Grayscale / 4 fps"};
    new AlertDialog.Builder(this).setTitle("Video quality")
      .setSingleChoiceItems(labels, quality, (dialog, which) -> {
        quality = which;
        if (session != null) session.send(new byte[]{5, (byte) which});
        dialog.dismiss();
      }).show();
  }

  /**
   * Choice 3 toggles sharing, choice 2 sends Ctrl+C, and choices 0 and 1 send the phone clipboard,
   * with choice 1 also pasting it.
   */
  private void clipboard() {
    String[] actions = {"Send phone clipboard to PC",
      "Paste phone clipboard on PC", "Copy on PC (Ctrl+C)",
      sharingClipboard ? "Turn text sharing off" : "Turn text sharing on"};
    new AlertDialog.Builder(this).setTitle("Text clipboard")
      .setItems(actions, (dialog, which) -> {
        if (which == 3) {
          // Toggling resets pending delivery and tells the host the combined state of sharing and
          // control.
          sharingClipboard = !sharingClipboard; clipboardDelivery.reset();
          if (session != null)
          session.send(new byte[]{6, (byte)
              (sharingClipboard && canControl ? 1 : 0)});
          return;
        }
        if (which == 2) {
          // Windows virtual key code for C
          shortcut(67); return;
        }
        // Only the first clipboard item is sent, converted to plain text; an empty clipboard does
        // nothing.
        ClipData data = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
          .getPrimaryClip();
        if (data == null || data.getItemCount() == 0) return;
        String value = data.getItemAt(0).coerceToText(this).toString();
        try {
          if (session != null && canControl)
            session.send(Wire.text(4, value));
          // Windows virtual key code for V
          if (which == 1) ui.postDelayed(() ->
            shortcut(86), 250);
        } catch (IllegalArgumentException error) {
          sessionError(error.getMessage());
        }
      }).show();
  }

  // Sends Ctrl plus the given key; 17 is the Windows virtual key code for Ctrl.
  private void shortcut(int key) {
    // Ctrl is sent as type 4 before the key, and as type 5 after the key's type 5, so it encloses
    // the key.
    sendInput(4, 0, 0, 17);
    sendInput(4, 0, 0, key); sendInput(5, 0, 0, key);
    sendInput(5, 0, 0, 17);
  }

  /**
   * Reads the volatile field once, so the null check and the id comparison see the same session.
   */
  private boolean isSession(String sessionId) {
    RemoteSession current = session;
    return current != null && current.id.equals(sessionId);
  }

  /**
   * Records the phone's current clipboard text as pending for the host and tries to send it at
   * once.
   */
  private void clipboardChanged() {
    // Android only lets the focused app read the clipboard, so nothing is read without window
    // focus; the retry loop and onWindowFocusChanged pick it up later.
    if (session == null || !session.connected() || !canControl
        || !sharingClipboard || !hasWindowFocus()) return;
    try {
      ClipboardManager manager =
          (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      ClipData data = manager.getPrimaryClip();
      // Only a clip with exactly one item holding text is shared; all other clips are ignored.
      if (data != null && data.getItemCount() == 1
          && data.getItemAt(0).getText() != null) {
        String text = data.getItemAt(0).getText().toString();
        clipboardDelivery.observe(text);
        flushClipboard();
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Time of the last accepted clipboard send, on the elapsedRealtime clock; 0 means nothing has
   * been sent yet.
   */
  private long clipboardSentAt;

  /**
   * Sends the pending clipboard value at most once every two seconds. A send at 10 000 ms blocks
   * the retry at 11 000 ms and allows the one at 12 000 ms; the time is recorded only when send
   * reports success.
   */
  private void flushClipboard() {
    RemoteSession current = session;
    if (current == null || !current.connected() || !canControl
        || !sharingClipboard || clipboardDelivery.pending() == null
        || !hasWindowFocus()) return;
    long now = SystemClock.elapsedRealtime();
    if (clipboardSentAt != 0 && now - clipboardSentAt < 2000) return;
    if (current.send(clipboardDelivery.pending())) clipboardSentAt = now;
  }

  /**
   * Focus returning is the first moment the clipboard can be read again, so a change made in
   * another app is picked up here.
   */
  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (focused) {
      clipboardChanged(); flushClipboard();
    }
  }

  /**
   * Asks the host to save this computer permanently under an edited name, then polls for the
   * host's decision.
   */
  private void saveComputer() {
    RemoteSession current = session;
    if (current == null || !current.connected()) return;
    // Hosts that report canSave as false only get an explanation dialog.
    if (!current.canSave) {
      new AlertDialog.Builder(this).setMessage(
          "Permanent access requires the full console on the receiving PC.")
        .setPositiveButton("OK", null).show();
      return;
    }
    if (saving) return;
    EditText value = new EditText(this);
    value.setSingleLine(true); value.setText(current.name);
    new AlertDialog.Builder(this).setTitle("Save this computer")
      .setView(value).setPositiveButton("Ask the host", (dialog, which) -> {
        String name = value.getText().toString().trim();
        // A blank name or one over 80 characters ends the request without a message and leaves the
        // dialog closed.
        if (name.isEmpty() || name.length() > 80) return;
        saving = true;
        Toast.makeText(this,
          "Confirm the request locally on the remote PC.", Toast.LENGTH_LONG).show();
        tasks.execute(() -> {
          try {
            JSONObject created = api.post("saved-access/request", RemoteApi.object(
              "sessionId", current.id, "name", name));
            String requestId = created.getString("id");
            long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5);
            // Polls every two seconds for up to five minutes and stops as soon as the session is
            // replaced or closed; if time runs out, nothing is shown.
            while (session == current && System.nanoTime() < deadline) {
              Thread.sleep(2000);
              JSONObject request = api.post("saved-access/status",
                RemoteApi.object("id", requestId));
              String result = request.optString("status");
              if (!"pending".equals(result)) {
                runOnUiThread(() -> Toast.makeText(this,
                  "approved".equals(result) ? "Computer saved and synced."
                  : "The host did not approve permanent access.",
                  Toast.LENGTH_LONG).show());
                return;
              }
            }
          } catch (Exception error) {
            runOnUiThread(() -> Toast.makeText(this,
              safeMessage(error), Toast.LENGTH_LONG).show());
          } finally {
            // Cleared in finally, so a failed or abandoned request still allows a new save.
            saving = false;
          }
        });
      }).setNegativeButton("Cancel", null).show();
  }

  /**
   * Shows a message on the video overlay; before a session screen exists, sessionMessage is null
   * and the message is dropped.
   */
  private void sessionError(String message) {
    if (sessionMessage != null) {
      sessionMessage.setText(message); sessionMessage.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Ends the current session and returns to the home screen, or finishes the activity in
   * paired-screen mode.
   */
  private void closeSession() {
    clipboardDelivery.reset();
    if (sessionControls != null) {
      sessionControls.reset();
      sessionControls = null;
    }
    // The field is nulled before close(), so isSession fails for any callback that close triggers
    // or that is already queued.
    RemoteSession value = session; session = null;
    if (value != null) value.close();
    if (decoder != null) { decoder.close(); decoder = null; }
    screen = null;
    if (pairedScreen()) {
      finish();
      return;
    }
    showHome(); refreshComputers();
  }

  private void homeError(Exception error) {
    runOnUiThread(() -> {
      if (isFinishing()) return;
      // During a session, or before a home status line exists, errors go to the video overlay
      // instead of the status line.
      if (session != null || status == null) sessionError(safeMessage(error));
      else status.setText(safeMessage(error));
    });
  }

  /**
   * Only ApiException messages are shown as they are; other IO failures and anything else map to
   * fixed texts.
   */
  private String safeMessage(Exception error) {
    if (error instanceof RemoteApi.ApiException) return error.getMessage();
    if (error instanceof IOException)
      return "Connection unavailable. Your licence is kept; please try again.";
    return "The operation could not complete. Please try again.";
  }

  /**
   * Settings menu with five entries; choice 4, or any later index, shows the About text.
   */
  private void settings() {
    new AlertDialog.Builder(this).setTitle("ZENTRIX Remote Control")
      .setItems(new String[]{"Activation", "Check for updates", "Buy a licence",
        "Component licences", "About"}, (dialog, choice) -> {
          if (choice == 0) activationDetails();
          else if (choice == 1) checkUpdate();
          else if (choice == 2) startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://remote-control.vendor.example")));
          else if (choice == 3) componentLicences();
          else new AlertDialog.Builder(this).setMessage("Version "
              + ClientProduct.version(this)
              + "\nControls computers only. No incoming access to this phone."
              + "\nPC passwords and session video are not saved.")
            .setPositiveButton("OK", null).show();
        }).show();
  }

  /**
   * An unactivated device sees the activation options instead of the details.
   */
  private void activationDetails() {
    if (!api.activated()) { activationOptions(); return; }
    String message = (licenceDetails != null
      ? licenceDetails.optString("holderName", "Licence activated") : "Licence activated")
      + "\nLicence number: " + api.licenseId + "\nThis device: "
      + Build.MANUFACTURER + " " + Build.MODEL;
    // validUntil is in seconds and is multiplied by 1000 for Date; a missing or zero value leaves
    // out the expiry line.
    if (licenceDetails != null && licenceDetails.optLong("validUntil", 0) > 0)
      message += "\nUntil " + DateFormat.getDateInstance().format(
        new Date(licenceDetails.optLong("validUntil") * 1000));
    new AlertDialog.Builder(this).setTitle("Activation").setMessage(message)
      .setNegativeButton("Close", null).setPositiveButton("Sign out this device",
        (dialog, which) -> new AlertDialog.Builder(this)
          .setMessage("Revoke this device's activation? Other devices keep their activation.")
          .setNegativeButton("Cancel", null).setPositiveButton("Sign out", (confirm, choice) -> {
            // Sign-out bumps the generation first, so a pairing poll still running cannot save an
            // identity after the revoke.
            pairingGeneration++; tasks.execute(() -> {
              try {
                api.post("activation/revoke", new JSONObject());
                // Only after the server accepts the revoke are the stored identity and every
                // in-memory credential cleared; a failed revoke keeps the device activated and
                // shows the error.
                identity.clear(); api.licenseId = api.operatorToken = api.operatorId =
                  api.deviceToken = api.deviceId = ""; licenceDetails = null;
                runOnUiThread(() -> {
                  if (session != null) closeSession(); else showHome();
                  status.setText("Activation revoked for this device.");
                });
              } catch (Exception error) { homeError(error); }
            });
          }).show()).show();
  }

  /**
   * Shows the two bundled notice assets one after the other, each followed by a newline; if either
   * cannot be read, a toast replaces the dialog.
   */
  private void componentLicences() {
    try {
      ByteArrayOutputStream value = new ByteArrayOutputStream();
      for (String asset : new String[]{"NOTICE.txt", "Apache-2.0.txt"}) {
        try (InputStream input = getAssets().open(asset)) {
          byte[] buffer = new byte[4096];
          for (int read; (read = input.read(buffer)) != -1;)
            value.write(buffer, 0, read);
          value.write('\n');
        }
      }
      TextView text = text(value.toString("UTF-8"), 12, INK);
      text.setPadding(dp(18), dp(8), dp(18), dp(8));
      ScrollView scrollView = new ScrollView(this); scrollView.addView(text);
      new AlertDialog.Builder(this).setTitle("Component licences")
        .setView(scrollView).setPositiveButton("Close", null).show();
    } catch (IOException error) {
      Toast.makeText(this, "Component notices are unavailable.", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Manual check; AppUpdater runs it on the shared task pool it was given.
   */
  private void checkUpdate() {
    updater.check();
  }

  /**
   * Automatic update checks run only while no session is open.
   */
  @Override protected void onResume() {
    super.onResume();
    if (updater != null && session == null) updater.checkAutomatically();
  }

  /**
   * Leaving the app ends the session, but a configuration change such as rotation does not.
   */
  @Override protected void onStop() {
    super.onStop();
    if (session != null && !isChangingConfigurations()) closeSession();
  }

  @Override protected void onDestroy() {
    // Bumping the generation ends the activation poll; shutdownNow below interrupts its sleep,
    // along with the save-request poll's.
    pairingGeneration++;
    ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
      .removePrimaryClipChangedListener(clipboardListener);
    RemoteSession value = session; session = null; if (value != null) value.close();
    // Removing every handler callback stops the clipboard retry loop and any pending reconnect
    // message.
    if (decoder != null) decoder.close(); tasks.shutdownNow();
    ui.removeCallbacksAndMessages(null);
    super.onDestroy();
  }
}
