/*
 * Stores one local user's name, salted password hash, permission level and time limit in the app's
 * default SharedPreferences. It also offers generic string read, write and remove by key.
 * setUserNamePassword writes the record and isUserPassword checks a candidate password against it.
 * Both go through hashPassword, so they agree on the stored "salt:hash" form. Every write goes
 * through getEditor and is committed synchronously.
 */
package uk.co.gardaza.btlescan.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import uk.co.gardaza.btlescan.Controllers.App;

public class SharedPreferencesManager {

    private static final String PREF_USER_NAME = "username";
    private static final String USER_PASSWORD = "UPASS";
    private static final String PERMISSION = "PERMISSION";
    private static final String TIME_LIMIT = "TIME_LIMIT";

    private static SharedPreferences getSharedPreferences(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setUserNamePassword(Context context, String user, String pass, int permission, long timeLimit){
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(PREF_USER_NAME, user);
        // A new 16-byte random salt is drawn on every call, so saving the same password twice
        // stores different strings.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // The salt goes in as Base64 text, and hashPassword puts that text and a colon in front of
        // the hash, so the stored value carries its own salt for isUserPassword to reuse.
        editor.putString(USER_PASSWORD, hashPassword(pass, Base64.encodeToString(salt, Base64.NO_WRAP)));
        editor.putInt(PERMISSION, permission);
        editor.putLong(TIME_LIMIT, timeLimit);
        editor.commit();
    }

    public static boolean writeKeyValue(Context context, String key, String value){
        SharedPreferences.Editor editor = getEditor(context);

        // A null value deletes the key instead of storing null, and the result is commit's success
        // flag in either case.
        if(value == null){
            editor.remove(key);
        }else{
            editor.putString(key, value);
        }

        return editor.commit();
    }

    public static boolean removeByKey(Context context, String key){
        SharedPreferences.Editor editor = getEditor(context);
        editor.remove(key);
        return editor.commit();
    }

    public static String getStringByKey(Context context, String key){
        SharedPreferences preferences = getSharedPreferences(context);
        // A missing key reads as an empty string, never null.
        return preferences.getString(key, "");
    }

    public static String[] getUserDetails(Context context){
        SharedPreferences preferences = getSharedPreferences(context);
        // Slot 1 holds the stored "salt:hash" string, not the password; a missing permission reads
        // as "1" and a missing time limit as "0".
        String[] details = new String[4];
        details[0] =  preferences.getString(PREF_USER_NAME, "").trim();
        details[1] =  preferences.getString(USER_PASSWORD, "").trim();
        details[2] =  String.valueOf(preferences.getInt(PERMISSION, 1));
        details[3] =  String.valueOf(preferences.getLong(TIME_LIMIT, 0));
        return details;
    }

    /** Whether pass is the password saved by setUserNamePassword, which keeps only its salted hash. */
    public static boolean isUserPassword(Context context, String pass){
        String saved = getSharedPreferences(context).getString(USER_PASSWORD, "");
        // An empty or colon-free value fails at once. Otherwise the text before the first colon is
        // the Base64 salt, which cannot contain a colon, and the candidate is rehashed with it.
        // The two full "salt:hash" strings are then compared with MessageDigest.isEqual, whose
        // time does not depend on where they differ.
        return saved.indexOf(':') > 0
                && MessageDigest.isEqual(saved.getBytes(), hashPassword(pass, saved.substring(0, saved.indexOf(':'))).getBytes());
    }

    private static String hashPassword(String pass, String salt){
        try {
            // PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit key gives 32 bytes, or 44
            // Base64 characters; the salt's text bytes are used here on both save and check, so
            // the two sides match.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(pass.toCharArray(), salt.getBytes(), 10000, 256)).getEncoded();
            return salt + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Checked crypto exceptions become unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    public static String getUser(Context context){
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getString(PREF_USER_NAME, "");
    }


    private static SharedPreferences.Editor getEditor(Context context){
        return getSharedPreferences(context).edit();
    }

    public  static Map<String, ?> getAllEntries(){
        // Reads through App.getContext() instead of a Context supplied by the caller.
        SharedPreferences preferences = getSharedPreferences(App.getContext());
        return preferences.getAll();
    }

}
