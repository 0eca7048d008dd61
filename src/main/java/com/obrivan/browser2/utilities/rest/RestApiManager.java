/*
 * Builds an Apache HttpClient request for one URI and parameter list, then hands it with this
 * manager to a new RestAPITask and calls execute. GET and DELETE carry the parameters in the query
 * string, while POST and PUT send them as a form-encoded body. When resultReceived is called with
 * the response text, it parses that text as JSON and passes it to whichever of the two receiver
 * kinds the chosen constructor stored, as selected by usingRestResultReceiver.
 */
package com.obrivan.browser2.utilities.rest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

public class RestApiManager {

    ResultReceiver resultReceiver;
    RestResultReceiver restResultReceiver;
    String uri;
    List<NameValuePair> param = null;
    /**
     * Picks which receiver resultReceived calls; only the RestResultReceiver constructor sets it
     * to true.
     */
    Boolean usingRestResultReceiver = false;

    public RestApiManager(String uri, RestResultReceiver restResultReceiver,
                          List<NameValuePair> param) {
        this.uri = uri;
        this.param = param;
        this.restResultReceiver = restResultReceiver;
        usingRestResultReceiver = true;
    }

    /**
     * Leaves param null and usingRestResultReceiver false, so requests carry no parameters and
     * results go to resultReceiver.
     */
    public RestApiManager(String uri, ResultReceiver resultReceiver) {
        this.uri = uri;
        this.resultReceiver = resultReceiver;
    }

    public RestApiManager(String uri, ResultReceiver resultReceiver,
                          List<NameValuePair> param) {
        this.uri = uri;
        this.param = param;
        this.resultReceiver = resultReceiver;
        usingRestResultReceiver = false;
    }

    public void delete() {
        HttpRequestBase req = new HttpDelete(urlEncoded());
        new RestAPITask(this, req).execute();
    }

    private String urlEncoded() {
        String newUri = uri + "?";
        final String encoding = "UTF-8";

        if (param != null) {
            for (NameValuePair pair : param) {
                try {
                    newUri += URLEncoder.encode(pair.getName(), encoding) + "=" +
                            URLEncoder.encode(pair.getValue(), encoding) + "&";
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        return newUri;
    }

    public void get() {
        HttpRequestBase req = new HttpGet(urlEncoded());
        new RestAPITask(this, req).execute();

    }

    public void post() {
        HttpPost req = new HttpPost(uri);
        if (param != null) {
            UrlEncodedFormEntity paramEncoded = null;

            try {
                paramEncoded = new UrlEncodedFormEntity(param);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            req.setEntity(paramEncoded);
        }

        new RestAPITask(this, req).execute();

    }

    public void put() {
        HttpPut req = new HttpPut(uri);
        UrlEncodedFormEntity paramEncoded = null;

        if (param != null) {
            try {
                paramEncoded = new UrlEncodedFormEntity(param);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            req.setEntity(paramEncoded);
        }

        new RestAPITask(this, req).execute();

    }

    public void resultReceived(String result) {
        JSONObject jsonObject = null;

        // only a non-null result is parsed; a missing or unparsable
        // result is passed on as null
        if (result != null) {
            try {
                jsonObject = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // The constructor used decides the receiver, and the other receiver field stays null, so
        // only one receiver is ever called.
        if (usingRestResultReceiver) {
            restResultReceiver.preResultReceived(jsonObject);
        } else {
            resultReceiver.preResultReceived(jsonObject);
        }
    }
}
