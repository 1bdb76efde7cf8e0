/*
 * An activity that starts and stops an HTTP file server from a floating button, taking the port,
 * root directory and file-listing flag from the "setting" preferences. While the server runs, the
 * screen shows each IPv4 address of the Wi-Fi, Ethernet or P2P interfaces joined with the port, so
 * a browser on the same network can reach it. Storage permission is checked before each start. If
 * it is missing, the request is sent and the click ends, so the user must tap again once it is
 * granted. The menu opens the settings and about screens.
 */
package solveza.wifisharing;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class WiFiSharing extends AppCompatActivity {

    static final int REQUEST_WRITE_EXTERNAL_STORAGE = 0;

    /**
     * Non-null exactly while mStarted is true: it is assigned just before mStarted is set, and
     * cleared right after stop() on the way down.
     */
    NanoHTTPd mHttpd = null;
    /**
     * Replaced from preferences at every start and appended to each address in getInfo().
     */
    int mLocalPort = 8245;
    boolean mStarted = false;
    String mErrorText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_sharing);
        // With readAgain false, the XML defaults are written only on the first run, so the user's
        // own settings survive later launches.
        PreferenceManager.setDefaultValues(this, "setting", Context.MODE_PRIVATE,
                                R.xml.setting, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FloatingActionButton fab = findViewById(R.id.fab);
                TextView info = findViewById(R.id.main_info);
                // mStarted decides whether this click starts or stops the server, and the icon is
                // swapped to match.
                if (!mStarted) {
                    // A true result means a permission request is now pending, so nothing is
                    // started on this click.
                    if (checkAndRequestPermission()) {
                        return;
                    }

                    SharedPreferences sp =
                            getSharedPreferences("setting", Context.MODE_PRIVATE);

                    boolean listFile = sp.getBoolean("file_list", true);
                    // The port is stored as a string preference, so "8245" becomes 8245 here.
                    mLocalPort = Integer.parseInt(sp.getString("local_port", "8245"));
                    String root = sp.getString("root_path", "/sdcard");
                    File f = new File(root);
                    // A root that is missing or is a plain file falls back to /sdcard rather than
                    // being handed to the server.
                    if ((!f.exists()) || (!f.isDirectory())) {
                        root = "/sdcard";
                    }

                    // Any exception from creating the server is shown as text, and mStarted stays
                    // false.
                    try {
                        mHttpd = new NanoHTTPd(mLocalPort, listFile, root, WiFiSharing.this);
                    } catch (Exception e) {
                        info.setText("" + e);
                        return;
                    }

                    mStarted = true;
                    Log.d("wifisharing", "started");
                    String text = getInfo();
                    // getInfo() returns an empty string when no matching interface has an IPv4
                    // address.
                    if (text.length() == 0) {
                        info.setText(getString(R.string.no_wifi_connection));
                    } else {
                        info.setText(getString(R.string.type_in_browser) + "\n" + text);
                    }
                    fab.setImageResource(R.drawable.ic_action_stop);
                } else {
                    mStarted = false;
                    mHttpd.stop();
                    mHttpd = null;
                    Log.d("wifisharing", "stopped");

                    info.setText(getString(R.string.main_not_started));
                    fab.setImageResource(R.drawable.ic_action_play);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_wifi_sharing, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // This item currently only logs the external storage path.
        if (id == R.id.action_scan_media) {
            Log.d("wifisharing", Environment.getExternalStorageDirectory().getPath());
            return true;
        } else if (id == R.id.action_settings) {

            Intent intent = new Intent();
            intent.setClass(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_about) {

            Intent intent = new Intent();
            intent.setClass(this, AboutActivity.class);
            startActivityForResult(intent, 0);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    String getInfo() {
        String ret = "";
        try {
            // getNetworkInterfaces() may return null when the device has no interfaces, and that
            // case gives an empty result.
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            if (e == null) {
                return "";
            }
            while(e.hasMoreElements()) {
                NetworkInterface intf = e.nextElement();
                // matches() must cover the whole name: "wlan0", "eth1" and "p2p-wlan0-0" pass,
                // while "rmnet0" and "lo" do not.
                if (intf.getName().matches("^wlan[0-9]+.*|^eth[0-9]+.*|p2p-.*")) {
                    Enumeration<InetAddress> a = intf.getInetAddresses();
                    if (a == null) {
                        continue;
                    }
                    while (a.hasMoreElements()) {
                        InetAddress ia = a.nextElement();
                        // Only IPv4 addresses are listed. IPv6 ones are skipped.
                        if (! (ia instanceof Inet4Address)) {
                            continue;
                        }
                        String ip = ia.getHostAddress();
                        ret += ip; ret += ":"; ret += mLocalPort;
                        ret += "\n";
                    }
                }
            }
            return ret;
        } catch (Exception ex) {
            Log.d("wifisharing", "" + ex);
            return ret;
        }
    }

    boolean checkAndRequestPermission() {
        // Only the write permission is tested, but both read and write are requested together
        // under one request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            Log.d("notes", "permission not granted");

            String[] permission_list = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE    };

            ActivityCompat.requestPermissions(this, permission_list,
                                REQUEST_WRITE_EXTERNAL_STORAGE);
            // true tells the caller to stop, because the answer arrives later in
            // onRequestPermissionsResult.
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE:
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before the first entry is read.
                if ((grantResults.length > 0) &&
                            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // reserved...
                }
        }
    }

    public void setErrorText(String textID)
    {
        mErrorText = textID;
    }

    /**
     * Maps a key string to a localized resource; unknown keys return "Undefined".
     */
    public String getStr(String str)
    {
        if(str.equals("R.string.app_name")) {
            return getString(R.string.app_name);
        } else if(str.equals("R.string.html_upload")) {
            return getString(R.string.html_upload);
        } else if(str.equals("R.string.html_abort")) {
            return getString(R.string.html_abort);
        } else if(str.equals("R.string.html_name")) {
            return getString(R.string.html_name);
        } else if(str.equals("R.string.html_date")) {
            return getString(R.string.html_date);
        } else if(str.equals("R.string.html_size")) {
            return getString(R.string.html_size);
        } else if(str.equals("R.string.html_back")) {
            return getString(R.string.html_back);
        } else if(str.equals("R.string.permission_denied")) {
            return getString(R.string.permission_denied);
        } else if(str.equals("R.string.file_not_found")) {
            return getString(R.string.file_not_found);
        } else if(str.equals("R.string.html_create_file_fail")) {
            return getString(R.string.html_create_file_fail);
        } else if(str.equals("R.string.html_file_exist")) {
            return getString(R.string.html_file_exist);
        } else {
            // Keys must equal the literal text exactly, such as "R.string.html_back". Any other
            // string, including one differing only in case, gives "Undefined".
            return "Undefined";
        }
    }
}
