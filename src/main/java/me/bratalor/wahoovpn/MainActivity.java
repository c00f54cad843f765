/*
 * Runs the main screen of an IKEv2 VPN client: it shows the chosen server and the account expiry,
 * keeps a slide-out server list, and starts or stops the tunnel from one button. When the content
 * view is set, onContentChanged reuses the Config cached as JSON in the activity's preferences, or
 * fetches a fresh one from the backend when the cache is missing or the stored version code
 * differs. The backend calls are sent through Retrofit from AsyncTasks, and their callbacks
 * replace config and AllNas, then refresh the views through initConfig and initNas. The connect
 * button builds a VpnProfile from config and passes it to CharonVpnService once VpnService.prepare
 * has been cleared. A bound VpnStateService reports tunnel state back through stateChanged, which
 * relabels the button.
 */
package me.bratalor.wahoovpn;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.stealthcopter.networktools.Ping;
import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import me.bratalor.wahoovpn.Adapter.ListAdapter;
import me.bratalor.wahoovpn.Adapter.PrimaryMenuAdapter;
import me.bratalor.wahoovpn.Adapter.SecondaryMenuAdapter;
import me.bratalor.wahoovpn.data.Config;
import me.bratalor.wahoovpn.data.Item;
import me.bratalor.wahoovpn.data.NAS;
import me.bratalor.wahoovpn.data.PrimaryMenu;
import me.bratalor.wahoovpn.data.VpnProfile;
import me.bratalor.wahoovpn.data.VpnType;
import me.bratalor.wahoovpn.logic.CharonVpnService;
import me.bratalor.wahoovpn.logic.TrustedCertificateManager;
import me.bratalor.wahoovpn.logic.VpnStateService;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds config, items and AllNas, which UI listeners, activity results and Retrofit callbacks all
 * read and replace. Retrofit delivers callbacks on the Android main thread, so these updates run
 * on the same thread as the click handlers.
 */
public class MainActivity extends BaseSlideMenu implements VpnStateService.VpnStateListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    public static final boolean USE_BYOD = true;

    /**
     * Request codes for the screens started with startActivityForResult; onActivityResult switches
     * on them, so each must differ from the others and from PREPARE_VPN_SERVICE.
     */
    public static final int REQUEST_NEW_USER_CONFIG = 200;
    public static final int REQUEST_SHARE = 300;
    public static final int REQUEST_SCAN = 800;

    /**
     * Stays null until a cached copy is read or a backend response arrives; the connect button
     * does nothing while it is null.
     */
    private Config config = null;

    /**
     * Exactly two rows, server then expiration, built by generateData; the click handler in
     * onContentChanged relies on that order.
     */
    private List<Item> items = new ArrayList<>();
    /**
     * Server list shown in the secondary slide menu; its indexes must match the adapter's
     * positions, because the click handler calls AllNas.get(position).
     */
    private List<NAS> AllNas = new ArrayList<>();
    private List<PrimaryMenu> primaryMenu = new ArrayList<>();


    private ListAdapter adapter;

    private SecondaryMenuAdapter secondaryMenuAdapter;
    private Button connect_btn;
    private ListView nasView;
    /**
     * Decides what the next tap on the connect button does: false connects and true disconnects.
     * It is set optimistically on a tap and corrected by updateView from the service state.
     */
    private Boolean isConnect = false;
    /**
     * Local guess at whether the primary menu is open; only the action bar title listener flips
     * it.
     */
    private Boolean PrimaryMenuOpen = false;
    /**
     * Device ANDROID_ID, sent as the uuid inside api_data of every backend request.
     */
    private String uuid;
    /**
     * Request code for the system VPN consent screen; prepareVpnService also passes it straight to
     * onActivityResult when no consent is needed.
     */
    private static final int PREPARE_VPN_SERVICE = 0;
    /**
     * Reused for every connect; each tap overwrites its UUID, gateway, remote id and credentials
     * before the start intent carries it.
     */
    private VpnProfile mVpnProfile = new VpnProfile();

    private static final String DIALOG_TAG = "Dialog";
    private VpnStateService mService;
    /**
     * Scratch editor re-obtained before each save; every save writes the whole Config as JSON
     * under the key WahooConfig.
     */
    private SharedPreferences.Editor editor;

    private SharedPreferences mPrefs;

    /**
     * The binding completes asynchronously, so the first listener registration and view refresh
     * happen here rather than in onCreate or onStart.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // LocalBinder gives the in-process service instance directly, so its methods can be
            // called without IPC.
            mService = ((VpnStateService.LocalBinder) service).getService();
            mService.registerListener(MainActivity.this);
            updateView();
        }
    };

    @Override
    public void onContentChanged() {
        // Android calls this when the content view is set, so the list view and adapter below
        // exist before any backend callback can reach initConfig.
        super.onContentChanged();
        setSlideRole(R.layout.activity_main);
        setSlideRole(R.layout.layout_primary_menu);
        setSlideRole(R.layout.layout_secondary_menu);

        // Set the base URL of the backend API server
        setBaseUrl();
        // Initialize main listview with items list.
        items = generateData("", "", false);
        // Starts with empty host and expiry; initConfig fills the same Item objects in place once
        // a Config is known.
        adapter = new ListAdapter(this, items);
        ListView mainListView = (ListView) findViewById(R.id.mainListView);
        mainListView.setAdapter(adapter);
        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Row 0 is the server row and row 1 the expiration row, following the order in
                // generateData.
                if (position == 0) {
                    getSlideMenu().open(true, true);
                } else if (position == 1) {
                    Intent intentPurchase = new Intent(MainActivity.this, MultiPayActivity.class);
                    intentPurchase.putExtra("config", config);
                    startActivityForResult(intentPurchase, REQUEST_NEW_USER_CONFIG);
                }
            }
        });

        // Load data from Prefs
        uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // A thrown exception in this block acts as a jump to the catch, which fetches everything
        // from the backend instead of using the cache.
        try {
            // Get preference
            mPrefs = getPreferences(MODE_PRIVATE);

            Gson gson = new Gson();
            // Compared with the version code saved in preferences; on a mismatch the new code is
            // stored first, so the next launch takes the cached path again.
            int versionCode = 75;
            int savedVersionCode = mPrefs.getInt("versionCode", 0);
            if (versionCode != savedVersionCode) {
                // On a different version, fetch the config from the backend again
                editor = mPrefs.edit();
                editor.putInt("versionCode", versionCode);
                editor.apply();
                // A mismatch, an unreadable JSON string or a null result all land in the catch,
                // which starts GetVPNInfoTask and then the CA certificate install on the serial
                // executor.
                throw new RuntimeException("diferent version");
            }
            String json = mPrefs.getString("WahooConfig", "");
            // When nothing is stored, Gson returns null rather than throwing, hence the explicit
            // null check that follows.
            Config initConfig = gson.fromJson(json, Config.class);
            if (initConfig == null) {
                throw new RuntimeException("Read gson error");
            } else {
                // A cached config only needs a fresh server list; GetVPNInfoTask would also
                // replace the account data.
                config = initConfig;
                initConfig();
            }

            // Get Nas List from backend
            new GetNasListTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, uuid);
        } catch (Exception e1) {
            // Initialize config with backend api server
            new GetVPNInfoTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, uuid);
            // Automatic install Root CA
            new InstallCertificateTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks up the platform's own action bar title view by name, so tapping the title toggles
        // the primary menu.
        int abTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
        findViewById(abTitleId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PrimaryMenuOpen) {
                    getSlideMenu().open(false, true);
                } else {
                    getSlideMenu().close(true);
                }
                // The flag flips on every tap, so it matches the menu only while the menu is
                // opened and closed through this title.
                PrimaryMenuOpen = !PrimaryMenuOpen;
            }
        });

        // Initialize First Menu List
        primaryMenu = new ArrayList<>();
        // Each entry pairs an icon with a label string resource; the click handler below
        // dispatches on that string resource, so the order here decides only display order.
        primaryMenu.add(new PrimaryMenu(R.drawable.settings,
                R.string.menu_account));
        primaryMenu.add(new PrimaryMenu(R.drawable.shopping,
                R.string.menu_purchase));
        primaryMenu.add(new PrimaryMenu(R.drawable.data,
                R.string.menu_restore));
        primaryMenu.add(new PrimaryMenu(R.drawable.share,
                R.string.menu_share));
        primaryMenu.add(new PrimaryMenu(R.drawable.qr,
                R.string.menu_scanqr));
        primaryMenu.add(new PrimaryMenu(R.drawable.about,
                R.string.menu_contact));
        primaryMenu.add(new PrimaryMenu(R.drawable.rating,
                R.string.menu_rate));
        PrimaryMenuAdapter primaryMenuAdapter = new PrimaryMenuAdapter(this,
                primaryMenu);
        ListView primaryMenuView = (ListView) findViewById(R.id.primary_menu);
        primaryMenuView.setAdapter(primaryMenuAdapter);
        primaryMenuView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                PrimaryMenu menu = primaryMenu.get(position);
                // Compares with the label resource id instead of the position, so reordering the
                // list above does not change what each entry does.
                switch (menu.getMenu()) {
                    case R.string.menu_account:
                        Intent intentAccount = new Intent(MainActivity.this, AccountActivity.class);
                        intentAccount.putExtra("config", config);
                        startActivityForResult(intentAccount, REQUEST_NEW_USER_CONFIG);
                        getSlideMenu().close(true);
                        break;
                    case R.string.menu_restore:
                        String uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        // Restore asks the backend again for this device's config and server list;
                        // the response later replaces config and AllNas and is saved.
                        new GetVPNInfoTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, uuid);
                        // This runs on the current list before the response arrives; the response
                        // callback calls initNas again with the new list.
                        initNas();
                        getSlideMenu().close(true);
                        new InstallCertificateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // The toast is shown as soon as the requests are queued, not after the
                        // backend answers.
                        Toast.makeText(MainActivity.this, R.string.restore_success, Toast.LENGTH_LONG).show();
                        break;
                    case R.string.menu_purchase:
                        Intent intentPurchase = new Intent(MainActivity.this, MultiPayActivity.class);
                        intentPurchase.putExtra("config", config);
                        startActivityForResult(intentPurchase, REQUEST_NEW_USER_CONFIG);
                        getSlideMenu().close(true);
                        break;
                    case R.string.menu_rate:
                        ratingDialog();
                        break;
                    case R.string.menu_contact:
                        Intent intentAbout = new Intent(MainActivity.this, AboutActivity.class);
                        startActivity(intentAbout);
                        getSlideMenu().close(true);
                        break;
                    case R.string.menu_share:
                        Intent shareIntent = new Intent(MainActivity.this, ShareActivity.class);
                        shareIntent.putExtra("config", config);
                        startActivityForResult(shareIntent, REQUEST_SHARE);
                        getSlideMenu().close(true);
                        break;
                    case R.string.menu_scanqr:
                        Intent scanIntent = new Intent(MainActivity.this, ScanQRActivity.class);
                        startActivityForResult(scanIntent, REQUEST_SCAN);
                        break;
                    default:
                        break;
                }
            }
        });

        // Initialize server list
        secondaryMenuAdapter = new SecondaryMenuAdapter(this, AllNas);
        nasView = (ListView) findViewById(R.id.nasList);
        nasView.setAdapter(secondaryMenuAdapter);
        // Single choice is the list's own mode; the check mark icons are still set by hand in the
        // click handler below.
        nasView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        nasView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                NAS nas = AllNas.get(position);
                // A disabled server opens the purchase screen instead of being selected; its
                // result comes back as REQUEST_NEW_USER_CONFIG.
                if (nas.getEnabled() == false) {
                    Intent intentPurchase = new Intent(MainActivity.this, PurchaseActivity.class);
                    intentPurchase.putExtra("config", config);
                    startActivityForResult(intentPurchase, REQUEST_NEW_USER_CONFIG);
                    getSlideMenu().close(false);
                } else {
                    // The chosen server's host name and IP go into config, which the connect
                    // button reads for the profile name, remote id and gateway.
                    config.setRemotehost(nas.getServer());
                    config.setIp(nas.getIp());
                    for (Item item : items) {
                        if (item.getName() == R.string.main_server)
                            item.setValue(nas.getServer());
                    }
                    adapter.notifyDataSetChanged();

                    // Leaves exactly one checked entry, matched by server name, so initNas can
                    // later recognize the selection.
                    for (NAS _nas : AllNas) {
                        if (_nas.getServer().equals(nas.getServer()))
                            _nas.setChecked(true);
                        else
                            _nas.setChecked(false);
                    }
                    // Update UI
                    int count = nasView.getChildCount();
                    // Only visible rows have child views; child j shows data position first + j,
                    // so with first = 4, child 0 is AllNas entry 4.
                    int first = nasView.getFirstVisiblePosition();
                    for (int j = 0; j < count; j++) {
                        // The clicked row gets the check mark, disabled servers the buy icon, and
                        // every other row the empty mark.
                        NAS _nas = AllNas.get(first + j);
                        CheckedTextView checkedText = (CheckedTextView) nasView.getChildAt(j).findViewById(R.id.nas);
                        if (first + j == position)
                            checkedText.setCheckMarkDrawable(R.drawable.checkmark);
                        else if (_nas.getEnabled() == false)
                            checkedText.setCheckMarkDrawable(R.drawable.buy);
                        else
                            checkedText.setCheckMarkDrawable(R.drawable.uncheckmark);
                    }
                    //save
                    mPrefs = getPreferences(MODE_PRIVATE);
                    // Persists the new server choice so the next launch restores it from the
                    // cached Config.
                    editor = mPrefs.edit();
                    Gson gson = new Gson();
                    String jsonConfig = gson.toJson(config);
                    editor.putString("WahooConfig", jsonConfig); // save Config
                    editor.apply();
                    getSlideMenu().close(true);
                }
            }
        });

        // Initialize connect button
        connect_btn = (Button) findViewById(R.id.connect_btn);
        connect_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before any config has loaded do nothing at all.
                if (config != null) {
                    if(config.isExpired()) {
                        VpnPurchasePrompt();
                    } else {
                        if(isConnect == false) {
                            // A fresh random profile UUID is set on each connect attempt.
                            UUID profileUuid = UUID.randomUUID();
                            mVpnProfile.setUUID(profileUuid);
                            mVpnProfile.setName(config.getRemotehost());

                            // Every profile uses the ikev2-eap type and authenticates with the
                            // account's username and password from config.
                            VpnType type = VpnType.fromIdentifier("ikev2-eap");
                            mVpnProfile.setVpnType(type);
                            mVpnProfile.setGateway(config.getIp());
                            // The remote identity is built from the chosen host name: host us1
                            // gives us1.gateway.example.
                            mVpnProfile.setRemoteId(config.getRemotehost() + ".gateway.example");
                            mVpnProfile.setUsername(config.getUsername());
                            mVpnProfile.setPassword(config.getPassword());
                            // isConnect turns true right away; if the user refuses VPN consent,
                            // onActivityResult sets it back to false.
                            prepareVpnService();
                            isConnect = true;
                        } else {
                            // When connected, a tap only asks the state service to disconnect;
                            // updateView resets isConnect once the state reaches DISABLED.
                            mService.disconnect();
                        }
                    }
                }
            }
        });

        Context context = getApplicationContext();
        // Bound through the application context; onDestroy unbinds through the same context, as it
        // must for the unbind to match.
        context.bindService(
                new Intent(context, VpnStateService.class),
                mServiceConnection, BIND_AUTO_CREATE);

        // Loads the stored trusted certificates in the background on each creation, separate from
        // the download done by InstallCertificateTask.
        new LoadCertificatesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Asks the backend for the latest version and the payment flag on each creation, whether
        // or not the config came from the cache.
        new GetVersionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * ExpirationLocal runs first, so the rows receive the freshly converted local expiry and
     * expired flag. Every row other than the server row gets the expiration data, which with the
     * two rows from generateData means only the expiration row.
     */
    private void initConfig() {
        ExpirationLocal();
        for (Item item : items) {
            if (item.getName() == R.string.main_server)
                item.setValue(config.getRemotehost());
            else {
                item.setValue(config.getLocalExpiration());
                item.setExpired(config.isExpired());
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Reconciles AllNas with config. With no host chosen, config adopts the host and IP of a
     * checked server (the last one wins if several are checked); otherwise only the server whose
     * name equals config's host is checked. The adapter is refilled from AllNas at the end, but an
     * early return on a null config skips the refill.
     */
    private void initNas() {
        for (NAS nas : AllNas) {
            if (config == null)
                return;
            // An empty host appears after a first fetch or when a new config arrives with no prior
            // config, so the backend's own checked flag picks the default server.
            if (config.getRemotehost().isEmpty()) {
                if (nas.getChecked()) {
                    config.setRemotehost(nas.getServer());
                    config.setIp(nas.getIp());
                }
            } else {
                if (config.getRemotehost().equals(nas.getServer()))
                    nas.setChecked(true);
                else
                    nas.setChecked(false);
            }

            // Groups other than test and apptrial get every server enabled
            if (!config.getGroupname().equals("test") && !config.getGroupname().equals("apptrial")) {
                nas.setEnabled(true);
            }
        }
        // The adapter is emptied and refilled because callers often replace AllNas with a new list
        // object.
        secondaryMenuAdapter.clear();
        secondaryMenuAdapter.addAll(AllNas);
        secondaryMenuAdapter.notifyDataSetChanged();
    }

    /**
     * The row order here fixes the row positions used by the main list click handler and the row
     * updates in initConfig.
     */
    private List<Item> generateData(String remotehost, String expiration, Boolean expired) {
        ArrayList<Item> items = new ArrayList<>();
        items.add(new Item(R.string.main_server, remotehost, expired));
        items.add(new Item(R.string.main_expiration, expiration, expired));

        return items;
    }

    /**
     * Converts config's expiration text from server time to the device time zone and sets the
     * expired flag. For example, 20:00 in the server format is read as Shanghai time (UTC+8) and
     * shows as 12:00 on a device set to UTC.
     */
    private void ExpirationLocal() {
        SimpleDateFormat serverTimeFormat;

        String toDisplay = null;
        String expiration = config.getExpiration();
        try {
            serverTimeFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);
            // The input has no zone marker, so the zone set here decides the instant that is
            // parsed.
            serverTimeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));

            Date inputDate = serverTimeFormat.parse(expiration);
            SimpleDateFormat localTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            localTimeFormat.setTimeZone(TimeZone.getDefault());
            // The display form keeps minutes only; any seconds in the original are already dropped
            // by the input pattern.
            toDisplay = localTimeFormat.format(inputDate);

            // The expired check compares the reparsed display value with the current time; an
            // expiry equal to or after now counts as not expired.
            Date localDate = localTimeFormat.parse(toDisplay);
            if (localDate.before(new Date()))
                config.setExpired(true);
            else
                config.setExpired(false);
        } catch (Throwable t) {
            Log.d(TAG, "Create Date error: " + t.getMessage());
        }
        // If parsing failed, toDisplay is still null, so the displayed expiry becomes null while
        // the expired flag keeps its previous value.
        config.setLocalExpiration(toDisplay);
    }

    /**
     * Runs the platform's VPN consent step. Either the consent screen result or the direct call
     * below reaches onActivityResult with PREPARE_VPN_SERVICE, so the service start lives in one
     * place.
     */
    protected void prepareVpnService() {
        Intent intent;
        try {
            // prepare returns null when this app already holds VPN consent, or an intent for the
            // system consent screen otherwise.
            intent = VpnService.prepare(this);
        } catch (IllegalStateException ex) {
            /* this happens if the always-on VPN feature is activated */
            Toast.makeText(this, R.string.vpn_not_supported_during_lockdown,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (intent != null) {
            try {
                startActivityForResult(intent, PREPARE_VPN_SERVICE);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, R.string.vpn_not_supported,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Consent already granted, so the start path is entered directly with RESULT_OK and no
            // intent.
            onActivityResult(PREPARE_VPN_SERVICE, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code updates config or starts the VPN; config changes are followed by a
        // refresh of the rows and a save to preferences.
        switch (requestCode) {
            case PREPARE_VPN_SERVICE:
                if (resultCode == RESULT_OK) {
                    if (mVpnProfile != null) {
                        Intent intent = new Intent(this, CharonVpnService.class);
                        intent.putExtra("vpnProfile", mVpnProfile);
                        startService(intent);
                    }
                } else {
                    // Consent refused or cancelled, so the next tap on the button tries to connect
                    // again.
                    isConnect = false;
                }
                break;
            case REQUEST_NEW_USER_CONFIG:
                if (resultCode == RESULT_OK) {
                    // Read new config and NAS from the CB
                    Config _config = (Config) data.getSerializableExtra("newuser_config");
                    // The server list arrives as a JSON string of NAS objects and is decoded with
                    // Gson into a new list.
                    String listSerializedToJson = data.getExtras().getString("newuser_nas");
                    if (listSerializedToJson != null) {
                        NAS[] mynas = new Gson().fromJson(listSerializedToJson, NAS[].class);
                        // A new list object replaces AllNas, and initNas below copies it into the
                        // adapter.
                        AllNas = new ArrayList<NAS>(Arrays.asList(mynas));
                    }

                    // Automatic install Root CA
                    new InstallCertificateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // A null config extra leaves the current config in place, though the server
                    // list above may already have been replaced.
                    if (_config != null) {
                        // with no account yet (the first fetch failed), no server is chosen
                        _config.setRemotehost(config == null ? "" : config.getRemotehost());
                        _config.setIp(config == null ? "" : config.getIp());

                        // The new account data keeps the old server choice; when that choice is
                        // empty, initNas picks the server marked checked in the new list.
                        config = _config;
                        initConfig();
                        initNas();
                        //save
                        mPrefs = getPreferences(MODE_PRIVATE);
                        editor = mPrefs.edit();
                        Gson gson = new Gson();
                        String jsonConfig = gson.toJson(config);
                        editor.putString("WahooConfig", jsonConfig); // save Config
                        editor.apply();
                    }
                }
                break;
            case REQUEST_SHARE:
                if (resultCode == RESULT_OK) {
                    // Read new config from CB
                    Config _config = (Config) data.getSerializableExtra("share_config");
                    if (_config != null) {
                        // The share result keeps the current server; this branch reads config
                        // without a null check.
                        _config.setRemotehost(config.getRemotehost());
                        _config.setIp(config.getIp());

                        config = _config;
                        initConfig();

                        //save
                        mPrefs = getPreferences(MODE_PRIVATE);
                        editor = mPrefs.edit();
                        Gson gson = new Gson();
                        String jsonConfig = gson.toJson(config);
                        editor.putString("WahooConfig", jsonConfig); // save Config
                        editor.apply();
                    }
                }
                break;
            case REQUEST_SCAN:
                if (resultCode == RESULT_OK) {
                    // Read new config from CB
                    Config _config = (Config) data.getSerializableExtra("config");
                    if (_config != null) {
                        // with no account yet (the first fetch failed), no server is chosen
                        _config.setRemotehost(config == null ? "" : config.getRemotehost());
                        _config.setIp(config == null ? "" : config.getIp());

                        config = _config;
                        initConfig();

                        //save
                        mPrefs = getPreferences(MODE_PRIVATE);
                        editor = mPrefs.edit();
                        Gson gson = new Gson();
                        String jsonConfig = gson.toJson(config);
                        editor.putString("WahooConfig", jsonConfig); // save Config
                        editor.apply();
                    }
                    // The scan result can carry a server list on its own; it is applied only when
                    // present, after any config from the same result has been saved.
                    String listSerializedToJson = data.getExtras().getString("nas");
                    if (listSerializedToJson != null) {
                        NAS[] mynas = new Gson().fromJson(listSerializedToJson, NAS[].class);
                        AllNas = new ArrayList<NAS>(Arrays.asList(mynas));
                        // Runs after the config swap, so the selection is matched against the new
                        // config's host.
                        initNas();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Shown instead of connecting when config reports the account as expired; Yes opens the
     * purchase screen with the current config.
     */
    private void VpnPurchasePrompt() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_purchase)
                .setMessage(R.string.ask_purchase)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        Intent intentPurchase = new Intent(MainActivity.this, PurchaseActivity.class);
                        intentPurchase.putExtra("config", config);
                        startActivityForResult(intentPurchase, REQUEST_NEW_USER_CONFIG);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
        .setIcon(android.R.drawable.ic_dialog_alert)
        .show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The service may not be bound yet on the first start; onServiceConnected covers that
        // case.
        if (mService != null) {
            mService.registerListener(this);
            updateView();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistered while stopped so the service does not call updateView on a hidden activity;
        // onStart registers again.
        if (mService != null) {
            mService.unregisterListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only unbinds when the connection has completed; mService is null before
        // onServiceConnected and after a disconnect.
        if (mService != null) {
            getApplicationContext().unbindService(mServiceConnection);
        }
    }

    @Override
    public void stateChanged() {
        updateView();
    }

    /**
     * Maps the service state to the button label and colour. Only DISABLED and CONNECTED change
     * isConnect; the transitional states leave it as it was.
     */
    public void updateView() {
        VpnStateService.State state = mService.getState();
        switch (state) {
            case DISABLED:
                connect_btn.setText(R.string.btn_connect);
                connect_btn.setTextColor(Color.WHITE);
                // Back to idle, so the next tap starts a connection.
                isConnect = false;
                break;
            case CONNECTING:
                connect_btn.setText(R.string.state_connecting);
                connect_btn.setTextColor(Color.RED);
                break;
            case CONNECTED:
                connect_btn.setText(R.string.btn_disconnect);
                connect_btn.setTextColor(Color.GREEN);
                // Connected, so the next tap disconnects.
                isConnect = true;
                break;
            case DISCONNECTING:
                connect_btn.setText(R.string.state_disconnecting);
                connect_btn.setTextColor(Color.RED);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_primary, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean ret = true;
        int id = item.getItemId();

        switch (id) {
            // The settings action opens the slide menu, the same call the title tap makes.
            case R.id.action_settings:
                getSlideMenu().open(false, true);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    private void ratingDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.ratingTile)
                .setMessage(R.string.RatingMessage)
                .setPositiveButton(R.string.ratenow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        // Builds the store page address from this app's own package name.
                        MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));

                    }
                })
                .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Measures a server's round trip time. A single blocking ping with a one second timeout runs
     * first, then five asynchronous pings whose average is stored on the entry.
     */
    private void doPing(final Integer index) throws Exception {
        NAS nas = AllNas.get(index);

        // This call blocks the calling thread for up to the one second timeout.
        Ping.onAddress(nas.getIp()).setTimeOutMillis(1000).doPing();

        // Runs five pings, each with a one second timeout; onFinished receives the totals once all
        // have ended.
        Ping.onAddress(nas.getIp()).setTimeOutMillis(1000).setTimes(5).doPing(new Ping.PingListener() {
            @Override
            public void onResult(PingResult pingResult) {
                // Handle result of one ping
            }

            @Override
            public void onFinished(PingStats pingStats) {
                //   pingStats contains statistics about all the pings
                Float ms = pingStats.getAverageTimeTaken();
                Log.d(TAG, String.format("Pings: %d, Packets lost: %d  Pingtime %f", pingStats.getNoPings(), pingStats.getPacketsLost(), ms));
                // AllNas is read again when the run ends, so the value goes to position index of
                // whatever list AllNas refers to at that moment.
                AllNas.get(index).setPing(ms);
            }
        });
    }

    /**
     * The AsyncTask only queues a Retrofit call and returns true at once; the version check and
     * the payment flag are handled in the Retrofit callback.
     */
    private class GetVersionTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            ApiService api = ApiClient.getApiService();
            String api_method = "GetVersion";

            // create the json request object to contain request data
            JSONObject jsonObject = new JSONObject();
            JSONObject apiData = new JSONObject();
            try {
                // Every backend request shares this shape: api_method, api_id, api_key and an
                // api_data object holding the device uuid. A JSON error is only logged, and the
                // request is still sent with whatever was built.
                jsonObject.accumulate("api_method", api_method);
                jsonObject.accumulate("api_id", "YOUR_API_ID");
                jsonObject.accumulate("api_key", "YOUR_API_KEY");
                apiData.accumulate("uuid", uuid);
                jsonObject.accumulate("api_data", apiData);
            } catch (Throwable t) {
                Log.d(TAG, "create jason error:" + t.getMessage());
            }

            // The request body is the JSON text built above, passed to the GetVersion method of
            // ApiService.
            Call<GetVersion_Response> call = api.GetVersion(jsonObject.toString());

            // perform asynchronous operation and provide callback methods to handle response/failure
            // a Retrofit Callback object, which requires two callback methods
            call.enqueue(new Callback<GetVersion_Response>() {
                /**
                 * onResponse method, which handles the case of receiving a response to a request,
                 * whether the response represents "success" or "failure"
                 */
                @Override
                public void onResponse(Call<GetVersion_Response> call,
                                       Response<GetVersion_Response> response) {
                    // Handles only replies that are HTTP success and not flagged as an error in
                    // the body; anything else is ignored without a message.
                    if (response.isSuccessful() && (!response.body().getIsError())) {
                        int updateVersion = response.body().getResponseData().getVersion();
                        int versionCode = 75;
                        // The update toast appears only when the backend version is strictly
                        // greater: 76 prompts, 75 does not.
                        if (updateVersion > versionCode)
                            Toast.makeText(MainActivity.this, R.string.update_promt, Toast.LENGTH_LONG).show();

                        boolean rmbpay = response.body().getResponseData().isRmbpay();
                        // Saved to the named app-wide preferences, not to this activity's private
                        // preferences where the Config is kept.
                        SharedPreferences mPrefs = getSharedPreferences("wahoo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = mPrefs.edit();
                        editor.putBoolean("rmbpay", rmbpay);
                        editor.apply();
                    }
                }

                /**
                 * onFailure method, which handles the case of being unable to contact the server,
                 * creating a request, or receiving a response
                 */
                @Override
                public void onFailure(Call<GetVersion_Response> call, Throwable t) {
                    // Log error here since request failed
                    Log.d(TAG, "Error " + t);
                }
            });
            // True only means the call was queued; onPostExecute does nothing with it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }



    /**
     * Fetches the account config and server list for this device, replaces config and AllNas from
     * the response, refreshes both views and saves the config.
     */
    private class GetVPNInfoTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            ApiService api = ApiClient.getApiService();
            String api_method = "GetVPNInfo";

            JSONObject jsonObject = new JSONObject();
            JSONObject apiData = new JSONObject();
            try {
                jsonObject.accumulate("api_method", api_method);
                jsonObject.accumulate("api_id", "YOUR_API_ID");
                jsonObject.accumulate("api_key", "YOUR_API_KEY");
                apiData.accumulate("uuid", uuid);
                jsonObject.accumulate("api_data", apiData);
            } catch (Throwable t) {
                Log.d(TAG, "create jason error:" + t.getMessage());
            }

            Call<GetVPNInfo_Response> call = api.GetVPNInfo(jsonObject.toString());

            // perform asynchronous operation and provide callback methods to handle response/failure
            // a Retrofit Callback object, which requires two callback methods
            call.enqueue(new Callback<GetVPNInfo_Response>() {
                /**
                 * onResponse method, which handles the case of receiving a response to a request,
                 * whether the response represents "success" or "failure"
                 */
                @Override
                public void onResponse(Call<GetVPNInfo_Response> call,
                                       Response<GetVPNInfo_Response> response) {
                    if (response.isSuccessful() && (!response.body().getIsError())) {
                        // Replaces the current config and server list entirely, so any earlier
                        // server choice is lost here.
                        config = response.body().getResponseData().getConfig();
                        AllNas = response.body().getResponseData().getNas();

                        // A positive days value counts as a trial and shows the trial toast; a
                        // non-numeric value would throw from parseInt.
                        if (Integer.parseInt(config.getDays()) > 0)
                            Toast.makeText(MainActivity.this, R.string.free_trial, Toast.LENGTH_LONG).show();

                        // Picks the backend's checked server as the selection and enables every
                        // server for groups other than test and apptrial.
                        for (NAS nas : AllNas) {
                            if (nas.getChecked()) {
                                config.setRemotehost(nas.getServer());
                                config.setIp(nas.getIp());
                            }
                            // Groups other than test and apptrial get every server enabled
                            if (!config.getGroupname().equals("test") &&
                                    !config.getGroupname().equals("apptrial")) {
                                nas.setEnabled(true);
                            }
                        }
                        // initConfig needs config set above, and initNas then marks the server
                        // matching config's host as checked.
                        initConfig();
                        initNas();

                        //save
                        mPrefs = getPreferences(MODE_PRIVATE);
                        editor = mPrefs.edit();
                        Gson gson = new Gson();
                        String jsonConfig = gson.toJson(config);
                        editor.putString("WahooConfig", jsonConfig); // save Config
                        editor.apply();
                    }
                }

                /**
                 * onFailure method, which handles the case of being unable to contact the server,
                 * creating a request, or receiving a response
                 */
                @Override
                public void onFailure(Call<GetVPNInfo_Response> call, Throwable t) {
                    // Log error here since request failed
                    Log.d(TAG, "Error " + t);
                }
            });

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }


    /**
     * Refreshes only the server list; the cached config stays, and initNas applies its server
     * choice to the new list.
     */
    private class GetNasListTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            ApiService api = ApiClient.getApiService();
            String api_method = "GetNas";

            JSONObject jsonObject = new JSONObject();
            JSONObject apiData = new JSONObject();
            try {
                jsonObject.accumulate("api_method", api_method);
                jsonObject.accumulate("api_id", "YOUR_API_ID");
                jsonObject.accumulate("api_key", "YOUR_API_KEY");
                apiData.accumulate("uuid", uuid);
                jsonObject.accumulate("api_data", apiData);
            } catch (Throwable t) {
                Log.d(TAG, "create jason error:" + t.getMessage());
            }

            Call<GetNas_Response> call = api.GetNas(jsonObject.toString());

            // perform asynchronous operation and provide callback methods to handle response/failure
            // a Retrofit Callback object, which requires two callback methods
            call.enqueue(new Callback<GetNas_Response>() {
                /**
                 * onResponse method, which handles the case of receiving a response to a request,
                 * whether the response represents "success" or "failure"
                 */
                @Override
                public void onResponse(Call<GetNas_Response> call,
                                       Response<GetNas_Response> response) {
                    if (response.isSuccessful() && (!response.body().getIsError())) {
                        // The new list replaces AllNas before initNas, which reads that field.
                        AllNas = response.body().getResponseData().getNas();
                        initNas();
                    }
                }

                /**
                 * onFailure method, which handles the case of being unable to contact the server,
                 * creating a request, or receiving a response
                 */
                @Override
                public void onFailure(Call<GetNas_Response> call, Throwable t) {
                    // Log error here since request failed
                    Log.d(TAG, "Error " + t);
                }
            });

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    /**
     * The base URL comes from api_base in the named app-wide preferences, with a built-in default
     * when none is stored.
     */
    private void setBaseUrl(){
        SharedPreferences mPrefs = getSharedPreferences("wahoo", Context.MODE_PRIVATE);
        String baseUrl = mPrefs.getString("api_base", "https://api.backend.example");
        ApiClient.setBaseUrl(baseUrl);
    }


    /**
     * Downloads caCert.pem from the API base URL and adds it to the local certificate store.
     * Returns true only when the download opened and both parsing and storing succeeded.
     */
    private class InstallCertificateTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            InputStream in = null;
            try {
                // The certificate path is appended to the base URL, so it follows whatever
                // setBaseUrl configured.
                URL url = new URL(ApiClient.getBaseUrl()+ "/caCert.pem");
                URLConnection urlConnection = url.openConnection();
                urlConnection.setDoInput(true);
                in = urlConnection.getInputStream();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Boolean ret = false;
            // With no stream, ret stays false and nothing is parsed or stored.
            if (in != null) {
                ret = true;
                X509Certificate certificate;
                try {
                    CertificateFactory factory = CertificateFactory.getInstance("X.509");
                    // Reads one certificate in X.509 form from the stream; any parse failure ends
                    // the task with false.
                    certificate = (X509Certificate) factory.generateCertificate(in);
                } catch (CertificateException e) {
                    e.printStackTrace();
                    return false;
                }

                try {
                    // Uses the KeyStore type named LocalCertificateStore; load with null arguments
                    // initializes it before the entry is written.
                    KeyStore store = KeyStore.getInstance("LocalCertificateStore");
                    store.load(null, null);
                    store.setCertificateEntry(null, certificate);
                    // Resetting the manager makes its next load include the newly stored
                    // certificate.
                    TrustedCertificateManager.getInstance().reset();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }


    /**
     * Loads the certificates from the internal storage in a background task.
     */
    private class LoadCertificatesTask extends AsyncTask<Void, Void, TrustedCertificateManager> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected TrustedCertificateManager doInBackground(Void... params) {
            // The manager's load runs off the main thread here; the result is not used in
            // onPostExecute.
            return TrustedCertificateManager.getInstance().load();
        }

        @Override
        protected void onPostExecute(TrustedCertificateManager result) {
        }

    }

}
