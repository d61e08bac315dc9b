package com.brivetix.remotecontrol;

import java.io.IOException;
import java.net.URI;

/** A temporary activation link: https on RemoteApi.ORIGIN's host, with the token in its query. */
final class ActivationLink {
    private ActivationLink() {
    }

    static String token(String link) throws Exception {
        URI uri = new URI(link.trim());
        if ("https".equals(uri.getScheme()) && URI.create(RemoteApi.ORIGIN).getHost().equals(uri.getHost())
                && uri.getRawQuery() != null) {
            for (String parameter : uri.getRawQuery().split("&")) {
                if (parameter.matches("token=[A-Za-z0-9_-]+")) return parameter.substring(6);
            }
        }
        throw new IOException("Invalid activation link.");
    }
}
