/*
 * Edits one irrigation-style program held in a ProgramOperationsAdapter: its working days, repeat
 * interval, season dates, operation list and solenoid id. onCreateView inflates the layout, wires
 * the listeners and calls updateView, which copies the adapter's state into the widgets. Clicks
 * and dialogs then write straight back into that same adapter. The adapter must be present before
 * the view is built, so the no-argument constructor has to be followed by setAdapter. Weekly and
 * interval modes exclude each other: entering interval mode clears all days, and entering weekly
 * mode sets the interval to -1.
 */
package uk.co.gardaza.btlescan.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Calendar;

import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.OperationData;
import uk.co.gardaza.btlescan.Interfaces.Cleaner;
import uk.co.gardaza.btlescan.Interfaces.GenericCommunicator;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.ScannerSimpleActivity;
import uk.co.gardaza.btlescan.adapters.OperationsListAdapter;
import uk.co.gardaza.btlescan.adapters.ProgramOperationsAdapter;
import uk.co.gardaza.btlescan.dialogs.ProgramOperationDialog;
import uk.co.gardaza.btlescan.util.Utils;
import uk.co.gardaza.easycursor.objectcursor.EasyObjectCursor;

/**
 * Fragment that represents one program page.
 */
@SuppressLint("ValidFragment")
public class ProgramFrag extends Fragment implements OnClickListener,OnItemClickListener {
	
	/**
	 * Day toggle ids from Sunday to Saturday; a button's position in this list is its index in the
	 * adapter's working-days array, so the two orders must match.
	 */
	private final ArrayList<Integer> toggleButtonIds = new ArrayList<>();
	private GridView listView;
	private TextView tvStart,tvEnd,mECycle;
    private NumberPicker picker;
    private ProgramOperationsAdapter programOperationsAdapter;
	private OperationsListAdapter operationsListAdapter; 
	private View view;
    /**
     * Solenoid id; 0 means none, and the edit field is then left as laid out.
     */
    private long solId=0;

	
   /**
    * The number given here is passed to a new adapter as its program number.
    */
   public ProgramFrag (int programNumber) {
	    programOperationsAdapter = new ProgramOperationsAdapter (programNumber);
		
	}
   
   public ProgramFrag (ProgramOperationsAdapter programOperationsAdapter) {
	    this.programOperationsAdapter = programOperationsAdapter;
	}

   /**
    * The system rebuilds a restored page with this; its screen then hands it its adapter.
    */
   public ProgramFrag () {
	}
   
   /**
    * With the no-argument constructor this must run before onCreateView, which reads the adapter
    * at once.
    */
   public void setAdapter(ProgramOperationsAdapter prog){
	   programOperationsAdapter = prog;   
   }
	
	@Nullable
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view=inflater.inflate(R.layout.fragment_program, container,false);
		// The toggle and listener setup below look up children of view, so inflation has to come
		// first.
		initToggleButtons();
		mECycle=(TextView) view.findViewById(R.id.tvCycle);
		
		//Seasons init
		view.findViewById(R.id.start_season).setOnClickListener(this);
		view.findViewById(R.id.end_season).setOnClickListener(this);
		tvStart=(TextView) view.findViewById(R.id.tvSeasonStart);
		tvEnd=(TextView) view.findViewById(R.id.tvSeasonEnd);
		//Seasons - end
		
		//listview init
		listView=(GridView) view.findViewById(R.id.oplist);
		view.findViewById(R.id.btn_select_valve_frag).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onSelectValve(null);
			}
		});
		setListeners();
		// This runs after all widget fields are assigned, because it writes to mECycle, tvStart
		// and tvEnd and may switch modes.
		updateView();
        solId=programOperationsAdapter.getSolonoid();
        if (solId!=0)
            ((EditText) view.findViewById(R.id.edt_sol)).setText(solId+"");

		return view;
	}

    /**
     * The view must already exist, because the id is written into the edit field at once; an id of
     * 0 is stored but not shown.
     */
    public void setSolId(long solId)
    {
        this.solId=solId;
        if (this.solId!=0)
            ((EditText) view.findViewById(R.id.edt_sol)).setText(solId+"");
    }


    public void onSelectValve(View view){

        // The activity starts this with request code 1, so the result goes to the activity's
        // onActivityResult rather than to this fragment.
        getActivity().startActivityForResult(new Intent(getActivity(), ScannerSimpleActivity.class), 1);
    }

	private void setListeners()
	{
		listView.setOnItemClickListener(this);
		view.findViewById(R.id.season_layout).setOnClickListener(this);
		// season_layout is also routed to onClick, but no case there matches it, so tapping it
		// does nothing.
		view.findViewById(R.id.cycleLayout).setOnClickListener(this);

		
		// <------------- Choices layout ------------> //
		view.findViewById(R.id.togg_week).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This clears every day first; weeklyUI then resets the interval to -1, so the
				// program leaves with neither mode's values set.
				disableAllDays();
				weeklyUI();
				((ToggleButton) view.findViewById(R.id.togg_week)).setChecked(true);

			}
		});
		
		view.findViewById(R.id.togg_Interval).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// intervalUI clears the working days but keeps any interval already stored.
				intervalUI();
			}
		});
		// <------------- Choices layout ------------> //
		

	}
	
	/**
	 * initialize the days toggle buttons 
	 */
	private void initToggleButtons()
	{
			
		// Positions 0 to 6 here must match the adapter's day indices.
		toggleButtonIds.add(0, R.id.firstSunToggleButton);
		toggleButtonIds.add(1, R.id.firstMonToggleButton);
		toggleButtonIds.add(2, R.id.firstTueToggleButton);
		toggleButtonIds.add(3, R.id.firstWedToggleButton);
		toggleButtonIds.add(4, R.id.firstThuToggleButton);
		toggleButtonIds.add(5, R.id.firstFriToggleButton);
		toggleButtonIds.add(6, R.id.firstSatToggleButton);
	
		for(int i =0 ; i< toggleButtonIds.size(); i++)
		{
			// Every day button goes to onClick, which sends it to onDayPicked.
			view.findViewById(toggleButtonIds.get(i)).setOnClickListener(this);
		}
	}
	
	public void onDayPicked(ToggleButton toggleButton)
	{
		// This finds the day index from the button id. For example, the Tuesday button sits at
		// position 2, so working day 2 takes its checked state.
		programOperationsAdapter.getWorkingDays()[toggleButtonIds.indexOf(toggleButton.getId())]=toggleButton.isChecked();
		}
	
	private void initWorkDays()
	{
		// This indexes toggleButtonIds with the adapter array's length, so that array may hold at
		// most seven entries.
		for(int i =0; i<programOperationsAdapter.getWorkingDays().length;i++){
			((ToggleButton) view.findViewById(toggleButtonIds.get(i))).setChecked(programOperationsAdapter.getWorkingDays()[i]);
			}
	}
	
	public void reset(boolean notify)
	{
        // When notify is false, the widgets keep showing the old values until updateView runs.
        programOperationsAdapter.clear();
        if (notify)
	      updateView();
	}
	
	public void updateView(){
		
		initWorkDays();
		// This builds a new list adapter over the program's operations, ordered by the starttime
		// field. Its cleaner removes the operation at the given list index and then drops empty
		// operations.
		operationsListAdapter=new OperationsListAdapter(getActivity(),new EasyObjectCursor<>(OperationData.class,programOperationsAdapter.getOperationDatas(),"starttime"),new Cleaner(){
            @Override
            public boolean cleanup(int index) {
                programOperationsAdapter.getOperationDatas().remove(index);
                programOperationsAdapter.clearEmptyOperations(true);
                return true;
            }
        });
		// Setting null first makes the grid let go of the old adapter before the new one is
		// attached.
		listView.setAdapter(null);
		listView.setAdapter(operationsListAdapter);
		mECycle.setText(NiskoDeviceBLEProtocol.toStringOnlyPositive(programOperationsAdapter.getmRepeateEveryXdays()));
		tvStart.setText(programOperationsAdapter.getStartDate());
		tvEnd.setText(programOperationsAdapter.getEndDate());
        programOperationsAdapter.clearEmptyOperations(true);
        // After this, the mode is chosen from the cycle text. Non-empty text selects interval
        // mode, which also clears the working days; empty text selects weekly mode, which also
        // writes -1 as the interval.
        operationsListAdapter.notifyDataSetChanged();

		//cycle toggle button choose
	 if (!mECycle.getText().toString().isEmpty())
		    intervalUI();
		else
		    weeklyUI();
		
	}

	@Override
	public void onClick(View view) {
		
		// Only day buttons get here as toggles, because togg_week and togg_Interval have their own
		// listeners.
		if (view instanceof ToggleButton)
			onDayPicked((ToggleButton) view);
		else {
			switch (view.getId()) {
			case R.id.start_season:
				// The picker opens on today's date, and only the day and month are kept.
				Calendar calendar = Calendar.getInstance();
				new DatePickerDialog(getActivity(), new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker arg0, int year, int month,
										  int date) {
						// DatePicker months start at zero, so 1 is added; picking March gives
						// month 2, stored as 3. Values up to 31 fit in a byte.
						programOperationsAdapter.setStartDate((byte)date, (byte)(month+1));
						tvStart.setText(programOperationsAdapter.getStartDate());
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE)).show();
				break;

			case R.id.end_season:
				calendar = Calendar.getInstance();
				new DatePickerDialog(getActivity(), new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker arg0, int year, int month,
										  int date) {
						// Same conversion as the start date: the day as given and the month plus
						// one.
						programOperationsAdapter.setEndDate((byte)date, (byte)(month+1));
						tvEnd.setText(programOperationsAdapter.getEndDate());
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE)).show();
				break;


			case R.id.cycleLayout:
				openCycleDialog();
				break;


			default:
				break;
			}
		}
	}
	
	
	/**
	 * This shows a 0-30 number picker. The chosen value is written to the adapter only when the
	 * positive button is pressed.
	 */
	private void openCycleDialog()
	{
		
		final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
		 builderSingle.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) 
		        {
		        	if (picker != null)
		        	{
		        		// picker is a field so that this callback reads the picker created for
		        		// this dialog.
		        		programOperationsAdapter.setmRepeateEveryXdays(picker.getValue());
		        	}
		        	mECycle.setText(NiskoDeviceBLEProtocol.toStringOnlyPositive(programOperationsAdapter.getmRepeateEveryXdays()));
		        }
		       });
		 // A new picker is made on every opening, so the dialog never reuses an old one.
		 picker = null;
		 picker = new NumberPicker(getActivity());
		 picker.setMinValue(0);
		 picker.setMaxValue(30);
		 FrameLayout parent = new FrameLayout(getActivity()); 
		 parent.addView(picker, new FrameLayout.LayoutParams(
				    ViewGroup.LayoutParams.WRAP_CONTENT,
				    ViewGroup.LayoutParams.WRAP_CONTENT,
				    Gravity.CENTER));
		 builderSingle.setView(parent);
		 parent.setBackgroundColor(Color.parseColor("#E6F2FC"));

		 builderSingle.setMessage(getString(R.string.choose_interval));
		 builderSingle.create().show();
	}
	private void openSolonoideDialog()
	{
		
		final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
		 builderSingle.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which)
		        {
		        	if (picker != null)
		        	{
		        		programOperationsAdapter.setmRepeateEveryXdays(picker.getValue());
		        	}
		        	mECycle.setText(NiskoDeviceBLEProtocol.toStringOnlyPositive(programOperationsAdapter.getmRepeateEveryXdays()));
		        }
		       });
		 picker = null;
		 picker = new NumberPicker(getActivity());
		 picker.setMinValue(0);
		 picker.setMaxValue(30);
		 FrameLayout parent = new FrameLayout(getActivity());
		 parent.addView(picker, new FrameLayout.LayoutParams(
				    ViewGroup.LayoutParams.WRAP_CONTENT,
				    ViewGroup.LayoutParams.WRAP_CONTENT,
				    Gravity.CENTER));
		 builderSingle.setView(parent);
		 parent.setBackgroundColor(Color.parseColor("#E6F2FC"));
		 builderSingle.setMessage(getString(R.string.choose_interval));
		 builderSingle.create().show();
	}
	
	/**
	 * Returns the live adapter that this page edits; nothing is recomputed first.
	 */
	public ProgramOperationsAdapter updateAndGetAdapter(){
		
		return programOperationsAdapter;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
        Log.e("itemClick","itemClick");
        ProgramOperationDialog operationDialog=new ProgramOperationDialog();
        // The item comes through the cursor, so the position means the operation at that place in
        // starttime order.
        operationDialog.setOperation(operationsListAdapter.getCursor().getItem(index));
        operationDialog.addCommunicator(new GenericCommunicator() {
            @Override
            public <T> void onCommunicate(T object) {
                // Once the dialog reports back, empty operations are removed and the grid is
                // redrawn.
                programOperationsAdapter.clearEmptyOperations(true);
                 operationsListAdapter.notifyDataSetChanged();
            }
        });
		// This uses the activity's framework fragment manager, not this support fragment's child
		// manager.
		operationDialog.show(getActivity().getFragmentManager(), "programOperationDialog");
		
	}

	private void disableAllDays()
	{
		for (int i : toggleButtonIds) {
			((ToggleButton) view.findViewById(i)).setChecked(false);
					}
		// A new all-false array of seven entries matches the seven toggles just unchecked.
		programOperationsAdapter.setWorkingDays(new boolean[7]);
	}

	public void intervalUI(){
		// Switching to interval mode discards every chosen working day in the program itself, not
		// only on screen.
		disableAllDays();
		((ToggleButton) view.findViewById(R.id.togg_Interval)).setChecked(true);
		((ToggleButton) view.findViewById(R.id.togg_Interval)).setTypeface(null, Typeface.BOLD);
		((ToggleButton) view.findViewById(R.id.togg_week)).setTypeface(null, Typeface.NORMAL);
		((ToggleButton) view.findViewById(R.id.togg_week)).setChecked(false);
		view.findViewById(R.id.all_days).setVisibility(View.INVISIBLE); //hide all days toggle buttons
		view.findViewById(R.id.cycleLayout).setVisibility(View.VISIBLE);
	}
	
	/**
	 * The days are not reset here; the week toggle's listener clears them before calling this.
	 */
	public void weeklyUI(){
        // -1 clears the interval
        programOperationsAdapter.setmRepeateEveryXdays(-1);
        mECycle.setText("");

		((ToggleButton) view.findViewById(R.id.togg_Interval)).setChecked(false);
		((ToggleButton) view.findViewById(R.id.togg_week)).setChecked(true);
		((ToggleButton) view.findViewById(R.id.togg_week)).setTypeface(null, Typeface.BOLD);
		((ToggleButton) view.findViewById(R.id.togg_Interval)).setTypeface(null, Typeface.NORMAL);
		view.findViewById(R.id.cycleLayout).setVisibility(View.INVISIBLE); //hide interval
		view.findViewById(R.id.all_days).setVisibility(View.VISIBLE); //show all days toggle buttons
	}

	public long getSolId() {
		// The id is read from the edit field rather than from solId, so typed changes count. The
		// call passes 0 as the fallback for text that does not parse.
		return Utils.ParseLong(((EditText)view.findViewById(R.id.edt_sol)).getText().toString().trim(),0);
	}
}
