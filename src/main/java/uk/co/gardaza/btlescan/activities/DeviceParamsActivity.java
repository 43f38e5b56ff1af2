/*
 * Displays and edits seven device settings (base gear, three gears, three flows). Each is shown in
 * a TextView as a label and a value joined by delim. updateUI writes the current values. Tapping a
 * field opens a FlowDialog with that field's bounds and records the field in currentViewId. The
 * dialog's answer arrives through onCommunicate and replaces the value part of that field.
 * send_params parses all seven fields back, converts the flows to meter units and hands the raw
 * data to the controller.
 */
package uk.co.gardaza.btlescan.activities;

import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceSettingsParams;
import uk.co.gardaza.btlescan.Interfaces.GenericCommunicator;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.dialogs.FlowDialog;
import uk.co.gardaza.btlescan.util.Utils;

public class DeviceParamsActivity extends DeviceActivity  implements GenericCommunicator{
	/**
	 * Separates label from value. The label is kept as split(delim)[0]; it has no regex special
	 * characters, so split matches it literally.
	 */
	private static final String delim = " ->\t";
	/**
	 * Target field for addMessagegToTv, shared between updateUI and the dialog path; 0 means no
	 * target, and writes are skipped.
	 */
	private int currentViewId;

	@Override
	public void updateUI() {
				
		super.updateUI();
		
	
		currentViewId = R.id.baseGear;
		addMessagegToTv(""+niskoDeviceController().getNiskoDeviceSettingsParams().getBasegear());
	
		currentViewId = R.id.gear1;
		addMessagegToTv(""+niskoDeviceController().getNiskoDeviceSettingsParams().getGear1());
		
		currentViewId = R.id.gear2;
		addMessagegToTv(""+niskoDeviceController().getNiskoDeviceSettingsParams().getGear2());
		
		currentViewId = R.id.gear3;
		addMessagegToTv(""+niskoDeviceController().getNiskoDeviceSettingsParams().getGear3());

		currentViewId = R.id.flow1;
		// Flows are held in meter units, converted to flow for display and rounded to 2 decimals.
		addMessagegToTv(""+Utils.roundDecimal(niskoDeviceController().getNiskoDeviceGeneralData().convertMeterUnitsToFlow(niskoDeviceController().getNiskoDeviceSettingsParams().getFlow1()),2));

		currentViewId = R.id.flow2;
		addMessagegToTv(""+Utils.roundDecimal(niskoDeviceController().getNiskoDeviceGeneralData().convertMeterUnitsToFlow(niskoDeviceController().getNiskoDeviceSettingsParams().getFlow2()),2));
		
		currentViewId = R.id.flow3;
		addMessagegToTv(""+Utils.roundDecimal(niskoDeviceController().getNiskoDeviceGeneralData().convertMeterUnitsToFlow(niskoDeviceController().getNiskoDeviceSettingsParams().getFlow3()),2));
		
		// Resetting to 0 makes any later onCommunicate without a dialog opened by onClickParams a
		// no-op.
		currentViewId = 0;
	}

	@Override
    public void onDataReceived(final byte[] data) {
		
		
     }

	@Override
	protected void filterByAuthorization() {
		if (!Consts.TECH_PERMISSION){		
			finish();
		}
	}

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up UI references.
        setContentView(R.layout.activity_device_params);
       
       
    }
     
    public void onClickParams(View v) {
    	
    	FlowDialog dialog = new FlowDialog();
    	switch(v.getId()) {
    	case R.id.baseGear :		
    		// Base gear accepts unsigned whole numbers from 0 to 999999. The three gears accept
    		// signed whole numbers from -63 to 63.
    		dialog.setParams(getString(R.string.base_gear), "", new SpannableString("%"), 0, 999999, true,  InputType.TYPE_CLASS_NUMBER);		
    		break;
    		
    	case R.id.gear1 :
    		dialog.setParams(getString(R.string.gear1), "", new SpannableString("%"), -63, 63, true,  InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
    		break;
    	case R.id.gear2 :
    		dialog.setParams(getString(R.string.gear2), "", new SpannableString("%"), -63, 63, true,  InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
    		break;  
    		
    	case R.id.gear3 :
    		dialog.setParams(getString(R.string.gear3), "", new SpannableString("%"), -63, 63, true,  InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
    		break;
    	
    	case R.id.flow1 : 
    		// Flow limits run from 0 to 4294967296.0 with decimal input, and the unit suffix comes
    		// from addStyledUnits.
    		dialog.setParams(getString(R.string.flow1), "", niskoDeviceController().getNiskoDeviceGeneralData().addStyledUnits(""), 0, 4294967296.0, true,  InputType.TYPE_NUMBER_FLAG_DECIMAL |  InputType.TYPE_CLASS_NUMBER);
    		break;    
    	case R.id.flow2 : 
    		dialog.setParams(getString(R.string.flow2), "", niskoDeviceController().getNiskoDeviceGeneralData().addStyledUnits(""), 0, 4294967296.0, true,  InputType.TYPE_NUMBER_FLAG_DECIMAL |  InputType.TYPE_CLASS_NUMBER);
    		break;
    	case R.id.flow3 : 
    		dialog.setParams(getString(R.string.flow3), "", niskoDeviceController().getNiskoDeviceGeneralData().addStyledUnits(""), 0, 4294967296.0, true,  InputType.TYPE_NUMBER_FLAG_DECIMAL |  InputType.TYPE_CLASS_NUMBER);
    		break;
    		
    	case R.id.send_params : 
    		sendParams();	
    		dialog = null;
    		break;  
    	default: dialog = null;
    	}
    		
    	// currentViewId is set only when a dialog is shown, so the reply lands in the field that
    	// was tapped.
    	if (dialog!=null){    	
    		currentViewId=v.getId();
    		dialog.show(getFragmentManager(), "dialogFragment");
    	}
    	
    }
    
    private void sendParams(){
    	
    	// Values are read back from the text after delim. The base gear is parsed as a double and
    	// cast to long, while the flows are parsed as doubles and converted to meter units. The
    	// parse calls receive 1300, 0 and -1 as their second arguments.
    	NiskoDeviceSettingsParams params = new NiskoDeviceSettingsParams(
    			(long) Utils.ParseDouble(getValue(((TextView) findViewById(R.id.baseGear)).getText().toString()),1300),
				Utils.ParseInt(getValue(((TextView) findViewById(R.id.gear1)).getText().toString()),0),
				Utils.ParseInt(getValue(((TextView) findViewById(R.id.gear2)).getText().toString()),0),
				Utils.ParseInt(getValue(((TextView) findViewById(R.id.gear3)).getText().toString()),0),
				niskoDeviceController().getNiskoDeviceGeneralData().convertFlowToMeterUnits(Utils.ParseDouble(getValue(((TextView) findViewById(R.id.flow1)).getText().toString()),-1)),
				niskoDeviceController().getNiskoDeviceGeneralData().convertFlowToMeterUnits(Utils.ParseDouble(getValue(((TextView) findViewById(R.id.flow2)).getText().toString()),-1)),
				niskoDeviceController().getNiskoDeviceGeneralData().convertFlowToMeterUnits(Utils.ParseDouble(getValue(((TextView) findViewById(R.id.flow3)).getText().toString()),-1))				
				);
    
    	
    	
    	// The progress message appears only when programSettingsParams returns true.
    	if (niskoDeviceController().programSettingsParams(params.getmRawData())){
    		awakeProgress(getString(R.string.msg_send_params),true);
    	}
    	
    }   
    
    
    /**
     * Keeps the label and replaces the value. For example, "Gear 1 ->\t5" with msg "7.0" becomes
     * "Gear 1 ->\t7".
     */
    private void addMessagegToTv(String msg){
    	if (currentViewId==0)
    		return;
    	((TextView) findViewById(currentViewId)).setText(((TextView) findViewById(currentViewId)).getText().toString().split(delim)[0]+delim+convertStringDoubleToInt(msg));
    }
    
    private String convertStringDoubleToInt(String number){
    	if (number==null)
    		return number;
    	// Strips a trailing ".0", so "12.0" becomes "12", while "3.05" is unchanged because
    	// lastIndexOf gives 1, not 2. For a one-character string both sides equal -1, but replace
    	// then finds nothing to remove.
    	if (number.lastIndexOf(".0") == number.length()-2){
    		return number.replace(".0", "");
    	}
    	return number;
    }
    
    
    private String getValue (String tv){
    	// split drops trailing empty strings, so "Gear 1 ->\t" has length 1 and yields "".
    	if (tv.split(delim).length!=2)
    		return "";
    	return tv.split(delim)[1];
    }

	@Override
	public <T> void onCommunicate(T message) {
		// The FlowDialog result arrives here through GenericCommunicator and is written into the
		// field in currentViewId.
		addMessagegToTv(message.toString());
		
	}

	@Override
	public StringBuilder getOrganizedData() {
		return null;
	}

	@Override
	protected void shareAction() {
		
	}
}
