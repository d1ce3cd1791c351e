package in.alnoro.alnoro.utils;

import android.os.Build;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, e.g. "abc" gives "900150983cd24fb0d6963f7d28e17f72".
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JsonObject toJSON(String raw) {
        return new JsonParser().parse(raw).getAsJsonObject();
    }

    /**
     * Capitalises the first letter of each space-separated word and lowers the rest,
     * e.g. "science fiction" gives "Science Fiction".
     */
    public static String toTitleCase(String text) {
        StringBuilder out = new StringBuilder(text.length());
        boolean startOfWord = true;
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c)) {
                startOfWord = true;
                out.append(c);
            } else if (startOfWord) {
                out.append(Character.toUpperCase(c));
                startOfWord = false;
            } else {
                out.append(Character.toLowerCase(c));
            }
        }
        return out.toString();
    }

    /**
     * BlackBerry's Android runtime has no media session or notification colour support.
     */
    public static boolean isBlackberry() {
        return "BlackBerry".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
