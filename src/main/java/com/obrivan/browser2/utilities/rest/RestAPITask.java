/*
 * Created by RestApiManager with a ready request and executed once as an AsyncTask. doInBackground
 * does the network work on a worker thread, and onPostExecute reports back. Every task builds its
 * own client with a single-connection manager and closes both when done, so no connection outlives
 * the task.
 */
package com.obrivan.browser2.utilities.rest;

import android.os.AsyncTask;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * Runs one request off the main thread and hands the body text, or null when the request fails,
 * to RestApiManager.resultReceived on the main thread.
 */
public class RestAPITask extends AsyncTask<Void, Void, String> {
    // The app's requests are all plain http. Registering only that scheme keeps the client away
    // from the TLS classes, whose names the platform's own org.apache.http.conn.ssl classes take.
    private static final Registry<ConnectionSocketFactory> HTTP_ONLY = RegistryBuilder.<ConnectionSocketFactory>create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory()).build();

    /**
     * Receiver of the outcome. It gets exactly one call per task.
     */
    private final RestApiManager restApiManager;
    private final HttpRequestBase request;

    public RestAPITask(RestApiManager restApiManager, HttpRequestBase request) {
        this.restApiManager = restApiManager;
        this.request = request;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Try-with-resources closes the response first and then the client, even when reading the
        // body throws.
        try (CloseableHttpClient client = HttpClients.custom()
                .setConnectionManager(new BasicHttpClientConnectionManager(HTTP_ONLY)).build();
             CloseableHttpResponse response = client.execute(request)) {
            // A reply without a body gives null, the same as a failure, so the manager can't tell
            // them apart. The body is decoded with the charset the reply declares, or UTF-8 if it
            // declares none.
            return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // onPostExecute runs on the main thread, so the manager can touch views.
        restApiManager.resultReceived(result);
    }
}
