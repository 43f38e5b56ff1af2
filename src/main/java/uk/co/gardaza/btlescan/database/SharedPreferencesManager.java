package uk.co.gardaza.btlescan.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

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
        editor.putString(USER_PASSWORD, pass);
        editor.putInt(PERMISSION, permission);
        editor.putLong(TIME_LIMIT, timeLimit);
        editor.commit();
    }

    public static boolean writeKeyValue(Context context, String key, String value){
        SharedPreferences.Editor editor = getEditor(context);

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
        return preferences.getString(key, "");
    }

    public static String[] getUserDetails(Context context){
        SharedPreferences preferences = getSharedPreferences(context);
        String[] details = new String[4];
        details[0] =  preferences.getString(PREF_USER_NAME, "").trim();
        details[1] =  preferences.getString(USER_PASSWORD, "").trim();
        details[2] =  String.valueOf(preferences.getInt(PERMISSION, 1));
        details[3] =  String.valueOf(preferences.getLong(TIME_LIMIT, 0));
        return details;
    }

    public static String getUser(Context context){
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getString(PREF_USER_NAME, "");
    }


    private static SharedPreferences.Editor getEditor(Context context){
        return getSharedPreferences(context).edit();
    }

    public  static Map<String, ?> getAllEntries(){
        SharedPreferences preferences = getSharedPreferences(App.getContext());
        return preferences.getAll();
    }

}
