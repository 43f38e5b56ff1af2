/*
 * Sets the app-wide locale from the saved language choice before anything else starts, then keeps
 * static handles that other classes read: the base context, the DBHelper singleton, one
 * NiskoDeviceController and the chosen Locale. onCreate runs setup, stores the context, and only
 * then builds DBHelper, because DBHelper's loading calls App.getContext through MyDevices and the
 * preference removals.
 */
package uk.co.gardaza.btlescan.Controllers;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import java.util.Locale;

import uk.co.gardaza.btlescan.DB.DBHelper;
import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;

public class App extends Application {


	private static Context mContext;
	private static DBHelper dbHelper;
    private static final NiskoDeviceController niskoDeviceController = new NiskoDeviceController();

	private static Locale locale;

	public static Locale getLocale() {
		return locale;
	}

	public static void setLocale(Locale locale) {
		App.locale = locale;
	}


	@Override
	public void onCreate() {
		setup();
		super.onCreate();
		mContext = getBaseContext();
		dbHelper = DBHelper.getInstance();
	}

	public static NiskoDeviceController niskoDeviceController() {
		return niskoDeviceController;
	}

	public static Context getContext() {
		return mContext;
	}
	public static DBHelper getDbHelper(){return dbHelper;}

	private void setup() {
		//first language option is the phone's default language
		Consts.languagesValues[0] = Locale.getDefault().getLanguage();
		//set the default language from settings
		String def_lang = SharedPreferencesManager.getStringByKey(this,Consts.DEFAULT_LANGUAGE);

		//the user not choose
		if(def_lang == null|| def_lang.isEmpty()){
			Log.e("lang", "lang not choosed");
			//use default phone language
			setLocale(Locale.getDefault());
		}else{
			//user choose language
			setLocale(new Locale(def_lang));
		}

		Locale lang = getLocale();
		Locale.setDefault(lang);
		Configuration config = getBaseContext().getResources().getConfiguration();
		config.locale = lang;
		// A saved value such as "iw" switches layouts to right-to-left, while "en" leaves them
		// left-to-right.
		config.setLayoutDirection(lang);
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

	}
}
