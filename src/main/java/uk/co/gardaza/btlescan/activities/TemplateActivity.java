/*
 * Edits up to MAX_PROGRAMS program templates, each stored in SharedPreferences under
 * "Template"+index as comma-separated values that must number 20. Templates are loaded into
 * ProgramOperationsAdapter objects, with an empty program for any slot that is missing or
 * malformed. Each adapter backs one ProgramFrag page in a ViewPager. A row of four tabs and the
 * pager keep each other in step through onTabChanged and onPageSelected. Save gathers every
 * fragment's programs, turns their raw bytes into text and writes every slot. Clear resets only
 * the current page, and cancel closes without writing.
 */
package uk.co.gardaza.btlescan.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceProgram;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.adapters.MyFragmentListAdapter;
import uk.co.gardaza.btlescan.adapters.ProgramOperationsAdapter;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;
import uk.co.gardaza.btlescan.fragments.ProgramFrag;
import uk.co.gardaza.btlescan.util.Utils;

public class TemplateActivity extends DeviceActivity implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener, View.OnClickListener {

    private TabHost mTabHostTop;
    private ViewPager mViewPager;
    private MyFragmentListAdapter fragmentListAdapter;
    private ArrayList<ProgramFrag> fragments;
    /**
     * Index of the page shown in the pager, kept up to date by onPageSelected. Clear uses it to
     * choose which fragment to reset.
     */
    private int mProgrmNumber;
    private List<ProgramOperationsAdapter> programOperationsAdapters;


    /**
     * The slot count comes from MAX_PROGRAMS, so adjustMaxProgramsForCurrentDevice must already
     * have run. A stored value is used only when splitting on commas gives exactly 20 fields. For
     * example, 19 or 21 fields make slot i fall back to getEmptyProgram(i).
     */
    private static List<ProgramOperationsAdapter> getprogramOperationsAdapters(Context context) {
        List<NiskoDeviceProgram> programs = new ArrayList<>();

        for (int i = 0; i < NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER.getMAX_PROGRAMS(); i++) {
            String programData = SharedPreferencesManager.getStringByKey(context, "Template" + i);
            String[] strings = programData.split(",");
            if (strings != null && strings.length == 20) {
                byte[] bytes = Utils.stringArrToBytes(strings, (byte) -1);
                programs.add(new NiskoDeviceProgram(bytes, false));
            } else {
                programs.add(NiskoDeviceProgram.getEmptyProgram(i));
            }

        }

        return ProgramOperationsAdapter.convertProgramsToAdapters(programs, 10.0);
    }

    @Override
    protected void filterByAuthorization() {
        if (!Consts.PROGRAM_PERMISSION) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);

        //initiate Programs
        this.niskoDeviceController().getNiskoDeviceGeneralData().setmFactor(1000.0);
        // Must run before the adapters are built, because the load loop and getTemplateAsString
        // both size themselves by MAX_PROGRAMS.
        NiskoDeviceBLEProtocol.adjustMaxProgramsForCurrentDevice("","");
        programOperationsAdapters = getprogramOperationsAdapters(this);
        // Needs programOperationsAdapters from the line above, because it creates one fragment per
        // adapter.
        fragments = getProgramsFrags();

        findViewById(R.id.cancel_temp).setOnClickListener(this);
        findViewById(R.id.save_temp).setOnClickListener(this);
        findViewById(R.id.clear_temp).setOnClickListener(this);

        initTabHost();
        initViewPager();

    }

    private ArrayList<ProgramFrag> getProgramsFrags() {
        ArrayList<ProgramFrag> programFrags = new ArrayList<ProgramFrag>();
        for (int j = 0; j < programOperationsAdapters.size(); j++) {
            ProgramFrag frag = new ProgramFrag(programOperationsAdapters.get(j));
            programFrags.add(frag);
        }
        return programFrags;
    }

    private void initTabHost() {
        mTabHostTop = (TabHost) findViewById(R.id.tabHostTemplate);
        mTabHostTop.setup();
        // Always four tabs, whatever the fragment count. Consts.drawTab must therefore have at
        // least four entries, and tab labels run from "Temp 1" to "Temp 4".
        for (int i = 0; i < NiskoDeviceBLEProtocol.MAX_PROGRAM_TABS; i++) {
            TabHost.TabSpec spec = mTabHostTop.newTabSpec("tab" + i);

            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

            spec.setIndicator(createTabIndicator(inflater, mTabHostTop, "Temp " + (i + 1), Consts.drawTab[i], Color.BLACK));

            // Each tab gets an empty zero-size view, because the ViewPager below shows the real
            // page content.
            spec.setContent(new FakeContent(getApplicationContext()));
            mTabHostTop.addTab(spec);
        }

        mTabHostTop.setOnTabChangedListener(this);
    }

    public View createTabIndicator(LayoutInflater inflater, TabHost tabHost, String text, int drawableId, int textColor) {
        View tabIndicator = inflater.inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);


        TextView title = (TextView) tabIndicator.findViewById(android.R.id.title);
        title.setTextColor(textColor);
        title.setText(text);
        title.setTextSize(10);
        return tabIndicator;
    }

    private void initViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.view_pagerTemplate);
        fragmentListAdapter = new MyFragmentListAdapter(getSupportFragmentManager(), fragments);
        mViewPager.setAdapter(fragmentListAdapter);
        // Page changes update the current tab and mProgrmNumber, so tabs, pager and the clear
        // action stay on the same index.
        mViewPager.setOnPageChangeListener(this);
    }

    @Override
    protected void shareAction() {

    }

    private String[] getTemplateAsString() {
        //update adapter setting
        NiskoDeviceBLEProtocol.adjustMaxProgramsForCurrentDevice("","");
        // Each program goes into the slot given by its getProgramNumber. A slot that no program
        // fills stays null, and a number at or above MAX_PROGRAMS would throw.
        String[] templates = new String[NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER.getMAX_PROGRAMS()];
        boolean allEmpty=true;
        for (ProgramFrag frag : fragments) {
            NiskoDeviceProgram[] programs = frag.updateAndGetAdapter().toWritingPrograms();
            for (NiskoDeviceProgram program : programs) {
                // Stays true only while every program seen so far is empty. One non-empty program
                // anywhere lets the save go ahead.
                allEmpty= (allEmpty&&program.isEmpty());
                // Arrays.toString gives text like "[1, 2, 3]", and removing the brackets leaves
                // "1, 2, 3", which the loader later splits on commas.
                templates[program.getProgramNumber()] = Arrays.toString(program.getmRawData()).replace("[", "").toString().replace("]", "");
            }

            // Empty operations are cleared on every fragment, even when this method then returns
            // null because all programs were empty.
            frag.updateAndGetAdapter().clearEmptyOperations(true);
        }

        if(allEmpty){
            Toast.makeText(this,getString(R.string.msg_all_empty),Toast.LENGTH_SHORT).show();
            return null;
        }

        return templates;
    }

    private boolean saveAllTemps() {
        String[] templates = getTemplateAsString();
        if (templates == null) return false;

        boolean savedSuccessfully = true;
        for (int i = 0; i < templates.length; i++) {
            // Using &= without a short circuit writes every slot even after one write fails. The
            // toast then reports whether all of the writes succeeded.
            savedSuccessfully &= SharedPreferencesManager.writeKeyValue(this, "Template" + String.valueOf(i), templates[i]);
        }

        if (savedSuccessfully) {
            Toast.makeText(this, getString(R.string.msg_my_programs_saved), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.msg_temp_saved_failed), Toast.LENGTH_SHORT).show();
        }
        // Returns true after any write attempt, including a failed one, so the screen closes in
        // that case too. False comes only from the all-empty case, which keeps the editor open.
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Records the page for clear and moves the tab to match. onTabChanged does the reverse
        // when the user taps a tab.
        this.mProgrmNumber = position;
        mTabHostTop.setCurrentTab(position);

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public StringBuilder getOrganizedData() {
        return null;
    }

    @Override
    public void onDataReceived(byte[] source) {

    }



    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancel_temp) {
            finish();
        } else if (view.getId() == R.id.clear_temp) {
            fragments.get(mProgrmNumber).reset(true);
        } else if (view.getId() == R.id.save_temp) {
            if (saveAllTemps()) finish();
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        int curpos = mTabHostTop.getCurrentTab();
        mViewPager.setCurrentItem(curpos);
    }

    public class FakeContent implements TabHost.TabContentFactory {
        Context context;

        public FakeContent(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            View fakeView = new View(context);
            fakeView.setMinimumHeight(0);
            fakeView.setMinimumWidth(0);
            return (fakeView);
        }
    }

    /**
     * Reloads every template from SharedPreferences on each call, using whatever MAX_PROGRAMS is
     * current, and returns the one at index. An index outside the loaded list throws
     * IndexOutOfBoundsException.
     */
    public static ProgramOperationsAdapter getprogramFragDataFromSharedPreferences(Context context, int index) {
        List<ProgramOperationsAdapter> adapters = getprogramOperationsAdapters(context);
        return adapters.get(index);
    }
}
