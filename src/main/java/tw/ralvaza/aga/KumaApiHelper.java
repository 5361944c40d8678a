/*
 * Talks to a remote invite service and relays results to Unity's Menu_Friend object. init must run
 * first: it stores the activity and picks the endpoint, with a separate one for debuggable builds.
 * CheckInviteOwnerStatus builds a per-device key with getUniqueId and posts it with the app id
 * through RequestBase. It then parses the reply with Gson into InviteOwnerStatus and tells Unity
 * only when the reward count has grown past the stored count. The remaining methods open store
 * pages or arbitrary links through the saved activity.
 */
package tw.ralvaza.aga;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import tw.ralvaza.util.Crypto;

public class KumaApiHelper {
    public static final String URL_MAIN = "REMOVED_URL";
    public static final String APP_ID = "5";
    public static final String UNITY_GAME_OBJECT = "Menu_Friend";
    public static final String UNITY_METHOD_INVITATION = "GetInvitationCode";
    public static final String SETTING_KEY_INVITE_CODE = "KUMA_API_INVITE_CODE";
    public static final String SETTING_KEY_INVITE_USED = "KUMA_API_INVITE_USED";
    public static final String SETTING_KEY_INVITE_COUNT = "KUMA_API_INVITE_COUNT";
    public static final String SETTING_KEY_INVITE_LIMIT = "KUMA_API_INVITE_LIMIT";
    public static final String SETTING_KEY_INVITE_ALREADY = "KUMA_API_INVITED_ALREADY";

    class Reward {
        Boolean status;
        String message;
    }

    class InviteCode {
        Boolean status;
        String message;
        String reward_key;
    }
    
    /**
     * Shape of the Invite/status reply; Gson fills fields by name, so they must match the JSON
     * keys the service sends.
     */
    class InviteOwnerStatus {
        Boolean status;
        int reward_count;
        int reward_limit;
        String message;
    }

    public static final String TAG = "KumaApiHelper";
    private static String mEndpointURL;
    private static StartActivity activity;
    private static String mInviteCode;

    public static void init(StartActivity a) {
        boolean debugEnable = false;
        // FLAG_DEBUGGABLE is set for debuggable builds, so the endpoint follows the build type
        // rather than a runtime switch.
        int debugFlags = a.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE;
        if (debugFlags != 0) {
            debugEnable = true;
        }
        
        if (debugEnable) {
            mEndpointURL = "REMOVED_URL";
        } else {
            mEndpointURL = URL_MAIN;
        }
        activity = a;
    }

    
    
    
    /**
     * RequestBase blocks on the network, so this must run off the UI thread. Any failure is
     * swallowed and nothing is sent, including a null or malformed reply or the RuntimeException
     * thrown for non-200 codes.
     */
    public static void CheckInviteOwnerStatus(){
        String key = getUniqueId();
        
        // getUniqueId returns an empty string when there is no telephony service or hashing fails;
        // without a key there is nothing to ask about.
        if(key == null || key.isEmpty()){
            return;
        }
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("app_id", APP_ID));
        params.add(new BasicNameValuePair("user_key", key));
        try {
            String html = KumaApiHelper.RequestBase("Invite", "status", params);
            Gson gson = new Gson();
            InviteOwnerStatus result = gson.fromJson(html, InviteOwnerStatus.class);
            if(result != null && result.status == true){
                // Unity is notified only on growth. With 2 stored and 3 returned, 3 is saved and
                // "3" sent; a repeated 3, or a lower count, sends nothing, so each new reward is
                // announced once.
                if (result.reward_count > prefs.getInt(SETTING_KEY_INVITE_COUNT, 0)) {
                    // commit writes synchronously, so the new count is stored before Unity is
                    // told.
                    prefs.edit().putInt(SETTING_KEY_INVITE_COUNT, result.reward_count).commit();
                    UnitySendMessage("InvitationOwnerSucceed", "" + result.reward_count);
                }
            }
        } catch (Exception e) {
        }
    }
    
    public static void UnitySendMessage(String method, String value){
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, method, value);
    }
    
    @SuppressWarnings("deprecation")
    public static String getUniqueId(){
        String id = null;
        
        TelephonyManager telephonyManager = ((TelephonyManager)activity
                .getSystemService(Context.TELEPHONY_SERVICE));
        if (null == telephonyManager)
        {
            return "";
        }
        
        id = telephonyManager.getDeviceId(); 
        if (id == null) { 
            id = telephonyManager.getSimSerialNumber(); 
        } 
        if (id == null) { 
            id = telephonyManager.getSubscriberId(); 
        } 
        if (id == null) { 
            id = telephonyManager.getLine1Number(); 
        } 
        if (id == null) {
            id = getDeviceIdFromUUID();
        }
        
        try {
            id = Crypto.encrypt(APP_ID+":"+
                    Crypto.encryptMD5(id + ":REMOVED_KEY"));
            return id;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    
    /**
     * Created once and stored under KUMA_API_DEVICE_ID_UUID, so later calls and launches return
     * the same value until app data is cleared. The value is a random UUID followed by
     * Crypto.getGuestSeed().
     */
    private static String getDeviceIdFromUUID(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        String offlineId = prefs.getString("KUMA_API_DEVICE_ID_UUID", "");
        if (offlineId.length() == 0) {
            String seed = Crypto.getGuestSeed();
            offlineId = UUID.randomUUID().toString() + seed;
            prefs.edit().putString("KUMA_API_DEVICE_ID_UUID", offlineId).commit();
        }
        return offlineId;
    }
    
    /**
     * Sends a synchronous form POST to mEndpointURL + cat + "/" + api, so ("Invite", "status")
     * appends Invite/status; no separator is added before cat. Only a 200 returns the UTF-8 body.
     * A 404 throws RuntimeException("NoData") and other codes throw RuntimeException("Error"),
     * both escaping to the caller, while protocol and I/O errors return null.
     */
    public static String RequestBase(String cat, String api, List<NameValuePair> params) {
        HttpClient client = new DefaultHttpClient();

        HttpPost httpPost = new HttpPost(mEndpointURL + cat + "/" + api);
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        try {
            HttpResponse response = client.execute(httpPost);
            int httpResponseCode = response.getStatusLine().getStatusCode();
            switch (httpResponseCode) {
                case HttpStatus.SC_OK:
                {
                    HttpEntity entity = response.getEntity();
                    return EntityUtils.toString(entity, HTTP.UTF_8);
                }
                case HttpStatus.SC_NOT_FOUND:
                {
                    throw new RuntimeException("NoData");
                }
                default:
                {
                    throw new RuntimeException("Error");
                }
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } finally {
            // A new client is made for each call, and its connection manager is shut down on every
            // path, including returns and throws.
            client.getConnectionManager().shutdown();
        }

        return null;
    }

    /**
     * The market: scheme opens the Play Store app; if nothing handles it, the web page for the
     * same package opens instead.
     */
    public static void GoGooglePlayMyself() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }
    
    /**
     * Any failure, such as no app able to view the link, is ignored.
     */
    public static void OpenURL(String url){
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (Exception e) {
        }
    }
}
