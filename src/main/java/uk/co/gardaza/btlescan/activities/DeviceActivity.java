/*
 * Base screen for device pages: it registers the page with the shared device controller while
 * resumed, unregisters it on pause, and turns controller callbacks into UI work such as toasts,
 * progress dialogs and a login prompt. Subclasses supply updateUI, onDataReceived and the share
 * and authorization hooks; the base schedules updateUI after resume with a randomized delay and
 * also offers an immediate UI-thread refresh. The progress and login dialogs sit in static fields
 * and are shared by every instance. On pause with the screen off, or on stop with no page
 * registered, the controller is told not to keep its connection.
 */
package uk.co.gardaza.btlescan.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Locale;
import java.util.Random;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Controllers.DeviceActivityController;
import uk.co.gardaza.btlescan.Controllers.NiskoDeviceController;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Interfaces.GenericCommunicator;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.dialogs.LoginMeterDialog;
import uk.co.gardaza.btlescan.util.Delayer;
import uk.co.gardaza.btlescan.util.UIUtils;
import uk.co.gardaza.btlescan.util.Utils;

public abstract class DeviceActivity extends AppCompatActivity {
	protected final String TAG = getClass().getSimpleName();
	
	private static final int MENU_SHARE_ITEM_ID = 282;
	
	/**
	 * Counters are volatile because they may be touched from callbacks outside the UI thread;
	 * countUi is bumped by the base updateUI.
	 */
	protected volatile int countUi;
	protected volatile int countDr;
	/**
	 * Static so a dialog raised by one page can be dismissed by another; awakeProgress always
	 * dismisses the previous one before creating a new one.
	 */
	static  protected ProgressDialog progressDialog;


	static   protected LoginMeterDialog loginDeviceDialog;

	private static final int RUN_IN_FUTUR = 20;
	private boolean showShareItem = false;

	protected final void enableShareItem(){showShareItem = true;}
	protected final void disableShareItem(){showShareItem = false; invalidateOptionsMenu();}
	protected abstract void shareAction();

	/**
	 * delayedInSec must be positive, since Random.nextInt throws on zero or less. With 20 the
	 * delay is 10 plus 0 to 19, so between 10 and 29 units, which spreads refreshes from several
	 * callers apart.
	 */
	public void runUpdateOnUI(int delayedInSec,final String caller)	{


        int rand = new Random().nextInt(delayedInSec);
        int time = delayedInSec /2;

		Delayer delayer = new Delayer(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if((niskoDeviceController().getNiskoDeviceGeneralData() != null) && (niskoDeviceController().getNiskoDeviceGeneralData().getmDeviceID() > 0))
                        {
                            // The part of the current title before " - " is kept and handed to
                            // getPublishName, so "Calib - X" becomes a base of "Calib - " and the
                            // suffix is not repeated on each refresh.
                            setTitle(niskoDeviceController().getNiskoDeviceGeneralData().getPublishName(getTitle().toString().split(" - ")[0] + " - "));

                        }

                        updateUI();
                    }
                });

            }
        },time + rand,"runUpdateOnUI called by " + getCaller(caller));
		delayer.startInFutur();
	}
	
	protected final NiskoDeviceController niskoDeviceController()
	{
		return App.niskoDeviceController();
	}
	/**
	 * Immediate variant with no delay and no title update.
	 */
	public final void runUpdateOnUI()
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				updateUI();
				
			}

		});
		
		
	}



    /**
     * Subclasses override this and must call super so countUi keeps counting.
     */
    protected void updateUI()
    {
    	countUi ++;

    }

    @Override
	protected void onResume() {
		// Registration comes before the delayed refresh so controller callbacks reach this page as
		// soon as it is visible.
		registerToController("onResume");
		setLanguage();
		super.onResume();

		filterByAuthorization();
		runUpdateOnUI(RUN_IN_FUTUR,"onResume");

	}

	@Override
    protected void onPause() {
		unregisterToController("onPause");
		dismissProgress();
		if(loginDeviceDialog != null)
			loginDeviceDialog.dismiss();

        // The screen check is run through a Delayer rather than inline; only when the screen is
        // reported off is the connection dropped, so normal navigation between pages keeps it.
        Delayer delayer = new Delayer(new Runnable() {
            @Override
            public void run() {
                PowerManager powermanager = (PowerManager)getSystemService(Context.POWER_SERVICE);

                boolean isScreenOn = powermanager.isScreenOn();

                if(isScreenOn == false)
                {
                    niskoDeviceController().dontKeepConnection();
                }
            }
        },0L,"disconnect screen off");
        delayer.startInFutur();
        Log.e("screen","is OFF");
		super.onPause();
	}

    @Override
    protected void onStop() {
        // onPause has already unregistered this page, so a null registration here means no other
        // page has taken over and the connection is released.
        if(DeviceActivityController.getController().getDeviceActivityRegistered() == null)
            niskoDeviceController().dontKeepConnection();
        super.onStop();
    }

    protected void setLanguage()
    {
        Locale locale  = App.getLocale();

        // On first use the app locale is seeded from the system default, so later calls reuse the
        // same value.
        if(locale == null)
        {
            App.setLocale(Locale.getDefault());
            locale = App.getLocale();
        }

        Locale.setDefault(locale);


        Configuration config =  getBaseContext().getResources()
                .getConfiguration();
        config.locale = locale;
        config.setLayoutDirection(locale);

        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        try {
            PackageManager packageManager = this.getPackageManager();
            ActivityInfo activityInfo = packageManager
                    .getActivityInfo(this.getComponentName(),
                            PackageManager.GET_META_DATA);
            // The title is reloaded from the manifest label after the configuration change so it
            // appears in the new language; a lookup failure leaves the old title.
            this.setTitle(activityInfo.labelRes);
        } catch (Exception e) {
            e.printStackTrace();

        }



    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem shareAllMeterData =menu.findItem(MENU_SHARE_ITEM_ID);
		// findItem prevents adding a second share item when the menu is prepared again; the item
		// is added only while showShareItem is true.
		if(shareAllMeterData ==null && showShareItem) {
			shareAllMeterData = menu
					.add(Menu.NONE, MENU_SHARE_ITEM_ID, 1,
							this.getResources().getString(R.string.menu_share));
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			{
				shareAllMeterData.setIcon(this.getDrawable(R.drawable.ic_action_share));

			}
			else
			{
				shareAllMeterData.setIcon(this.getResources().getDrawable(R.drawable.ic_action_share));



			}
			shareAllMeterData.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		}
		// An item added earlier is hidden once a page disables sharing.
		if (shareAllMeterData != null)
			shareAllMeterData.setVisible(showShareItem);
		return super.onCreateOptionsMenu(menu);

	}




	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case MENU_SHARE_ITEM_ID:
			shareAction();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void registerToController(String methodName)
	{
		// getCaller prefixes the method name with the class name, for example "CalibConfigActivity
		// : onResume", for logging by the controller.
		niskoDeviceController().registerDeviceActivity(this,getCaller(methodName));

	}
    protected String getCaller(String methodName)
    {
        return TAG + " : " + methodName;
    }
	private void unregisterToController(String methodName)
	{
		niskoDeviceController().unregisterDeviceActivity(this,methodName);
	}
	protected void awakeProgress(String Msg,boolean flag) {
		// flag true means show the dialog only when the device is not connected; flag false always
		// shows it.
		if(flag == true && niskoDeviceController().isConnected())
			return;

		dismissProgress();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(Msg);
       progressDialog.show();

    }  

    public void dismissProgress() {
    	if(progressDialog !=null && progressDialog.isShowing())
    	{
    		progressDialog.dismiss();
    	}
    }
	
	/**
	 * Status updates are ignored while the controller is retrieving data, and statuses with no
	 * report text are dropped. Only statuses where Utils.isBetween(5, stat, 11) holds close the
	 * progress dialog.
	 */
	public final void UpdateStatusByStatReceived(int stat) {
        Log.e("Update status","status is " + stat + " at " + System.currentTimeMillis());
		if(niskoDeviceController().isInRetrieveProccess())
			return;

        String report =  DeviceActivityController.getReportByStatus(stat,this);



        if(report.isEmpty()) return;
        boolean dismissProgress = Utils.isBetween(5,stat,11);
		UpdateStatus(report,dismissProgress,UIUtils.moveInStatOperation(this, true));

	}


    public void updateFailedStatusRequest(byte requestOP)
    {
        String report =  DeviceActivityController.getReportByRequestOp(requestOP,getApplicationContext());

        if(report.isEmpty()) return;

        // A failed request always closes the progress dialog, unlike status updates.
        UpdateStatus(report,true,UIUtils.moveInStatOperation(this, false));



    }

	/**
	 * runnable must be non-null because it is run directly; it runs after the toast and the
	 * optional dismissal, all on the UI thread.
	 */
	public final void UpdateStatus(final String report,final boolean dismissProgress,final Runnable runnable)
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				makeToast(report);
                if(dismissProgress == true)
				    dismissProgress();
				runnable.run();
				
			}
		});

	}

	protected void makeToast(String report)
	{
		Toast.makeText(getApplicationContext(), report, Toast.LENGTH_SHORT).show();
	}

	public final void runOperation(Runnable run)
	{

        if(run == null)
        {
            return;
        }
        Log.e(TAG, "run operation " + run.toString() + " at " + System.currentTimeMillis());
		runOnUiThread(run);
	}

	public void onAuthenticationFailed() {

        Log.e(TAG,"onAuthenticationFailed");
        // Returns early while the login dialog is showing so repeated failures do not stack
        // dialogs.
        if(loginDeviceDialog != null &&  loginDeviceDialog.isVisible() == true) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                makeToast(getString(R.string.aut_failed));

                if(loginDeviceDialog != null)
                    loginDeviceDialog.dismiss();

                loginDeviceDialog = new LoginMeterDialog();
                loginDeviceDialog.setPassword(niskoDeviceController().getNiskoDeviceGeneralData().getDevicePassword());

                loginDeviceDialog.addCommunicator(new GenericCommunicator() {
                    @Override
                    public <T> void onCommunicate(T data) {

                        // Non-numeric input is stored as -1; after saving the password for this
                        // device's MAC, the app returns to ScanActivity, clearing the pages above
                        // it, and finishes this one.
                        int pass = Utils.ParseInt(data.toString(), -1);

                        MyDevices.getInstance().changePasswordDevice(niskoDeviceController().getNiskoDeviceGeneralData().getMak(), pass, false);
                        Intent intent = new Intent(DeviceActivity.this,ScanActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
                loginDeviceDialog.show(getFragmentManager(), "LoginMeterDialog");
            }
        });

	}

    protected void AutacticationFailed()
    {
    }

    public abstract void onDataReceived(byte[] data);


    public abstract StringBuilder getOrganizedData();
    protected abstract void filterByAuthorization();

}
