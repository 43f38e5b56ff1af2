/*
 * Shows the device's programs as a row of tabs kept in step with a ViewPager of ProgramFrag pages,
 * and sends the selected program to the device over BLE. Send builds program records from the
 * current page; if the link is open, startSendingCurrPrograms first sends one valve header per
 * record and parks the records in programToSend. onDataReceived counts REMOTE_PROGRAM_WRITE
 * replies and, once countSol reaches MAX_OPERATIONS, sends the parked records; PROGRAM_WRITE
 * replies raise countPro, and updateUI restarts the activity on the same tab once that count
 * reaches MAX_OPERATIONS. With the link closed the records can be saved locally instead, and
 * matching PROGRAMS_READ packets feed the status dialog.
 */
package uk.co.gardaza.btlescan.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceProgram;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.adapters.MyFragmentListAdapter;
import uk.co.gardaza.btlescan.adapters.ProgramOperationsAdapter;
import uk.co.gardaza.btlescan.dialogs.StatusDialog;
import uk.co.gardaza.btlescan.fragments.ProgramFrag;
import uk.co.gardaza.btlescan.util.UIUtils;
import uk.co.gardaza.btlescan.util.Utils;

public class ProgramsActivity extends DeviceActivity implements
		TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener,
		View.OnClickListener {
	/**
	 * The controller's adapters, one per program; the tab count follows this list's size while the
	 * page count is MAX_PROGRAM_TABS.
	 */
	private List<ProgramOperationsAdapter> programOperationsAdapters = niskoDeviceController()
			.getprogramOperationsAdapters();
	private TabHost mTabHostTop;
	private ViewPager mViewPager;
	private MyFragmentListAdapter fragmentListAdapter;
	private ArrayList<ProgramFrag> programFrags;

	/**
	 * Index of the shown program, shared by tabs, pages, dialogs and the read-reply check.
	 */
	private int mProgrmNumber;

	private final static String TAB_NUM = "TAB_NUM", SOL = "SOL";

	private long sol;

	/**
	 * Records waiting for their valve headers to be acknowledged; null when nothing is pending.
	 */
	private NiskoDeviceProgram programToSend[];

	StatusDialog statusDialog = null;

	/**
	 * Counts of write acknowledgements for programs and for valve headers.
	 */
	private int countPro = 0, countSol = 0;

	@Override
	public void onDataReceived(final byte[] data) {

		// Only 20-byte packets are handled; any other length is ignored.
		if (data != null && data.length == 20) {

			// Read replies must carry the shown program number in byte 1; write replies are
			// counted whatever their program.
			if (data[0] == NiskoDeviceBLEProtocol.PROGRAMS_READ_op
					&& data[1] == mProgrmNumber) {
				Log.e(TAG, "DATA READ PROGRAM RECEIVED AT PROGRAMS ACTIVITY");

				if (statusDialog != null) {
					// The dialog is updated through runOnUiThread because it changes views from
					// this callback.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							statusDialog.update(data);
						}
					});

				}
			} else if (data[0] == NiskoDeviceBLEProtocol.PROGRAMS_WRITE_op) {
				Log.e(TAG, "DATA WRITE PROGRAM RECEIVED AT PROGRAMS ACTIVITY");
				countPro++;

			} else if (data[0] == NiskoDeviceBLEProtocol.REMOTE_PROGRAM_WRITE_op) {
				Log.e(TAG, "DATA WRITE VALVE RECEIVED AT PROGRAMS ACTIVITY");
				countSol++;
				// Once enough valve headers are acknowledged, the first record's valve id is
				// recorded for this program in the controller before the records themselves are
				// sent.
				if (countSol == NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER
						.getMAX_OPERATIONS() && programToSend != null) {
					Log.e(TAG, "Sol sents .. now programs ACTIVITY");
					sol = this.programToSend[0].getSolonoidId();

					niskoDeviceController().setSol(mProgrmNumber, sol);
					sendCurrPrograms();

				}

			}

		}
	}

	@Override
	protected void filterByAuthorization() {
		if (!Consts.PROGRAM_PERMISSION)
			finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_programs);
		// Without extras this opens program 0 with valve 0, and the valve is set on that adapter
		// before the pages are built.
		mProgrmNumber = getIntent().getIntExtra(TAB_NUM, 0);
		sol = getIntent().getLongExtra(SOL, 0);
		programOperationsAdapters.get(mProgrmNumber).setSolonoid(sol);
		findViewById(R.id.bSend).setOnClickListener(this);

		initTabHost();
		initViewPager();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.programs, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.clear:
			UIUtils.createCautionDialog(this, R.string.wanna_reset_program,
					android.R.string.yes, android.R.string.no, new Runnable() {

						@Override
						public void run() {

							// The page is reset and then sent without validation.
							programFrags.get(mProgrmNumber).reset(false);
							sendCurrPrograms(false, R.string.msg_reset_prog);

						}

					}, null);
			break;
		case R.id.edit_pro_menu:
			startActivity(new Intent(this, TemplateActivity.class));
			break;
		case R.id.load_pro_menu:
			loadTemplate(mProgrmNumber);
			break;

		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				String sol = intent.getStringExtra("result");

				try {
					// Request code 1 returns a valve id as hex with colons: "00:1A:2B" becomes
					// "001A2B", which is 6699; a parse failure is printed and the page's valve
					// stays as it was.
					long solId = Long.parseLong(sol.replace(":", "").trim(), 16);
					programFrags.get(mProgrmNumber).setSolId(solId);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (resultCode == RESULT_CANCELED) {
				Log.e(TAG, "no result from activity");
			}

		}

	}

	private void loadTemplate(int programNumber) {
		if (programFrags.get(programNumber) == null)
			return;
		// The page's adapter is replaced with the template saved for the same program number and
		// redrawn.
		ProgramOperationsAdapter po = TemplateActivity.getprogramFragDataFromSharedPreferences(
				this, programNumber);
		programFrags.get(programNumber).setAdapter(po);
		programFrags.get(programNumber).updateView();
	}

	private void initTabHost() {
		mTabHostTop = (TabHost) findViewById(R.id.tabHost);
		mTabHostTop.setup();

		for (int i = 0; i < programOperationsAdapters.size(); i++)
			mTabHostTop.addTab(getTabSpecByProgramStatus(i));

		mTabHostTop.setOnTabChangedListener(ProgramsActivity.this);
	}

	private TabHost.TabSpec getTabSpecByProgramStatus(int index) {
		TabHost.TabSpec spec = mTabHostTop.newTabSpec("tab" + index);
		Log.e("program_status", programOperationsAdapters.get(index).toString());
		// Checks run in order, so an empty program shows gray "empty" even if flagged active; then
		// active is green "working", enabled is blue "delayed", and anything else gray "empty".
		if (programOperationsAdapters.get(index).isEmpty()) {

			spec.setIndicator(createTabIndicator(
					LayoutInflater.from(getApplicationContext()),
					mTabHostTop, getString(R.string.empty),
					Consts.drawTab[index], Color.GRAY));

		}

		else if (programOperationsAdapters.get(index).isActive())
			spec.setIndicator(createTabIndicator(
					LayoutInflater.from(getApplicationContext()),
					mTabHostTop, getString(R.string.working),
					Consts.drawTab[index], Color.GREEN));
		else if (programOperationsAdapters.get(index).isEnable())
			spec.setIndicator(createTabIndicator(
					LayoutInflater.from(getApplicationContext()),
					mTabHostTop, getString(R.string.delayed),
					Consts.drawTab[index], Color.BLUE));
		else
			spec.setIndicator(createTabIndicator(
					LayoutInflater.from(getApplicationContext()),
					mTabHostTop, getString(R.string.empty),
					Consts.drawTab[index], Color.GRAY));

		// Tabs only act as a header, since the ViewPager shows the pages, so each tab gets an
		// empty zero-size view.
		spec.setContent(new FakeContent(getApplicationContext()));
		return spec;
	}

	public class FakeContent implements TabHost.TabContentFactory {
		Context context;

		public FakeContent(Context c) {
			context = c;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(context);
			v.setMinimumHeight(0);
			v.setMinimumWidth(0);
			return v;
		}

	}

	/**
	 * Inflates the tab layout and sets the title text in the given color at size 10.
	 */
	public View createTabIndicator(LayoutInflater inflater, TabHost host,
			String label, int img, int color) {
		View v = inflater.inflate(R.layout.tab_indicator,
				host.getTabWidget(), false);

		final TextView tv = (TextView) v.findViewById(android.R.id.title);

		tv.setTextColor(color);

		tv.setText(label);

		tv.setTextSize(10);
		return v;
	}

	private void initViewPager() {

		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		programFrags = new ArrayList<ProgramFrag>();
		for (int i = 0; i < NiskoDeviceBLEProtocol.MAX_PROGRAM_TABS; i++) {
			// A page the system rebuilt after a rotation or restore is the one shown, so it is kept
			// and handed its program again.
			ProgramFrag restored = (ProgramFrag) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + i);
			programFrags.add(restored != null ? restored : new ProgramFrag(this.programOperationsAdapters.get(i)));
			// Every page, restored or new, is given the current adapter so it shows the
			// controller's data.
			programFrags.get(i).setAdapter(this.programOperationsAdapters.get(i));
		}

		fragmentListAdapter = new MyFragmentListAdapter(
				getSupportFragmentManager(), programFrags);
		mViewPager.setAdapter(fragmentListAdapter);
		mViewPager.setOnPageChangeListener(this);
		// Opens on the program requested by the intent.
		mViewPager.setCurrentItem(mProgrmNumber);
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	public void onStatusClicked(View v) {
		statusDialog = null;
		try {
			statusDialog = new StatusDialog();

			statusDialog.setContext(getApplicationContext());

			// The dialog's maximum flow is the current page's quantity, read after the page pushes
			// its edits into its adapter.
			statusDialog.setMaxFlow(programFrags.get(mProgrmNumber)
					.updateAndGetAdapter().getmQuantity());

			statusDialog.setProgramNumber(mProgrmNumber);

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		statusDialog.show(getFragmentManager(), "StatusDialog");

		Toast.makeText(getApplicationContext(), getString(R.string.msg_send_stat), Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onPageSelected(int index) {
		// Page selection moves the tab and tab change moves the page; both use the same index, so
		// the pair settles after one round.
		mProgrmNumber = index;
		mTabHostTop.setCurrentTab(mProgrmNumber);

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onTabChanged(String tabId) {
		int tabNumber = mTabHostTop.getCurrentTab();
		mViewPager.setCurrentItem(tabNumber);

	}

	private boolean sendCurrPrograms() {

		// Stops at the first failed send and leaves programToSend set; it is cleared only after
		// every record goes out.
		if (programToSend == null)
			return false;
		for (NiskoDeviceProgram p : programToSend) {
			if (!niskoDeviceController().sendProgram(p.getmRawData()))
				return false;
		}
		programToSend = null;
		return true;
	}

	private boolean startSendingCurrPrograms(
			NiskoDeviceProgram[] programsToSend) {

		// A 10-byte header: byte 0 opcode, byte 1 program number, bytes 2..7 the first record's
		// valve id, bytes 8 and 9 0xff; valve 0x1A2B gives 0x2B in byte 2 and 0x1A in byte 3.
		byte startSending[] = new byte[10];
		long valve = programsToSend[0].getSolonoidId();
		startSending[0] = NiskoDeviceBLEProtocol.REMOTE_PROGRAM_WRITE_op;
		// bytes 2..7 hold the valve id, least significant byte first
		startSending[2] = (byte) valve;
		startSending[3] = (byte) (valve >> 8);
		startSending[4] = (byte) (valve >> 16);
		startSending[5] = (byte) (valve >> 24);
		startSending[6] = (byte) (valve >> 32);
		startSending[7] = (byte) (valve >> 40);

		startSending[8] = (byte) 0xff;
		startSending[9] = (byte) 0xff;

		for (NiskoDeviceProgram p : programsToSend) {
			startSending[1] = (byte) p.getProgramNumber();
			// A clone is sent each time because byte 1 is rewritten for the next record.
			if (!niskoDeviceController().sendProgram(startSending.clone()))
				return false;
		}
		// Records are parked only after every header was sent, so a failed header leaves nothing
		// pending.
		programToSend = programsToSend;
		return true;

	}

	private void sendCurrPrograms(boolean validate, int msg) {
		ProgramOperationsAdapter p = this.programFrags.get(mProgrmNumber)
				.updateAndGetAdapter();
		
		// The page's valve id goes into sol and the adapter before validation and conversion to
		// records.
		sol = this.programFrags.get(mProgrmNumber).getSolId();
		p.setSolonoid(sol);
		// validate false skips isProgramValid, as the reset menu action does.
		if (!validate || p.isProgramValid(this)) {
			if (niskoDeviceController().isCommunicatorOpen()) {
				if (this.startSendingCurrPrograms(p.toWritingPrograms())) {
					this.awakeProgress(getString(msg), true);
					programFrags.get(mProgrmNumber).updateView();
				}
			} else {
									
				// With the link closed, confirming stores each record in the controller under its
				// program number and syncs the database.
				UIUtils.createCautionDialog(getApplicationContext(), R.string.meter_offline_data_saved, android.R.string.yes, android.R.string.no, new Runnable() {
							
					@Override
					public void run() {
						
					savePrograms(p.toWritingPrograms());
					
					} 
						
				}, null);
				
			}
		}
	}

	private void clearPrograms(int tabNumber) {

	}

	private void savePrograms(NiskoDeviceProgram[] programsToSend){
	
		
		for (NiskoDeviceProgram p : programsToSend) {
			niskoDeviceController().addProgram(p, p.getProgramNumber());		
		}
		
		niskoDeviceController().syncDB();
	}
	
	@Override
	public StringBuilder getOrganizedData() {
		return null;
	}

	@Override
	public void updateUI() {
		// After every program write is acknowledged, the count is reset and, after 800 ms, the
		// activity restarts on the same program and valve so the tabs are rebuilt from the new
		// statuses.
		if (countPro == NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER
				.getMAX_OPERATIONS()) {
			countPro = 0;
			Utils.sleep(800);
			finish();
			Intent intent = new Intent(getApplicationContext(),
					ProgramsActivity.class);
			intent.putExtra(ProgramsActivity.TAB_NUM, mProgrmNumber);
			intent.putExtra(ProgramsActivity.SOL, this.sol);

			startActivity(intent);
		}

	}

	@Override
	public void onClick(View v) {
		// The Send button always validates before sending.
		if (v.getId() == R.id.bSend)
			sendCurrPrograms(true, R.string.msg_send_prog);

	}

	@Override
	protected void shareAction() {
		
	}
}
