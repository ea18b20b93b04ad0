/*
 * Signs a user in through the Tencent QQ SDK and fetches their nickname and avatar URL. login
 * registers a one-shot activity-result listener that forwards the result to Tencent, then starts
 * the SDK login. On completion, setupTencent stores the token and open id on the shared Tencent
 * instance, and loadUserInfo uses that token to request the profile before reporting to the
 * LoginListener. SDK errors become IOExceptions carrying the SDK message.
 */
package com.tencent.qq;

import android.content.Context;
import android.content.Intent;
import android.ext.app.Activity;
import android.ext.content.pm.PackageUtils;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class QQClient
{
    private Activity m_activity;
    private Tencent m_tencent;

    public QQClient(Activity activity, String appid)
    {
        m_activity = activity;
        m_tencent = Tencent.createInstance(appid, m_activity);
    }

    public void login(final LoginListener listener)
    {
        final IUiListener loginListener = new IUiListener()
        {
            @Override
            public void onComplete(Object response)
            {
                JSONObject jsonObject = (JSONObject)response;
                setupTencent(jsonObject);
                loadUserInfo(listener);
            }

            @Override
            public void onError(UiError uiError)
            {
                listener.onFailure(getException(uiError));
            }

            @Override
            public void onCancel()
            {
                listener.onCancel();
            }
        };

        // Registered before m_tencent.login so that the login screen's result is routed back into
        // loginListener; it removes itself after the first result it receives.
        m_activity.addOnActivityResultListener(new Activity.OnActivityResultListener()
        {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data)
            {
                Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
                m_activity.removeOnActivityResultListener(this);
            }
        });

        m_tencent.login(m_activity, "all", loginListener);
    }

    private void loadUserInfo(final LoginListener listener)
    {
        // Builds the request from the token that setupTencent stored, so it must run after that
        // call.
        UserInfo userInfo = new UserInfo(m_activity, m_tencent.getQQToken());

        userInfo.getUserInfo(new IUiListener()
        {
            @Override
            public void onComplete(Object response)
            {
                JSONObject jsonObject = (JSONObject)response;

                try
                {
                    // The open id comes from the Tencent instance rather than from the response; a
                    // missing nickname or figureurl_qq_2 field throws JSONException, which is
                    // reported as a failure.
                    String uid = m_tencent.getOpenId();
                    String username = jsonObject.getString("nickname");
                    String image_url = jsonObject.getString("figureurl_qq_2");
                    listener.onSuccess(uid, username, image_url);
                } catch (JSONException e)
                {
                    listener.onFailure(e);
                }
            }

            @Override
            public void onError(UiError uiError)
            {
                listener.onFailure(getException(uiError));
            }

            @Override
            public void onCancel()
            {
                listener.onCancel();
            }
        });
    }

    /**
     * Copies access_token, expires_in and openid into the Tencent instance only when all three are
     * non-empty. A missing field is logged and nothing is set, after which loadUserInfo still runs
     * with whatever token the instance already held.
     */
    private void setupTencent(JSONObject jsonObject)
    {
        try
        {
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");

            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId))
            {
                m_tencent.setAccessToken(token, expires);
                m_tencent.setOpenId(openId);
            }
        } catch (Exception e)
        {
            Log.e("QQ_CLIENT", e.getMessage());
        }
    }

    public void logout()
    {
        m_tencent.logout(m_activity);
    }

    private IOException getException(UiError uiError)
    {
        return new IOException(uiError.errorMessage);
    }

    /**
     * Checks only that the QQ app package is installed.
     */
    public static boolean isSupported(Context context)
    {
        return PackageUtils.isInstalled(context, "com.tencent.mobileqq");
    }

    /**
     * Receives one of three outcomes of login; failures carry either an SDK error wrapped as
     * IOException or a JSONException from reading the profile.
     */
    public static interface LoginListener
    {
        void onSuccess(String uid, String username, String image_url);

        void onFailure(Exception exception);

        void onCancel();
    }
}
