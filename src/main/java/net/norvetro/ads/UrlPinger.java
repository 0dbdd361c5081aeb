/*
 * Sends one HTTP GET to the URL through Apache HttpClient when run. The response is ignored and
 * any exception is swallowed.
 */
package net.norvetro.ads;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends "pings" to the web.
 */
final class UrlPinger implements Runnable {

    private String url;

    UrlPinger(BannerModule viewService, String url) {
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            HttpClient client = new DefaultHttpClient();
            client.execute(new HttpGet(url));
        } catch (Exception e) {
            // not so important error to handle
        }
    }
}
