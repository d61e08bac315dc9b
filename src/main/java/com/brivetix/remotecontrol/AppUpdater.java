package com.brivetix.remotecontrol;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Reads the update manifest, downloads and verifies a newer package into the cache, and hands it to
 * the system installer. One check runs at a time.
 */
final class AppUpdater implements UpdateTransfer.Source {
    private final Activity activity;
    private final ExecutorService tasks;
    private final OkHttpClient http = new OkHttpClient();
    private final File file;
    private boolean running;
    /** Set by a check that the user asked for, so the running check tells its outcome. */
    private boolean speak;

    AppUpdater(Activity activity, ExecutorService tasks) {
        this.activity = activity;
        this.tasks = tasks;
        file = new File(activity.getCacheDir(), "update.apk");
    }

    synchronized void check() {
        speak = true;
        checkAutomatically();
    }

    /** Silent unless a package is ready to install; does nothing while a check is running. */
    synchronized void checkAutomatically() {
        if (running) return;
        running = true;
        tasks.execute(this::run);
    }

    private void run() {
        UpdateTransfer.Target target = null;
        String message;
        try {
            target = UpdateTransfer.download(this);
            message = target == null ? "This is the latest version." : null;
        } catch (Exception error) {
            message = "The update could not be downloaded or verified. Please try again later.";
        }
        boolean tell;
        synchronized (this) {
            tell = speak;
            speak = running = false;
        }
        String shown = message;
        boolean install = target != null;
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) return;
            if (install) activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", file),
                            "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
            else if (tell) Toast.makeText(activity, shown, Toast.LENGTH_LONG).show();
        });
    }

    private Response get(String path) throws IOException {
        Response response = http.newCall(new Request.Builder().url(RemoteApi.ORIGIN + path).build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Update server replied " + response.code() + ".");
        }
        return response;
    }

    @Override public UpdateTransfer.Target refresh() throws Exception {
        try (Response response = get("/remote-control/mobile/android.json")) {
            JSONObject manifest = new JSONObject(response.body().string());
            return new UpdateTransfer.Target(manifest.getString("version"), manifest.getLong("size"),
                    manifest.getString("sha256"));
        }
    }

    /** Compares the four numbers of the two versions in order. */
    @Override public boolean newer(UpdateTransfer.Target target) {
        String[] remote = target.version.split("\\."), installed = ClientProduct.version(activity).split("\\.");
        for (int i = 0; i < 4; i++) {
            int order = Long.compare(Long.parseLong(remote[i]), Long.parseLong(installed[i]));
            if (order != 0) return order > 0;
        }
        return false;
    }

    @Override public void transfer(UpdateTransfer.Target target) throws Exception {
        try (Response response = get("/remote-control/mobile/android.apk");
             InputStream input = response.body().byteStream();
             OutputStream output = new FileOutputStream(file)) {
            UpdatePackageVerifier.copyVerified(input, output, target.size, target.hash);
        }
    }

    @Override public void discard() throws IOException {
        Files.deleteIfExists(file.toPath());
    }
}
