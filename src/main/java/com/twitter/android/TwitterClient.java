/*
 * Talks to the Twitter REST API with OAuth 1.0 HMAC-SHA1 signed requests, holding the consumer key
 * and secret plus a per-user token, token secret, user id and username as instance state. Login
 * first loads a stored session from the "twitter" shared preferences and checks it against
 * verify_credentials in the background. If that check fails, it runs either the installed Twitter
 * app's SSO flow or an in-app TwitterActivity, and both save the resulting session. API methods
 * call ensureToken, then http_request, which builds the signed Authorization header through
 * oauth_header and oauth_signature and parses the body as a form or as JSON.
 */
package com.twitter.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.net.HttpClient;
import android.ext.net.HttpConnection;
import android.ext.net.HttpUtils;
import android.ext.os.AsyncTask;
import android.ext.preference.Preferences;
import android.net.Uri;
import android.util.Base64;

import com.solvarex.appygeek.social.TwitterActivity;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterClient
{
    private String CONSUMER_KEY;
    private String CONSUMER_SECRET;
    /**
     * Shared by all instances and incremented once per signed header, counting up from 0.
     */
    private static int NONCE = 0;
    /**
     * Null when no user session is held; oauth_header then omits oauth_token, and oauth_signature
     * signs with the consumer secret alone.
     */
    private String TOKEN;
    private String TOKEN_SECRET;
    /**
     * Saved with the session; getProfile copies it into an email field when it contains '@'.
     */
    private String USERNAME;
    private String USER_ID;

    public TwitterClient(String consumer_key, String consumer_secret)
    {
        CONSUMER_KEY = consumer_key;
        CONSUMER_SECRET = consumer_secret;
    }

    /**
     * Restores any session saved in the "twitter" preferences, so getToken and API calls can work
     * without logging in again.
     */
    public TwitterClient(Context context, String consumer_key, String consumer_secret)
    {
        this(consumer_key, consumer_secret);
        loadSession(context);
    }

    /**
     * Returns the Base64 HMAC-SHA1 of msg under key, both taken as UTF-8, without line breaks so
     * the result fits in a header value.
     */
    private static String hmac_sha1(String key, String msg)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(msg.getBytes("UTF-8")), Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            // shouldn't happen with java.security and javax.crypto available
            throw new RuntimeException(e);
        }
    }

    /**
     * Uri.encode leaves ! ' ( ) * unescaped, so those are percent-encoded afterwards; for example,
     * "a b!" becomes "a%20b%21".
     */
    private static String encode(String s)
    {
        return Uri.encode(s)
                .replace("!", "%21")
                .replace("'", "%27")
                .replace("(", "%28")
                .replace(")", "%29")
                .replace("*", "%2A");
    }

    /**
     * Builds the base string METHOD&encode(url)&encode(params), where params are the arguments
     * sorted by key and joined as key=encode(value) with '&'. It signs this with encode(consumer
     * secret)&encode(token secret). For example, args {b=2, a=1} give "a=1&b=2", which is encoded
     * again as a whole into "a%3D1%26b%3D2" in the base string.
     */
    private String oauth_signature(String method, String url, Properties args)
    {
        // the following code creates the base string and signing key
        StringBuffer buf = new StringBuffer();
        // The TreeSet sorts the keys so the signed parameters always appear in key order.
        for (Iterator i = new TreeSet<>(args.keySet()).iterator(); i.hasNext(); )
        {
            String key = (String) i.next();
            String value = args.getProperty(key);
            if (buf.length() > 0)
            {
                buf.append('&');
            }
            buf.append(key).append('=').append(encode(value));
        }
        // the signing key
        String key = encode(CONSUMER_SECRET) + "&";
        // Without a token secret, the key ends in a bare '&'.
        if (TOKEN_SECRET != null)
        {
            key += encode(TOKEN_SECRET);
        }
        // the base string
        String msg = method + "&" + encode(url) + "&" + encode(buf.toString());
        // the signature
        return hmac_sha1(key, msg);
    }

    /**
     * Returns the Authorization header value. The OAuth protocol arguments are written into the
     * header, while the form arguments are merged in only for signing, so they are covered by the
     * signature but travel in the body or query string.
     */
    private String oauth_header(String method, String url, Properties form)
    {
        Properties args = new Properties();
        args.setProperty("oauth_version", "1.0");
        args.setProperty("oauth_signature_method", "HMAC-SHA1");
        args.setProperty("oauth_consumer_key", CONSUMER_KEY);
        if (TOKEN != null)
        {
            args.setProperty("oauth_token", TOKEN);
        }
        // Whole seconds since the epoch; for example, 12345678 ms gives 12345.
        args.setProperty("oauth_timestamp", "" + System.currentTimeMillis() / 1000);
        args.setProperty("oauth_nonce", "" + NONCE++);
        // create the OAuth header and append OAuth arguments first
        StringBuffer buf = new StringBuffer("OAuth ");
        for (Enumeration e = args.keys(); e.hasMoreElements(); )
        {
            String key = (String) e.nextElement();
            String value = args.getProperty(key);
            buf.append(key).append("=\"").append(encode(value)).append("\", ");
        }
        // append other form arguments
        if (form != null)
        {
            // The merge happens after the header loop, so form fields are signed but never written
            // into the header.
            args.putAll(form);
        }
        // sign the arguments
        String sig = oauth_signature(method, url, args);
        buf.append("oauth_signature").append("=\"").append(encode(sig)).append("\"");

        return buf.toString();
    }

    /**
     * Parses a urlencoded body: the characters before the first '=' of each pair form the key, and
     * the rest up to '&' form the value, with no percent-decoding. Each byte is cast to a char on
     * its own. For example, "oauth_token=abc&user_id=42" yields oauth_token=abc and user_id=42,
     * while an empty body yields one entry with an empty key and an empty value.
     */
    private Properties read_form(InputStream in) throws IOException
    {
        Properties form = new Properties();
        String key = "";
        String value = "";
        boolean reading_key = true;
        for (int b; (b = in.read()) != -1; )
        {
            char c = (char) b;
            if (reading_key)
            {
                if (c == '=')
                {
                    reading_key = false;
                }
                else
                {
                    key += c;
                }
            }
            else
            {
                if (c == '&')
                {
                    form.setProperty(key, value);
                    key = value = "";
                    reading_key = true;
                }
                else
                {
                    value += c;
                }
            }
        }
        // handle the final value
        form.setProperty(key, value);

        return form;
    }

    /**
     * Reads the body using the response's own content type and returns a JSONArray when the text
     * starts with '[', otherwise a JSONObject; any read or parse failure becomes an IOException.
     */
    private Object read_json_object(InputStream in, String contentType) throws IOException
    {
        try
        {
            String response = HttpUtils.getContent(in, contentType);
            return (response.startsWith("[")
                    ? new JSONArray(response)
                    : new JSONObject(response));
        }
        catch (Exception e)
        {
            throw new IOException("Invalid JSON response");
        }
    }

    /**
     * Sends one signed request and, depending on contentType, returns Properties for a form body,
     * a JSONObject or JSONArray for JSON, or null when contentType is null. In the null case the
     * body is never read and the connection is closed at once.
     */
    private Object http_request(String method, String url, Properties form, String contentType) throws IOException
    {
        final Properties headers = new Properties();
        // The header is computed from the original url and form before GET arguments move into the
        // query string, so the signature covers those arguments either way.
        headers.setProperty("authorization", oauth_header(method, url, form));
        // GET arguments are sent in the query string
        if (method.equals("GET") && (form != null))
        {
            url += "?" + HttpUtils.getForm(form);
            form = null;
        }
        // Every method goes through HttpClient.doPost; for GET the form was cleared above, so only
        // the query string carries the arguments.
        HttpConnection cnx = HttpClient.doPost(null, headers, url, form);
        if (contentType == null)
        {
            cnx.disconnect();
            return null;
        }
        // The finally block disconnects after parsing, including when the content type is unknown
        // and an exception is thrown.
        try
        {
            // extract data from the response body
            InputStream in = cnx.getInputStream();
            if (contentType.equals("application/x-www-form-urlencoded"))
            {
                return read_form(in);
            }
            else if (contentType.equals("application/json"))
            {
                return read_json_object(in, cnx.getContentType());
            }
            else
            {
                throw new IOException("Unknown content-type: " + contentType);
            }
        }
        finally
        {
            cnx.disconnect();
        }
    }

    /**
     * Exchanges a username and password for an access token via x_auth. The old token, secret and
     * id are cleared first so the request is signed with the consumer secret alone. The result is
     * kept in memory only and is not saved to preferences.
     */
    public void authorize(String username, String password) throws IOException
    {
        TOKEN = null;
        TOKEN_SECRET = null;
        USER_ID = null;
        // x-auth-paramaters with client credentials
        Properties form = new Properties();
        form.setProperty("x_auth_mode", "client_auth");
        form.setProperty("x_auth_username", username);
        form.setProperty("x_auth_password", password);

        Properties resp = (Properties) http_request("POST", "https://api.twitter.com/oauth/access_token", form, "application/x-www-form-urlencoded");
        TOKEN = resp.getProperty("oauth_token");
        TOKEN_SECRET = resp.getProperty("oauth_token_secret");
        USER_ID = resp.getProperty("user_id");
    }

    /**
     * Reports success without user interaction when the stored token still passes isValidToken;
     * otherwise it starts doLogin. The network check runs in doInBackground, and its result
     * reaches the listener through onProgressUpdate.
     */
    public void login(final Activity activity, final LoginListener listener)
    {
        // Try to load an already authenticated session
        loadSession(activity);
        new AsyncTask<Boolean>(activity)
        {
            @Override
            protected void doInBackground() throws Exception
            {
                publishProgress(isValidToken());
            }

            @Override
            protected void onProgressUpdate(Boolean isValidToken)
            {
                if (isValidToken)
                {
                    listener.onSuccess();
                }
                else
                {
                    // Launch interactive authentication with Twitter
                    doLogin(activity, listener);
                }
            }
        }.execute();
    }

    /**
     * Loading first keeps the stored username; the token, secret and id are then written back as
     * null, so a later loadSession finds no token.
     */
    public void logout(Context context)
    {
        // Remove stored session
        loadSession(context);
        TOKEN = null;
        TOKEN_SECRET = null;
        USER_ID = null;
        saveSession(context);
    }

    // LOGIN ROUTER

    private void doLogin(Activity activity, LoginListener listener)
    {
        // The SSO path is taken only when the official Twitter app package is installed.
        if (Activity.isInstalled(activity, "com.twitter.android"))
        {
            doSSOLogin(activity, listener);
        }
        else
        {
            doOAuthLogin(activity, listener);
        }
    }

    // OAUTH LOGIN

    private void doOAuthLogin(final Activity activity, final LoginListener listener)
    {
        // Registered before the activity starts so its result is not missed; the listener removes
        // itself after any result.
        activity.addOnActivityResultListener(new Activity.OnActivityResultListener()
        {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data)
            {
                switch (resultCode)
                {
                    // Result codes other than OK, CANCELED and -2 notify no one, but the listener
                    // is still removed below.
                    default:
                        break;
                    case Activity.RESULT_OK:
                        // The returned extras are copied into the session and saved before success
                        // is reported, so later API calls and restarts see the token.
                        USERNAME = data.getExtras().getString("social.intent.extra.USERNAME");
                        TOKEN = data.getExtras().getString("social.intent.extra.TOKEN");
                        TOKEN_SECRET = data.getExtras().getString("social.intent.extra.TOKEN_SECRET");
                        USER_ID = data.getExtras().getString("social.intent.extra.USER_ID");
                        saveSession(activity);
                        listener.onSuccess();
                        break;
                    case Activity.RESULT_CANCELED:
                        listener.onCancel();
                        break;
                    case -2:
                        listener.onFailure(new IOException("Login failed"));
                        break;
                }
                activity.removeOnActivityResultListener(this);
            }
        });

        Intent intent = new Intent(activity, TwitterActivity.class);
        intent.setAction("social.intent.action.DIAL");

        activity.startActivityForResult(intent, 0);
    }

    // SSO LOGIN

    private void doSSOLogin(final Activity activity, final LoginListener listener)
    {
        // Fabric is initialized with this client's consumer key and secret before Twitter.logIn
        // runs.
        TwitterAuthConfig authConfig = new TwitterAuthConfig(CONSUMER_KEY, CONSUMER_SECRET);
        // Initialize Fabric with the Twitter kit
        Fabric.with(activity, new Twitter(authConfig));

        activity.addOnActivityResultListener(new Activity.OnActivityResultListener()
        {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data)
            {
                // Important: pass the result to the Tw SDK
                TwitterAuthClient twitterAuthClient = new TwitterAuthClient();
                // Only the SDK's request code is handled. An OK result is handed to
                // TwitterAuthClient, which drives the login Callback below, while any other result
                // code is reported as a failure here. Results with other request codes are
                // ignored, yet the listener is still removed.
                if (requestCode == twitterAuthClient.getRequestCode())
                {
                    if (resultCode == Activity.RESULT_OK)
                    {
                        twitterAuthClient.onActivityResult(requestCode, resultCode, data);
                    }
                    else
                    {
                        listener.onFailure(new IOException("Login failed or canceled"));
                    }
                }
                activity.removeOnActivityResultListener(this);
            }
        });

        Twitter.logIn(activity, new Callback<TwitterSession>()
        {
            @Override
            public void success(Result<TwitterSession> result)
            {
                // Copies the session from the SDK, turning the numeric user id into a string, and
                // saves it in the same way the in-app flow does.
                USERNAME = result.data.getUserName();
                TOKEN = result.data.getAuthToken().token;
                TOKEN_SECRET = result.data.getAuthToken().secret;
                USER_ID = Long.toString(result.data.getUserId());
                saveSession(activity);
                listener.onSuccess();
            }

            @Override
            public void failure(TwitterException e)
            {
                listener.onFailure(new IOException(e.getMessage()));
            }
        });
    }

    // TOKEN

    public void setToken(String token, String token_secret)
    {
        TOKEN = token;
        TOKEN_SECRET = token_secret;
    }

    public String[] getToken()
    {
        // Returns {token, secret} only when both are set; otherwise it returns null.
        return ((TOKEN != null) && (TOKEN_SECRET != null) ? new String[]{TOKEN, TOKEN_SECRET} : null);
    }

    /**
     * Guards each API call that needs a user session.
     */
    private void ensureToken() throws IOException
    {
        if ((TOKEN == null) || (TOKEN_SECRET == null))
        {
            throw new IOException("Missing token");
        }
    }

    /**
     * True only when both token parts are set and a signed verify_credentials request completes
     * without an IOException; the body is not read. This performs network I/O, which is why login
     * calls it from doInBackground.
     */
    public boolean isValidToken()
    {
        boolean valid = false;
        if ((TOKEN != null) && (TOKEN_SECRET != null))
        {
            try
            {
                http_request("GET", "https://api.twitter.com/1.1/account/verify_credentials.json", null, null);
                valid = true;
            }
            catch (IOException ignored)
            {
            }
        }

        return valid;
    }

    // STATUS

    public String getUserId()
    {
        return USER_ID;
    }

    public void setStatus(String status) throws IOException
    {
        ensureToken();
        // The limit counts Java chars, so a status of 141 UTF-16 units is rejected before any
        // request is made.
        if (status.length() > 140)
        {
            throw new IOException("Message is too long");
        }
        Properties form = new Properties();
        form.setProperty("status", status);

        // With a null content type the response body is ignored, and success simply means that no
        // IOException was thrown.
        http_request("POST", "https://api.twitter.com/1.1/statuses/update.json", form, null);
    }

    public JSONObject getProfile() throws IOException
    {
        ensureToken();

        JSONObject response = (JSONObject) http_request("GET", "https://api.twitter.com/1.1/account/verify_credentials.json", null, "application/json");

        // Add the stored username as email when it looks like one
        try
        {
            // A null USERNAME throws here, and the exception is swallowed, leaving the response
            // unchanged.
            if (USERNAME.contains("@"))
            {
                response.put("email", USERNAME);
            }
        }
        catch (Exception ignored)
        {
        }

        return response;
    }

    public JSONObject getFriends(int count) throws IOException
    {
        ensureToken();
        Properties form = new Properties();
        // Because the request is a GET, count travels in the query string.
        form.setProperty("count", "" + count);

        return (JSONObject) http_request("GET", "https://api.twitter.com/1.1/friends/list.json", form, "application/json");
    }

    public JSONObject getUser(String user_id) throws IOException
    {
        ensureToken();
        Properties form = new Properties();
        form.setProperty("user_id", user_id);

        // users/lookup is read as an array; the first element is returned, or null when the array
        // is empty or reading it throws JSONException.
        JSONArray jsonArray = ((JSONArray) http_request("GET", "https://api.twitter.com/1.1/users/lookup.json", form, "application/json"));
        JSONObject response = null;
        try
        {
            if (jsonArray.length() > 0)
            {
                response = (JSONObject) jsonArray.get(0);
            }
        }
        catch (JSONException ignored)
        {
        }

        return response;
    }

    /**
     * Drops the "_normal" size suffix; for example, ".../abc_normal.jpg" becomes ".../abc.jpg",
     * and URLs without "_normal." come back unchanged.
     */
    public static String getOriginalProfileImageUrl(String url)
    {
        return url.replace("_normal.", ".");
    }

    /**
     * Writes all four session values, nulls included, and apply commits them asynchronously;
     * loadSession reads the same keys back, defaulting each to null.
     */
    private void saveSession(Context context)
    {
        SharedPreferences.Editor editor = Preferences.getSharedPreferences(context, "twitter").edit();
        editor.putString("username", USERNAME);
        editor.putString("token", TOKEN);
        editor.putString("token_secret", TOKEN_SECRET);
        editor.putString("id", USER_ID);
        editor.apply();
    }

    private void loadSession(Context context)
    {
        SharedPreferences prefs = Preferences.getSharedPreferences(context, "twitter");
        USERNAME = prefs.getString("username", null);
        TOKEN = prefs.getString("token", null);
        TOKEN_SECRET = prefs.getString("token_secret", null);
        USER_ID = prefs.getString("id", null);
    }

    /**
     * Receives the login outcome; failures are always wrapped as IOException.
     */
    public static interface LoginListener
    {
        void onSuccess();

        void onFailure(IOException exception);

        void onCancel();
    }
}
