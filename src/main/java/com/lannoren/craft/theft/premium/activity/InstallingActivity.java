/*
 * Lets the user download a map archive, install it into the Minecraft worlds folder on external
 * storage and then launch the game. A button click stores a pending action, either download or
 * launch. It then shows a loaded secondary ad, whose closing callback replays that action, or runs
 * the action at once. The download runs in an AsyncTask that holds a partial wake lock, streams
 * the file to a timestamped zip and reports progress to a dialog. It then extracts only the
 * entries that stay inside the target folder and deletes the zip. When the task finishes, the
 * download button becomes a launch button and the skins button is shown.
 */
package com.lannoren.craft.theft.premium.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import base.device.app.core.util.connectivity.NetworkUtils;

import com.google.android.material.navigation.NavigationView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.lannoren.craft.theft.premium.R;
import com.lannoren.craft.theft.premium.entity.Publicidad;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class InstallingActivity extends BaseAdActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private Button downloadButton;
    /**
     * Set by the background task to the zip being written. It is deleted only after extraction
     * succeeds, so a failed or cancelled run leaves it on disk.
     */
    private File downloadedFile;
    private Button skinsButton;
    /**
     * Holds DOWNLOADMAP or LAUNCHMCPE between a click and handlePendingAction. The value is never
     * cleared, so every later ad close repeats the same action.
     */
    private String pendingAction = "";
    /**
     * Created in onCreate. startDownload and DownloadTask use it without a null check, so they
     * must only run after onCreate.
     */
    private ProgressDialog progressDialog;
    private WebView webView;

    /**
     * Does nothing, and shows no message, when the device is offline or the connection is
     * restricted. The cancel listener lets a cancelled dialog cancel the task, which
     * doInBackground notices between reads.
     */
    private void startDownload() {
        try {

            if (NetworkUtils.isOnline(this) && !NetworkUtils.isConnectionRestricted()) {

                String downloadURL = config.getDownloadUrl();

                final DownloadTask downloadTask = new DownloadTask(InstallingActivity.this);
                downloadTask.execute(downloadURL);

                this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        downloadTask.cancel(true);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Any value other than the two known actions, such as the initial empty string, makes this a
     * no-op.
     */
    private void handlePendingAction() {

        if (this.pendingAction.equals("LAUNCHMCPE")) {

            try {

                // getLaunchIntentForPackage returns null when that package is not installed or has
                // no launch entry, and the toast is shown instead.
                Intent mcpeIntent = getPackageManager().getLaunchIntentForPackage("com.mojang.minecraftpe");

                if (mcpeIntent != null) {

                    startActivity(mcpeIntent);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.mcpe_not_found), Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (this.pendingAction.equals("DOWNLOADMAP")) {
            startDownload();
        }

    }

    @Override
    public void onInterstitialClosed(Publicidad publicidad) {
        // A closed interstitial replays the pending action; with the empty initial value nothing
        // runs.
        super.onInterstitialClosed(publicidad);

        this.loadSecondaryAd(publicidad);

        this.handlePendingAction();
    }

    @Override
    @SuppressLint({"MissingSuperCall"})
    protected void onCreate(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState, R.layout.activity_installing, 4);

        // Requests storage write permission through Dexter. All three callbacks are empty, so the
        // answer does not affect this screen, and the buttons are set up either way.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {

                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest perm, PermissionToken pt) {

                    }
                }).check();

        this.webView = findViewById(R.id.webview);
        this.webView.loadUrl("file:///android_asset/installing.html");

        this.progressDialog = new ProgressDialog(InstallingActivity.this);
        // The size shown comes from the config, not from the server's reported length.
        this.progressDialog.setMessage(getString(R.string.downloading) + " " + this.config.getDownloadSizeKb() + " KB");
        // Starts indeterminate; onProgressUpdate switches it to a determinate bar once the server
        // reports a length.
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back presses and outside touches do not dismiss it, so it stays up until onPostExecute
        // dismisses it.
        this.progressDialog.setCancelable(false);

        this.downloadButton = findViewById(R.id.buttonDownload);
        this.skinsButton = findViewById(R.id.buttonInstallSkins);
        this.downloadButton.setTypeface(this.appFont);
        this.skinsButton.setTypeface(this.appFont);

        // For a config size of 2048 the label reads the download string followed by " (2048 KB)".
        String downloadText = getString(R.string.download) + " (" + this.config.getDownloadSizeKb() + " KB)";
        this.downloadButton.setText(downloadText);

        this.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The action is stored before the ad is shown, so the ad's close callback knows to
                // start the download.
                pendingAction = "DOWNLOADMAP";

                if (hasLoadedSecondaryAd()) {
                    displayLoadedSecondaryAd();
                } else {
                    handlePendingAction();
                }

            }
        });

        // The skins button opens SkinsActivity directly, with no ad in front of it.
        this.skinsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent appIntent = new Intent(getApplicationContext(), SkinsActivity.class);
                appIntent.putExtra("APP_C_KEY", configJson);
                startActivity(appIntent);
            }
        });

        try {

            this.startDelayedAdShow();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        // Only request code 219 is handled. A granted first result runs the pending action, behind
        // an ad if one is loaded, and a denial shows a toast. An empty results array throws, and
        // the catch then shows the toast and finishes the activity.
        if (reqCode == 219) {
            try {
                boolean hasPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (hasPermission) {
                    if (this.hasLoadedSecondaryAd()) {
                        this.displayLoadedSecondaryAd();
                    } else {
                        this.handlePendingAction();
                    }

                } else {
                    Toast.makeText(getApplicationContext(), this.getString(R.string.no_permissions), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), this.getString(R.string.no_permissions), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int itemID = menuItem.getItemId();
        // Same drawer handling as the finding screen: each screen gets the config JSON, and the
        // drawer closes for every item.
        if (itemID == R.id.nav_gallery_map) {
            Intent appIntent = new Intent(getApplicationContext(), MainActivity.class);
            appIntent.putExtra("APP_C_KEY", this.configJson);
            startActivity(appIntent);
        } else if (itemID == R.id.nav_gallery_skins) {
            Intent appIntent = new Intent(getApplicationContext(), SkinsActivity.class);
            appIntent.putExtra("APP_C_KEY", this.configJson);
            startActivity(appIntent);
        } else if (itemID == R.id.nav_share) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.share_text) + this.getPackageName());
            shareIntent.setType("text/plain");
            this.startActivity(shareIntent);
        } else if (itemID == R.id.nav_policy) {
            Intent myIntent = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
            myIntent.putExtra("APP_C_KEY", this.configJson);
            startActivity(myIntent);
        } else if (itemID == R.id.nav_rate_me) {
            this.showRateDialog();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Concatenates root and dirName with no separator, so root must end with one, as the unzip
     * location does. mkdirs also creates missing parents, and its result is ignored.
     */
    private void createDirectory(String dirName, String root) {
        File dir = new File(root + dirName);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    /**
     * A single download run. onPreExecute takes the wake lock and shows the dialog, doInBackground
     * fetches and extracts off the UI thread, and onProgressUpdate and onPostExecute update the
     * activity's dialog and buttons. It reads config and writes downloadedFile on the outer
     * activity.
     */
    class DownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * The activity passed by startDownload, used for the power service and for toasts.
         */
        private Context context;
        private PowerManager.WakeLock wakeLock;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU on while the screen may turn off; onPostExecute
            // releases it.
            this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, InstallingActivity.DownloadTask.class.getName());
            this.wakeLock.acquire();
            InstallingActivity.this.progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            InstallingActivity.this.progressDialog.setIndeterminate(false);
            // Max and progress are both in KB from config, while the task publishes percentages.
            InstallingActivity.this.progressDialog.setMax(InstallingActivity.this.config.getDownloadSizeKb());
            // Scales the percent onto the KB range with integer division: at 50 percent of a 2048
            // KB size, val is 50 * 2048 / 100 = 1024.
            int val = (progress[0] * InstallingActivity.this.config.getDownloadSizeKb()) / 100;
            InstallingActivity.this.progressDialog.setProgress(val);
        }

        // Downloads the archive to external storage and extracts it; returns an error message, or null on success or cancel.
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                // Only the first argument is used as the URL.
                connection = (HttpURLConnection) new URL(sUrl[0]).openConnection();
                connection.connect();
                // Any status other than 200 returns an error string, which onPostExecute reports
                // as a download error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    String error = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                    if (connection != null) {
                        connection.disconnect();
                    }
                    return error;
                }
                // getContentLength is -1 when the server sends no length. In that case no progress
                // is published and the dialog stays indeterminate.
                int fileLength = connection.getContentLength();
                input = connection.getInputStream();
                // Epoch milliseconds in the name keep downloads from overwriting each other;
                // zipPath is reused later as the path to unzip.
                String zipPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + new Date().getTime() + ".zip";
                InstallingActivity.this.downloadedFile = new File(zipPath);
                output = new FileOutputStream(InstallingActivity.this.downloadedFile);
                byte[] data = new byte[4096];
                long total = 0;
                while (true) {
                    int read = input.read(data);
                    if (read != -1) {
                        // Checked after each read that returned data. On cancel, the streams and
                        // connection are closed, the partial zip stays on disk and null is
                        // returned.
                        if (isCancelled()) {
                            input.close();
                            try {
                                output.close();
                                if (input != null) {
                                    input.close();
                                }
                            } catch (IOException e) {
                            }
                            if (connection != null) {
                                connection.disconnect();
                            }
                            return null;
                        }
                        total += read;
                        if (fileLength > 0) {
                            // Percent of bytes read so far: 250,000 of 1,000,000 gives 100 *
                            // 250000 / 1000000 = 25. total is a long, so 100 * total does not
                            // overflow on large files.
                            publishProgress((int) ((100 * total) / fileLength));
                        }
                        output.write(data, 0, read);
                    } else {
                        // End of stream. The output is closed before unzip, so the zip is fully
                        // written to disk before it is read back.
                        try {
                            output.close();
                            if (input != null) {
                                input.close();
                            }
                        } catch (IOException e2) {
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                        // An extraction failure is thrown on from unzip to the catch below, which
                        // reports it and keeps the zip.
                        unzip(zipPath);
                        // The zip is removed only when unzip returned normally.
                        InstallingActivity.this.downloadedFile.delete();
                        return null;
                    }
                }
            } catch (Exception e3) {
                // Any exception from connecting, copying or unzip becomes its toString text as the
                // task result, after whatever was opened is closed.
                String exc = e3.toString();
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e4) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
                return exc;
            } catch (Throwable th) {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e5) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
                throw th;
            }
        }

        // Extracts every entry of the archive into the Minecraft worlds folder.
        private void unzip(String _zipFile) throws IOException {
            // Ends with a slash because entry names are appended to it directly by string
            // concatenation.
            String _location = Environment.getExternalStorageDirectory().getAbsolutePath() + "/games/com.mojang/minecraftWorlds/";
            try (InputStream inputStream = new FileInputStream(_zipFile);
                 ZipInputStream zin = new ZipInputStream(inputStream)) {
                while (true) {
                    ZipEntry ze = zin.getNextEntry();
                    if (ze != null) {
                        Log.v("Decompress", "Unzipping " + ze.getName());
                        // Entries whose resolved path leaves the target folder are logged and
                        // skipped, and the loop moves on to the next entry.
                        if (!isInsideLocation(_location, ze.getName())) {
                            Log.w("Decompress", "Skipping entry outside target folder: " + ze.getName());
                            zin.closeEntry();
                            continue;
                        }
                        if (ze.isDirectory()) {
                            InstallingActivity.this.createDirectory(ze.getName(), _location);
                        } else {
                            // Creates the parent folders first, because a file entry may come
                            // before its directory entry or have none.
                            new File(_location + ze.getName()).getParentFile().mkdirs();
                            try (FileOutputStream fileOutputStream = new FileOutputStream(_location + ze.getName());
                                 BufferedOutputStream bufout = new BufferedOutputStream(fileOutputStream)) {
                                byte[] buffer = new byte[1024];
                                while (true) {
                                    // Reading the ZipInputStream returns -1 at the end of the
                                    // current entry, not at the end of the archive.
                                    int read = zin.read(buffer);
                                    if (read == -1) {
                                        break;
                                    }
                                    bufout.write(buffer, 0, read);
                                }
                                zin.closeEntry();
                            }
                        }
                    } else {
                        // Only reached after the last entry; the try closes the streams, on an
                        // error too.
                        Log.d("Unzip", "Unzipping complete. path :  " + _location);
                        return;
                    }
                }
            } catch (Exception e) {
                // Logs the failure and rethrows it, so doInBackground's catch turns it into an
                // error result.
                Log.e("Decompress", "unzip", e);
                throw e;
            }
        }

        /**
         * Compares canonical paths, which resolve .. segments and symbolic links. For location
         * /sd/w/ and entry a/../../x the target is /sd/x, which neither equals /sd/w nor starts
         * with /sd/w/, so the entry is rejected. Requiring the separator also stops a sibling such
         * as /sd/w2 from passing.
         */
        private boolean isInsideLocation(String location, String entryName) throws IOException {
            String basePath = new File(location).getCanonicalPath();
            String targetPath = new File(location, entryName).getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        }

        @Override
        protected void onPostExecute(String result) {
            // Releases the lock taken in onPreExecute, before any UI work that could throw.
            this.wakeLock.release();
            // A non-null result is an error message. It is only logged, and the user sees a
            // generic toast.
            if (result != null) {
                Toast.makeText(this.context, InstallingActivity.this.getString(R.string.download_error), Toast.LENGTH_LONG).show();
                Log.e("ERROR DOWNLOAD", result);
            } else {
                Toast.makeText(this.context, InstallingActivity.this.getString(R.string.mod_installed), Toast.LENGTH_SHORT).show();
            }

            // The button becomes a launch button whether the download succeeded or failed.
            InstallingActivity.this.downloadButton.setText(InstallingActivity.this.getString(R.string.launch_mcpe));
            InstallingActivity.this.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        // Same flow as the download click: store the action, then show an ad if
                        // one is loaded, or run the action now.
                        InstallingActivity.this.pendingAction = "LAUNCHMCPE";

                        if (InstallingActivity.this.hasLoadedSecondaryAd()) {
                            InstallingActivity.this.displayLoadedSecondaryAd();
                        } else {
                            handlePendingAction();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            InstallingActivity.this.progressDialog.dismiss();

            // onCreate never sets this button's visibility, so it is only changed here.
            InstallingActivity.this.skinsButton.setVisibility(View.VISIBLE);

            InstallingActivity.this.showRateDialog();
        }
    }
}
