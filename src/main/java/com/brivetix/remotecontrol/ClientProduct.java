package com.brivetix.remotecontrol;

import android.content.Context;
import android.content.pm.PackageManager;

/** The product's version: the one sent to the service, and the one installed on this device. */
final class ClientProduct {
    /** Sent as X-Remote-Version; matches the manifest's versionName. */
    static final String protocolVersion = "1.0.0.0";

    private ClientProduct() {
    }

    static String version(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return protocolVersion;
        }
    }
}
