/*
 * Signs strings and uploads files over OkHttp. rawHash joins a time slot that changes every four
 * seconds, the key and the epoch seconds; generateHash gives a short MD5 hex prefix of a source
 * plus a secret; generateHmac gives a URL-safe Base64 HMAC-SHA1 under a caller's key. The methods
 * keep no state between calls beyond the static strings.
 */
package in.alnoro.alnoro.network;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

public class NetworkUtils {

    public static String TAG = "NetworkUtils";

    private static String HASHKEY = "YOUR_HASH_KEY";

    public static String TOKEN = "token";
    public static String NEW_API_URL = "http://api.service.example";
    public static String SHARE_URL="http://share.service.example";
    public static String BASE_AUTHORITY="api.service.example";

    // Key prefixed with the current time slot, followed by the epoch seconds
    public static String rawHash(String key)
    {

        long t=System.currentTimeMillis()/1000;
        // The division is on longs, so the slot is a whole number from 0 to 15; for t = 1000,
        // (1004 % 60) / 4 = 44 / 4 = 11.
        long tinterval = Math.round(Math.ceil((t+4)%60/4));

        String strToEncrypt=tinterval+key;

        // For key k at t = 1000 the result is "11k-1000".
        return strToEncrypt+"-"+t;

    }

    public static String generateHash(String src,long td)
    {
        String hash=null;
        try {
            long t=System.currentTimeMillis()/1000;
            long l = Math.round(Math.ceil((t+4)%60/4));

            l=l-td;

            String strToEncrypt=src+HASHKEY;

            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(strToEncrypt.getBytes());
            byte[] digest = digester.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++)
            {
                // Masking with 0xFF turns a negative byte into 0 to 255; a byte of 0x0A gives "a",
                // which the loop pads to "0a".
                String h=Integer.toHexString(0xFF & digest[i]);
                while(h.length()<2)
                    h="0"+h;
                hexString.append(h);
            }

            // Keeps the first 10 of the 32 hex characters, that is, the first five digest bytes.
            hash = hexString.toString().substring(0,10);
        } catch (NoSuchAlgorithmException nae) {
            Log.e(TAG, nae.getMessage());

        }
        return hash;
    }


    public static String generateHmac(String src,String key)
    {
        String s =null;
        try {
            Mac sha1_HMAC = Mac.getInstance("HmacSHA1");
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), sha1_HMAC.getAlgorithm());
            sha1_HMAC.init(secret_key);

            // URL_SAFE uses - and _ instead of + and /, and NO_WRAP drops line breaks; padding
            // stays, so the 20-byte SHA-1 MAC becomes 28 characters ending in one =.
            s = android.util.Base64.encodeToString(sha1_HMAC.doFinal(src.getBytes()), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);

        } catch (NoSuchAlgorithmException nae) {
            Log.e(TAG, nae.getMessage());

        } catch (InvalidKeyException ike) {
            Log.d(TAG, ike.getMessage());
        }
        return s;
    }

    public static Boolean uploadFile(String serverURL, File file, Callback cb) {

        Boolean result = true;
        try {

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(logging).build();

            // Form with a fixed regenerate_upload_url field set to 1 and the file under data, sent
            // with its own name and typed image/jpeg.
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("regenerate_upload_url", "1")
                    .addFormDataPart("data", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file))
                    .build();

            Request request = new Request.Builder()
                    .url(serverURL)
                    .post(requestBody)
                    .build();

            // enqueue returns at once and runs the request on OkHttp's dispatcher; cb gets the
            // response or the failure later.
            client.newCall(request).enqueue(cb);
        } catch (Exception e) {
            result = false;
        }
        // True means only that building and queueing threw nothing; the upload's outcome reaches
        // cb alone.
        return result;
    }

}
