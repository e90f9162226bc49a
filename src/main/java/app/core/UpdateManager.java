/*
 * Runs update-server work on a private HandlerThread behind a single eagerly created instance.
 * Messages posted to `handler` select the job: 503 activates or checks for updates, 505 refreshes
 * update information, 506 downloads the newer package, and 502 runs an optional purchase step
 * before asking the client to continue. Each job moves `state` through a running and a finished
 * code, then replies to the Handler given to attachHandler with an int result (1 for success,
 * negative codes for failures). If no client Handler is attached, the worker thread is stopped
 * instead. The pending version, size and forced flag found by 503 are what 506 later downloads, so
 * 503 must succeed before 506 does anything.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.UiHelper;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Scanner;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.xmlpull.v1.XmlPullParserException;

public final class UpdateManager implements Handler.Callback, PurchaseFlow.Callback, NetworkListenerRegistry.NetworkListener {

    private final Context context;
    private final PurchaseFlow activator;
    private UpdateClient client;
    private HandlerThread handlerThread;
    private Handler clientHandler;
    public Handler handler;
    /**
     * Written on the worker thread and read from others, hence volatile. Codes seen here: 61 after
     * first getInstance, 62 and 63 for the purchase step, 64 and 65 for activation, 68 and 69 for
     * the info fetch, 70 and 71 for the download. Only 0 triggers the reset in getInstance, and
     * within this class only the constructor sets 0.
     */
    public volatile int state;
    /**
     * Newer version reported by the server during 503, or null when none. 506 downloads only when
     * this is non-empty and pendingSize is positive. pendingSize is also the exact byte count that
     * copyStream and validateDownloadFile enforce.
     */
    private String pendingVersion;
    private int pendingSize;
    private boolean pendingForced;

    /**
     * A PurchaseFlow exists only when the app resources offer in-app purchase. Otherwise activator
     * stays null and the 502 case goes straight to requestUpdate.
     */
    private UpdateManager() {
        this.client = null;
        this.state = 0;
        this.pendingVersion = null;
        this.pendingSize = 0;
        this.pendingForced = false;
        context = MobileSecurityApplication.getAppContext();
        if (UiHelper.hasInAppPurchaseOption(context.getResources())) {
            this.activator = new PurchaseFlow(context, "", "", this, ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_USER_UUID));
        } else {
            this.activator = null;
        }
    }

    /**
     * Created eagerly so getInstance can lock on it without a null check.
     */
    private static UpdateManager instance = new UpdateManager();

    /**
     * On the first call (state 0) it cancels the update notifications, deletes any leftover
     * download.tmp, clears the pending update and moves to 61, so none of this repeats later. The
     * UpdateClient is created lazily on any call where it is still null.
     */
    public static final UpdateManager getInstance() {
        synchronized (instance) {
            if (instance.state == 0) {
                instance.cancelNotifications();
                instance.context.getFileStreamPath("download.tmp").delete();
                instance.pendingVersion = null;
                instance.pendingSize = 0;
                instance.pendingForced = false;
                instance.state = 61;
            }
            if (instance.client == null) {
                instance.client = new UpdateClient(instance.context);
            }
        }
        return instance;
    }

    /**
     * The worker thread and `handler` are created only while `handler` is null. After stopThread
     * clears it, the next attach starts a fresh thread. Callers must attach before posting to
     * `handler`, which is null until then. Each attach replaces clientHandler, so only the latest
     * caller receives results.
     */
    public final synchronized void attachHandler(Handler handler2) {
        if (this.handler == null) {
            this.handlerThread = new HandlerThread("UpdateManagerThread");
            this.handlerThread.start();
            this.handler = new Handler(this.handlerThread.getLooper(), this);
        }
        this.clientHandler = handler2;
    }

    /**
     * Clears the client only if it is the same Handler, so a late detach from an older caller
     * cannot drop a newer one.
     */
    public final synchronized void detachHandler(Handler handler2) {
        if (handler2 == this.clientHandler) {
            this.clientHandler = null;
        }
    }

    @Override
    public final boolean handleMessage(Message message) {
        boolean z = false;
        int i2 = message.what;
        switch (i2) {
            case 503:
                // obj is the argument sent to the server: null means a plain update request,
                // non-null means an activation, and arg1 == 1 selects the long-key form.
                String str = (String) message.obj;
                if (message.arg1 == 1) {
                    z = true;
                }
                // The pending update is cleared before contacting the server, so a failed
                // activation never leaves a stale version for 506 to download.
                this.state = 64;
                cancelNotifications();
                this.pendingVersion = null;
                this.pendingSize = 0;
                this.pendingForced = false;
                int activate = activate(str, z);
                if (activate == 1) {
                    // Everything in this block runs only when activation returned 1: record the
                    // update date, notify SubscriptionManager with message 101, handle tenant
                    // provisioning and look for a newer version.
                    ApplicationSettings instance2 = ApplicationSettings.getInstance();
                    Clock clock = Clock.getInstance();
                    // -1000 marks a network time that has not been obtained yet
                    instance2.setLastUpdateDate(clock.overrideTime != -1000L ? new Date(clock.overrideTime) : TrialDateProvider.getInstance(this.context).getDate());
                    SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
                    subscriptionManager.handler.sendMessage(subscriptionManager.handler.obtainMessage(101));
                    // One-shot tenant provisioning: update-info value 34 is stored as TENANT_ID
                    // when non-empty. The flag is then cleared whether or not a value came, and
                    // the token registration is logged through UpdateManagerCallback.
                    if (instance2.getBoolean(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED)) {
                        String value = FsmsUpdateInformation.getInstance(this.context).getValue(34);
                        if (!TextUtils.isEmpty(value)) {
                            instance2.putString(ApplicationSettings.Key.TENANT_ID, value);
                        }
                        instance2.putBoolean(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED, false);
                        FirebaseInstanceId instance3 = FirebaseInstanceId.getInstance();
                        instance3.ˊ(Base64Util.encode(instance3.ˏ), "*").addOnSuccessListener(new UpdateManagerCallback(this));
                    }
                    this.pendingVersion = null;
                    this.pendingSize = 0;
                    this.pendingForced = false;
                    FsmsUpdateInformation instance4 = FsmsUpdateInformation.getInstance(this.context);
                    String value2 = instance4.getValue(9);
                    // The installed version is compared with update-info value 9; an unparseable
                    // installed version counts as 0.0.0. Example: installed 2.3.1 and server 2.4.0
                    // have equal majors, so i = 4 - 3 = 1 and 2.4.0 becomes pending. Server 2.2.9
                    // gives -1 and equal versions give 0, so neither is pending. An unparseable
                    // server value is never pending.
                    Version parse = Version.parse(AdminChecks.getVersion(this.context));
                    if (parse == null) {
                        parse = Version.parse("0.0.0");
                    }
                    Version parse2 = Version.parse(value2);
                    if (parse2 != null) {
                        int i = 0;
                        if (parse2.major != parse.major) {
                            i = parse2.major - parse.major;
                        } else if (parse2.minor != parse.minor) {
                            i = parse2.minor - parse.minor;
                        } else if (parse2.patch != parse.patch) {
                            i = parse2.patch - parse.patch;
                        }
                        if (i > 0) {
                            this.pendingVersion = value2;
                            this.pendingForced = instance4.isForced();
                        }
                    }
                    if (this.pendingVersion != null) {
                        // The package size comes from update-info value 10 and is read only when a
                        // newer version was found.
                        String value3 = instance4.getValue(10);
                        this.pendingSize = Integer.parseInt(value3);
                    }
                }
                // Runs whatever activation returned. If the user accepted the initial EULA but no
                // accepted version is stored, the latest EULA version is recorded as accepted.
                // Notification -51 is then shown only if an update is still needed.
                if (!TextUtils.isEmpty(EulaVersionManager.getLatestVersion(this.context))) {
                    if (TextUtils.isEmpty(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.ACCEPTED_EULA_VERSION)) && ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED)) {
                        ApplicationSettings.getInstance().putValue(ApplicationSettings.Key.ACCEPTED_EULA_VERSION, ApplicationSettings.getInstance().getString(ApplicationSettings.Key.LATEST_EULA_VERSION));
                    }
                    if (EulaVersionManager.isEulaUpdateNeeded()) {
                        new AppNotifier(this.context).showNotification(-51);
                    }
                }
                this.state = 65;
                ActivationHelper.getInstance();
                // Counts as activated when ActivationHelper reports activation or an activation
                // code is stored.
                boolean activated = false;
                if (!TextUtils.isEmpty("https://sso.example/iframe/")) {
                    ActivationHelper.getInstance();
                    if (ActivationHelper.isActivated() || !TextUtils.isEmpty(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE))) {
                        activated = true;
                    }
                }
                // Server-supplied CCR credentials (update-info values 36 and 37) are stored only
                // when activated, CcrManager has none yet and both values are non-empty. Both are
                // written in one putAll.
                if (activated && !new CcrManager().hasCredentials) {
                    FsmsUpdateInformation instance5 = FsmsUpdateInformation.getInstance(this.context);
                    String value4 = instance5.getValue(36);
                    String value5 = instance5.getValue(37);
                    if (!(TextUtils.isEmpty(value4) || TextUtils.isEmpty(value5))) {
                        AbstractMap<ApplicationSettings.Key, Object> hashMap = new HashMap<>();
                        hashMap.put(ApplicationSettings.Key.CCR_CLIENT_UUID, value4);
                        hashMap.put(ApplicationSettings.Key.CCR_CLIENT_PASSWORD, value5);
                        ApplicationSettings.getInstance().putAll(hashMap);
                        TrackingHelper.getInstance().onEvent(69);
                    }
                }
                // Locked so clientHandler cannot change between the null check and the send. arg1
                // carries the activation result and UpdateInfo the pending fields, which stay
                // null, 0 and false unless a newer version was found.
                synchronized (this) {
                    if (this.clientHandler != null) {
                        this.clientHandler.sendMessage(this.clientHandler.obtainMessage(503, activate, 0, new UpdateInfo(this.pendingVersion, this.pendingSize, this.pendingForced)));
                    } else {
                        stopThread();
                    }
                }
                return true;
            case 505:
                int i3 = 1;
                // The fetch runs between state 68 and 69, and its outcome is reported to the
                // client as message 505.
                this.state = 68;
                int fetchUpdateInfo = fetchUpdateInfo();
                if (fetchUpdateInfo == 1) {
                    i3 = fetchUpdateInfo;
                }
                this.state = 69;
                int i4 = i3;
                synchronized (this) {
                    if (this.clientHandler != null) {
                        this.clientHandler.sendMessage(this.clientHandler.obtainMessage(505, i4, 0));
                    } else {
                        stopThread();
                    }
                }
                return true;
            case 506:
                // Without a usable pending version and size nothing is downloaded and 1 is
                // reported. On success the saved path of the renamed package goes into settings.
                this.state = 70;
                int i5 = 1;
                if (this.pendingVersion != null && this.pendingVersion.length() > 0 && this.pendingSize > 0) {
                    StringBuilder sb = new StringBuilder();
                    int downloadApk = downloadApk("update.apk", sb);
                    if (downloadApk == 1) {
                        i5 = downloadApk;
                        ApplicationSettings.getInstance().setSoftwareUpdatePackagePath(sb.toString());
                    } else {
                        i5 = downloadApk;
                    }
                }
                this.state = 71;
                synchronized (this) {
                    if (this.clientHandler != null) {
                        this.clientHandler.sendMessage(this.clientHandler.obtainMessage(506, i5, 0));
                    } else {
                        stopThread();
                    }
                }
                return true;
            case 502:
                // With no PurchaseFlow, or an empty version in the update info, the purchase step
                // is skipped and the client is asked to continue at once. An idle flow starts an
                // inventory query for the version as its sku. A busy flow reports null straight to
                // its callback.
                this.state = 62;
                String version = FsmsUpdateInformation.getInstance(this.context).getVersion();
                if (activator == null || version.length() == 0) {
                    requestUpdate();
                    return true;
                }
                PurchaseFlow purchaseFlow = this.activator;
                String currentVersion = FsmsUpdateInformation.getInstance(this.context).getVersion();
                if (purchaseFlow.state != PurchaseFlow.State.IDLE) {
                    purchaseFlow.callback.onActivationResult(null);
                } else {
                    purchaseFlow.state = PurchaseFlow.State.SKUS_REQUESTED;
                    purchaseFlow.sku = currentVersion;
                    purchaseFlow.helper.queryInventory();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Clearing `handler` lets a later attachHandler start a new thread. Quitting the looper drops
     * any messages still queued.
     */
    private synchronized void stopThread() {
        if (this.handlerThread != null) {
            this.handler.removeMessages(0, null);
            this.handler = null;
            this.handlerThread.getLooper().quit();
            this.handlerThread = null;
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        try {
            if (this.handlerThread != null) {
                this.handler.removeMessages(0, null);
                this.handlerThread.getLooper().quit();
                this.handlerThread = null;
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    public final void onActivationResult(String str) {
        requestUpdate();
    }

    /**
     * Sets state 63 and sends 502 with arg1 1 to the client, or stops the worker when no client is
     * attached.
     */
    private void requestUpdate() {
        this.state = 63;
        synchronized (this) {
            if (this.clientHandler != null) {
                this.clientHandler.sendMessage(this.clientHandler.obtainMessage(502, 1, 0));
            } else {
                stopThread();
            }
        }
    }

    /**
     * Returns -19 without contacting the server unless the argument is null, empty, long-key, or
     * accepted by UrlValidator. A null argument sends an update request, asking for CCR
     * credentials when activated but the stored UUID or password is empty. Any non-null argument,
     * "" included, sends an activate request. IO failures become -27 for certificate-validity or
     * peer-verification causes and -5 for anything else.
     */
    private int activate(String str, boolean z) {
        if (str == null || str.equals("") || z || UrlValidator.isValid(str)) {
            int i = 1;
            InputStream inputStream = null;
            MessageType messageType;
            try {
                UpdateClient updateClient = this.client;
                UpdateClient.Request request = new UpdateClient.Request(1);
                if (str == null) {
                    ApplicationSettings instance = ApplicationSettings.getInstance();
                    String string = instance.getString(ApplicationSettings.Key.CCR_CLIENT_UUID);
                    String string2 = instance.getString(ApplicationSettings.Key.CCR_CLIENT_PASSWORD);
                    ActivationHelper.getInstance();
                    boolean activated = false;
                    if (!TextUtils.isEmpty("https://sso.example/iframe/")) {
                        ActivationHelper.getInstance();
                        if (ActivationHelper.isActivated() || !TextUtils.isEmpty(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE))) {
                            activated = true;
                        }
                    }
                    boolean missingCredentials = TextUtils.isEmpty(string) || TextUtils.isEmpty(string2);
                    if (activated && missingCredentials) {
                        messageType = MessageType.mmtUpdateGetCCRCredentials;
                    } else {
                        messageType = MessageType.mmtUpdate;
                    }
                } else {
                    messageType = z ? MessageType.mmtLongKeyActivate : MessageType.mmtActivate;
                }
                request.data = messageType;
                request.argument = str;
                inputStream = updateClient.send(request);
                if (inputStream == null) {
                    i = statusToResult();
                }
            } catch (IOException e) {
                // The root cause is examined because certificate errors can arrive wrapped in
                // other IOExceptions.
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                if ((cause instanceof CertificateNotYetValidException) || (cause instanceof CertificateExpiredException) || (cause instanceof SSLPeerUnverifiedException)) {
                    i = -27;
                } else {
                    i = -5;
                }
            }
            // The response is processed only for 1; true marks an activation rather than an update
            // request.
            if (i == 1) {
                i = processResponse(str != null, inputStream);
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    e2.getMessage();
                }
            }
            return i;
        }
        return -19;
    }

    /**
     * Parses the response into properties (-6 when parsing fails or nothing is found) and passes
     * them to client.applyUpdate (-7 on IO failure). The result of the last response status is
     * returned. On success the properties are loaded into FsmsUpdateInformation (-8 if rejected).
     * A registration is logged as changed when the version differs, for example 1.0 before and 1.1
     * after, or when the loaded info is invalid.
     */
    private int processResponse(boolean z, InputStream inputStream) {
        boolean z3;
        try {
            Hashtable<String, String> hashtable = new ComponentHelper(inputStream).properties;
            if (hashtable.isEmpty()) {
                return -6;
            }
            try {
                InputStream applyUpdate = client.applyUpdate(z, hashtable);
                if (applyUpdate != null) {
                    try {
                        // The "\A" delimiter makes next() read the whole stream as one token,
                        // which drains it before closing. An empty stream throws
                        // NoSuchElementException, which is ignored.
                        new Scanner(applyUpdate).useDelimiter("\\A").next();
                    } catch (NoSuchElementException e) {
                    }
                    if (applyUpdate != null) {
                        try {
                            applyUpdate.close();
                        } catch (IOException e2) {
                            e2.getMessage();
                        }
                    }
                }
                int statusToResult = statusToResult();
                if (statusToResult == 1) {
                    FsmsUpdateInformation instance = FsmsUpdateInformation.getInstance(this.context);
                    String version = instance.getVersion();
                    if (!instance.load(hashtable)) {
                        return -8;
                    }
                    String version2 = instance.getVersion();
                    boolean z4 = !version2.equals(version);
                    if (z4 || !instance.isValid()) {
                        z3 = true;
                    } else {
                        z3 = false;
                    }
                    Object[] objArr = {version, version2, Boolean.valueOf(!instance.isValid())};
                    FirebaseInstanceId instance2 = FirebaseInstanceId.getInstance();
                    instance2.ˊ(Base64Util.encode(instance2.ˏ), "*").addOnSuccessListener(new SuccessListener() {
                        @Override
                        public final void onSuccess(Object obj) {
                            TokenResult result = (TokenResult) obj;
                            ProtectionManager.getInstance().logRegistration(z3, result.getToken());
                        }
                    });
                }
                return statusToResult;
            } catch (IOException e3) {
                return -7;
            }
        } catch (IOException e4) {
            return -6;
        } catch (XmlPullParserException e5) {
            return -6;
        }
    }

    /**
     * Nothing happens and 1 is returned when update-info value 22 equals stored preference 7.
     * Otherwise a non-empty value triggers a type-4 request whose body is loaded into the update
     * info: a null stream or IO error gives -10, a rejected load gives -11. An empty value resets
     * the info instead.
     */
    private int fetchUpdateInfo() {
        int i = 1;
        StringBuilder sb = new StringBuilder();
        UpdateContext updateContext = new UpdateContext(this.context);
        FsmsUpdateInformation instance = FsmsUpdateInformation.getInstance(updateContext.context);
        String value = instance.getValue(22);
        String preference = instance.getPreference(7);
        sb.setLength(0);
        if (value != null && value.length() > 0) {
            sb.append(value);
        }
        if (!value.equals(preference)) {
            if (sb.toString().length() > 0) {
                InputStream inputStream = null;
                UpdateClient updateClient = this.client;
                UpdateClient.Request request = new UpdateClient.Request(4);
                request.data = "1";
                try {
                    inputStream = updateClient.send(request);
                    if (inputStream == null) {
                        return -10;
                    }
                    if (!FsmsUpdateInformation.getInstance(this.context).load(inputStream)) {
                        i = -11;
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.getMessage();
                        }
                    }
                } catch (IOException e2) {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e3) {
                            e3.getMessage();
                        }
                    }
                    return -10;
                }
            } else {
                FsmsUpdateInformation.getInstance(updateContext.context).reset();
            }
            // Reached after a load, whether it succeeded or gave -11, and after a reset, but not
            // after the -10 returns. Clears the promotion schedule to the epoch and empties
            // UpdateCache.
            ApplicationSettings instance2 = ApplicationSettings.getInstance();
            instance2.setScheduledPromotionTime(new Date(0));
            instance2.setPromotionMessageUrlLaunched(false);
            UpdateCache.clear(this.context);
        }
        return i;
    }

    /**
     * Streams a type-5 response into download.tmp, closes it, and checks that the file holds
     * exactly pendingSize bytes. The file is then renamed to str in the same directory and its
     * path written into sb. Codes: -15 cannot open the file, -12 request IO error, -18 copy IO
     * error, -16 rename failure, and a size mismatch is reported as -14.
     */
    private int downloadApk(String str, StringBuilder sb) {
        StringBuilder sb2 = new StringBuilder();
        OutputStream openDownloadFile = openDownloadFile("download.tmp", sb2);
        if (openDownloadFile == null) {
            return -15;
        }
        int i = 1;
        InputStream inputStream = null;
        try {
            UpdateClient updateClient = this.client;
            UpdateClient.Request request = new UpdateClient.Request(5);
            inputStream = updateClient.send(request);
            if (inputStream == null) {
                i = statusToResult();
            }
            if (i == 1) {
                i = copyStream(inputStream, openDownloadFile, this.pendingSize);
            }
        } catch (IOException e) {
            i = -12;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    e2.getMessage();
                }
            }
        }
        try {
            openDownloadFile.close();
        } catch (IOException e4) {
            e4.printStackTrace();
            if (i != 1) {
                i = -16;
            }
        }
        if (i == 1) {
            String sb3 = sb2.toString();
            i = validateDownloadFile(sb3, this.pendingSize);
            if (i == 1) {
                File renameDownloadFile = renameDownloadFile(sb3, str);
                if (renameDownloadFile != null) {
                    sb.setLength(0);
                    sb.append(renameDownloadFile.getPath());
                } else {
                    i = -16;
                }
            }
        }
        // -17 from copyStream or validateDownloadFile is reported to callers as -14.
        if (i == -17) {
            i = -14;
        }
        return i;
    }

    /**
     * Mode 0 is MODE_PRIVATE, which truncates any earlier file with this name. Returns null on
     * failure, leaving sb empty.
     */
    private FileOutputStream openDownloadFile(String str, StringBuilder sb) {
        sb.setLength(0);
        try {
            FileOutputStream openFileOutput = this.context.openFileOutput(str, 0);
            if (openFileOutput != null) {
                sb.append(this.context.getFileStreamPath(str).getPath());
            }
            return openFileOutput;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies chunks until copyChunk returns -1, posting progress message 507 after each chunk with
     * the state, running total and expected size. An expected size of 0 or less disables both
     * checks. Example with expected 1000: chunks 600 then 500 exceed it after the second chunk and
     * give -17. Chunks 600 and 400 then -1 end at exactly 1000 and give 1.
     */
    private int copyStream(InputStream inputStream, OutputStream outputStream, int i) {
        int i2 = 0;
        while (true) {
            try {
                int copyChunk = this.client.copyChunk(inputStream, outputStream);
                if (copyChunk == -1) {
                    break;
                }
                i2 += copyChunk;
                if (i > 0 && i2 > i) {
                    return -17;
                }
                int i3 = this.state;
                synchronized (this) {
                    if (this.clientHandler != null) {
                        this.clientHandler.sendMessage(this.clientHandler.obtainMessage(507, new TaskExecutors(i3, i2, i)));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return -18;
            }
        }
        if (i <= 0 || i2 == i) {
            return 1;
        }
        return -17;
    }

    /**
     * Maps the status of the client's last response. 404 and any unlisted status both give -25.
     */
    private int statusToResult() {
        switch (client.response.statusCode) {
            case 200:
                return 1;
            case 401:
                return -20;
            case 402:
                return -21;
            case 403:
                return -22;
            case 404:
                return -25;
            case 406:
                return -23;
            case 503:
                return -24;
            default:
                return -25;
        }
    }

    /**
     * Replaces an existing target file. Returns null when the source is missing or not a file, the
     * old target cannot be deleted, or the rename fails.
     */
    private File renameDownloadFile(String str, String str2) {
        File file = new File(str);
        if (file.exists() && file.isFile()) {
            File file2 = new File(file.getParent(), str2);
            if ((file2.exists() && file2.isFile() && !file2.delete()) || !file.renameTo(file2)) {
                return null;
            }
            return file2;
        }
        return null;
    }

    /**
     * Passes only an existing regular file whose length equals i exactly; anything else is -17.
     */
    private static int validateDownloadFile(String str, int i) {
        File file = new File(str);
        return file.exists() && file.isFile() && file.length() == ((long) i) ? 1 : -17;
    }

    /**
     * Cancels a fixed set of five notification ids before a new update cycle starts.
     */
    private void cancelNotifications() {
        AppNotifier appNotifier = new AppNotifier(this.context);
        appNotifier.notificationManager.cancel(-20);
        appNotifier.notificationManager.cancel(-2);
        appNotifier.notificationManager.cancel(-3);
        appNotifier.notificationManager.cancel(-4);
        appNotifier.notificationManager.cancel(-19);
    }

    @Override
    public final void onNetworkTypeChanged(int i) {
        if (NetworkStateHelper.resolveNetworkMode(this.context, 105) == 1) {
            if (!Clock.getInstance().isEnabled(this.context)) {
                Intent intent = new Intent(this.context, NtpTimeSyncService.class);
                intent.setAction("get_ntp_time");
                NtpTimeSyncService.startSync(this.context, intent);
            }
            int pendingUpdate = ApplicationSettings.getInstance().getInt(ApplicationSettings.Key.PENDING_UPDATE);
            if (pendingUpdate != 0) {
                UpdaterService.start(pendingUpdate);
            }
            NetworkListenerRegistry.getInstance().removeListener(this);
        }
    }
}
