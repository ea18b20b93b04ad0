package com.google.api.contacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.contacts.Contact;
import android.ext.net.HttpError;
import android.ext.preference.Preferences;

import com.google.api.client.GoogleApiClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Simple Http client for retrieving Google contacts.
 *
 * Uses Google API Client under the hood to manage token retrieval.
 *
 */
public class ContactsApiClient {
    /**
     * Interface for receiving contacts list results.
     */
    public interface ContactListener {
        /**
         * Callback to handle successful contacts list result.
         *
         * @param contacts contacts list
         */
        void onSuccess(ArrayList<Contact> contacts);

        /**
         * Callback to handle failure of getContacts request.
         *
         * @param error error object containing details about failure
         */
        void onFailure(Throwable error);

        /**
         * Callback to handle user cancellation.
         */
        void onCancel();
    }

    private Activity m_activity;
    private GoogleApiClient m_apiClient;
    private String m_accountName;
    private String m_token;

    /**
     * Constructor.
     *
     * @param activity activity.
     */
    public ContactsApiClient(Activity activity) {
        m_activity = activity;
        m_apiClient = new GoogleApiClient(activity);
    }

    /**
     * Checks if the Google API Client is supported by the current context.
     *
     * @param context current app context.
     * @return true if Google API Client is supported; otherwise false
     */
    public static boolean isAvailable(Context context) {
        return GoogleApiClient.isAvailable(context);
    }

    /**
     * Retrieve the list of Google contacts.
     *
     * @param count how many contacts to retrieve.
     * @param silent if true, don't pop up dialogue if not authorized.
     * @param listener listener to receive the results.
     */
    public void getContacts(final int count, final boolean silent, final ContactListener listener) {
        // The session is reloaded from preferences on every call, so a token cleared by a 401
        // stays cleared.
        loadSession();
        if (isAuthorized()) {
            requestContacts(count, silent, listener);
        } else if (silent) {
            listener.onFailure(new IOException("Not authorized"));
        } else {
            m_apiClient.authorize("https://www.googleapis.com/auth/contacts.readonly",
                    new GoogleApiClient.AuthListener() {
                @Override
                public void onSuccess(String accountName, String token) {
                    m_accountName = accountName;
                    m_token = token;
                    saveSession();
                    // This retry is silent, so a second 401 reports a failure instead of prompting
                    // for authorization again.
                    requestContacts(count, true, listener);
                }

                @Override
                public void onFailure(Throwable error) {
                    listener.onFailure(error);
                }

                @Override
                public void onCancel() {
                    listener.onCancel();
                }
            });
        }
    }

    private void requestContacts(final int count, final boolean silent, final ContactListener listener) {
        // For example, count 50 produces "...full?max-results=50" for the stored account name.
        String url = String.format("https://www.google.com/m8/feeds/contacts/%s/full?max-results=%d",
                m_accountName, count);
        m_apiClient.send(url, m_token, new GoogleApiClient.RequestListener<ArrayList<Contact>>() {
            @Override
            public ArrayList<Contact> handleStream(InputStream in) throws IOException  {
                try {
                    return new ContactsParser().parseContacts(in);
                } catch (XmlPullParserException e) {
                    // Parse errors are wrapped as IOException, which is the only checked type
                    // handleStream may throw.
                    throw new IOException("Error parsing contacts: " + e.getMessage());
                }
            }
            @Override
            public void onSuccess(ArrayList<Contact> contacts) {
                listener.onSuccess(contacts);
            }
            @Override
            public void onFailure(Throwable error) {
                // A 401 drops the stored session. A non-silent call then goes through getContacts
                // again, which asks for authorization because isAuthorized() is now false.
                if (error instanceof HttpError &&
                        ((HttpError)error).getErrorCode() == 401) {
                    m_accountName = null;
                    m_token = null;
                    saveSession();
                    if (!silent) {
                        getContacts(count, silent, listener);
                        return;
                    }
                }
                listener.onFailure(error);
            }
        });
    }

    private boolean isAuthorized() {
        return m_token != null && m_accountName != null;
    }

    /**
     * On SharedPreferences, putString with null removes the key, so loadSession reads the null
     * default afterwards.
     */
    private void saveSession() {
        SharedPreferences.Editor edit =Preferences.getSharedPreferences(m_activity, "contacts_api").edit();
        edit.putString("account_name", m_accountName);
        edit.putString("token", m_token);
        // apply() writes in the background. The fields in memory are already current.
        edit.apply();
    }

    private void loadSession() {
        SharedPreferences prefs = Preferences.getSharedPreferences(m_activity, "contacts_api");
        m_accountName = prefs.getString("account_name", null);
        m_token = prefs.getString("token", null);
    }
}
