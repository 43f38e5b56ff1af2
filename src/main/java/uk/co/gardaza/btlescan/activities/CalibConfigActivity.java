/*
 * Screen that builds and sends calibration, channel, valve and bridge commands to the connected
 * device through the shared controller. The mode spinner decides which input panels are visible,
 * and sendNewCalibConfigs picks the command to build by testing those same visibilities, so the
 * spinner order, setItemsMode and the send branches must stay in step. updateUI refills the flow,
 * index and delta fields from the controller's cached calibration config. onDataReceived shows
 * replies whose first byte matches the bridge lead byte as hex text.
 */
package uk.co.gardaza.btlescan.activities;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import uk.co.gardaza.btlescan.Entities.NiskoDeviceApnConfig;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceCalibConfig;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceValveController;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.CustomRangeInputFilter;
import uk.co.gardaza.btlescan.util.Utils;

public class CalibConfigActivity extends DeviceActivity {

	private EditText edtRefFlow, edtIndex, edtDelta,edtBridge,edtChannel;
	private View layDelta,layChannel,layBridge,layValve;
	private View layRefFlow, layIndex;
	private Spinner spinnerMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calib_config);
		this.disableShareItem();
        spinnerMode = (Spinner) findViewById(R.id.sMode);
		layRefFlow = findViewById(R.id.layRefFlow);
		layIndex = findViewById(R.id.layIndex);
		layDelta = findViewById(R.id.layDelta);
		layChannel = findViewById(R.id.layChannel);
		layValve = findViewById(R.id.layValve);
		layBridge = findViewById(R.id.layBridge);
		
		edtBridge = (EditText) findViewById(R.id.edtBridge);
		edtRefFlow = (EditText) findViewById(R.id.edtRefFlow);
		edtIndex = (EditText) findViewById(R.id.edtIndex);
		edtDelta = (EditText) findViewById(R.id.edtDelta);
		edtChannel = (EditText) findViewById(R.id.edtChannel);

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendNewCalibConfigs();

			}
		});
		// fillSpinner runs first so the spinner has an adapter and a selected position; with no
		// adapter the position is -1, which matches no case in setItemsMode and would leave every
		// panel as inflated.
		fillSpinner();
		// Sets the panels once for the starting position; later changes arrive through the
		// selection listener installed in fillSpinner.
		setItemsMode(spinnerMode.getSelectedItemPosition());
		setRangesToEditText();
		
	}

	@Override
	public void updateUI() {
		super.updateUI();
		NiskoDeviceCalibConfig config = niskoDeviceController().getNiskoDeviceCalibConfig();

		// The fields are overwritten on every refresh, so text typed but not yet saved is replaced
		// when the base class schedules updateUI.
		edtRefFlow.setText(String.valueOf(config.getRefFlow()));
		edtIndex.setText(String.valueOf(config.getIndex()));
		edtDelta.setText(String.valueOf(config.getDelta()));

        
	}
	
	
	/**
	 * The command is chosen by which panel is visible, not by the spinner position directly; the
	 * checks run bridge, channel, valve, then fall back to a calibration frame for positions 0 to
	 * 4.
	 */
	private void sendNewCalibConfigs()
	{

		if(layBridge.getVisibility() ==  View.VISIBLE)
		{
			
			byte[] buff = new byte[20];
			// Tokens are split on single spaces, so two spaces in a row yield an empty token that
			// fails to parse and becomes a zero byte.
			String[] divided = edtBridge.getText().toString().trim().split(" ");
			
			// Byte 0 is always the fixed lead byte, so user bytes start at index 1 and at most 19
			// tokens fit; extra tokens are dropped by the break below.
			buff[0] = NiskoDeviceBLEProtocol.BRIDGE_MODE;
			
			int i = 0;
			for (i = 0;i< divided.length ;i++)
			{
				int k = i+1;
				if(k>=buff.length)
					break;
				try
				{
					// Each token is read as hex and masked to 8 bits. For example "1a ff zz" gives
					// buff[1]=0x1A, buff[2]=0xFF, buff[3]=0x00, and buff[4..19] keep their initial
					// zero.
					buff[k] = (byte)((0xFF) & Integer.parseInt(divided[i],16));
				}
				catch(Exception  e)
				{
					buff[k] = 0x00;
				}
				
				
			}
			niskoDeviceController().sendData(buff,"Bridge Mode");


		}

		
		else if(layChannel.getVisibility() ==  View.VISIBLE)
		{
			// The typed channel text is packed by NiskoDeviceApnConfig, then its first byte is
			// replaced with the channel command byte before sending.
			byte[] buff = new NiskoDeviceApnConfig(edtChannel.getText().toString()).getRawData();
			buff[0] = NiskoDeviceBLEProtocol.CHANNEL_WRITE;

			
			niskoDeviceController().programCalibConfigs(buff);
		}
		
		else if(layValve.getVisibility() == View.VISIBLE)
		{
			
			NiskoDeviceValveController  valveController = new NiskoDeviceValveController();
			// Empty or unparsable input falls back to 0 for status and 60 for timeout; the status
			// is cast to byte, so only its low 8 bits are kept.
			valveController.valveStatus = (byte)Utils.ParseInt(((EditText)findViewById(R.id.edtValveStatus)).getText().toString(), 0);
			valveController.timeOut =  Utils.ParseInt(((EditText)findViewById(R.id.edtValveto)).getText().toString(), 60);
			
			niskoDeviceController().programCalibConfigs(valveController.TransformDataToRaw());



		}
		else
		{
			niskoDeviceController().getNiskoDeviceCalibConfig();

			// Fields hidden by the current mode are still read, so their current text is sent with
			// the mode code from getModeFromSpinner.
			NiskoDeviceCalibConfig config = new NiskoDeviceCalibConfig((short) NiskoDeviceBLEProtocol.CALIB_WRITE_op, Utils.ParseLong(edtRefFlow.getText().toString(),0L), Utils.ParseInt(edtIndex.getText().toString(),0), Utils.ParseInt(edtDelta.getText().toString(),0), getModeFromSpinner());                                    

            niskoDeviceController().programCalibConfigs(config.getRawData());                                   

		}

		// With true, awakeProgress returns early while the controller reports a connection, so the
		// dialog only appears when not connected.
		awakeProgress(getString(R.string.msg_send_calib_configs), true);
	}
	
	/**
	 * Maps spinner position to the device mode code, for example position 2 gives 1 and position 4
	 * gives 50. Positions 5 to 7 give 0, but those positions show their own panel and never reach
	 * the calibration branch.
	 */
	private int getModeFromSpinner() {
                switch (spinnerMode.getSelectedItemPosition()) {
                    case 0:
                        return 20;
                    case 1:
                        return 30;
                    case 2:
                        return 1;
                    case 3:
                        return 40;
                    case 4:
                        return 50;
					case 5:
					case 6:
					case 7:
                    default:
                        return 0;
                }
    }

	public void setRangesToEditText() {
        double min = 0;
        // Ref flow may range up to 2^32; index, delta and the one-byte valve status are limited to
        // 0 to 255. The channel and bridge fields get no filter.
        double max = 4294967296.0;

        this.edtRefFlow.setFilters(new InputFilter[]{new CustomRangeInputFilter(min,  max)});
        this.edtIndex.setFilters(new InputFilter[]{new CustomRangeInputFilter(min, 255)});
        this.edtDelta.setFilters(new InputFilter[]{new CustomRangeInputFilter(min, 255)});
        ((EditText)findViewById(R.id.edtValveStatus)).setFilters(new InputFilter[]{new CustomRangeInputFilter(min, 255)});

    }
	   private void fillSpinner() {
	        // The order of these labels defines the positions used by setItemsMode and
	        // getModeFromSpinner; inserting or reordering entries shifts every mode.
	        String[] list = new String[]{getString(R.string.index_insert), getString(R.string.index_add), getString(R.string.start_calib), getString(R.string.zero_calib), getString(R.string.measure_mode),getString(R.string.channel_mode),getString(R.string.valve_mode),getString(R.string.bridge_mode)};
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, list);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        this.spinnerMode.setAdapter(adapter);
	        this.spinnerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	            // The listener re-reads the spinner's position rather than using the argument i;
	            // both refer to the same selection.
	            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
	                setItemsMode(CalibConfigActivity.this.spinnerMode.getSelectedItemPosition());
	            }

	            public void onNothingSelected(AdapterView<?> adapterView) {
	            }
	        });
	    }

	    /**
	     * INVISIBLE keeps a panel's space in the layout while GONE removes it; positions 5 to 7
	     * use GONE so the single active panel is not pushed down by hidden ones.
	     */
	    private void setItemsMode(int index) {
	        switch (index) {
	            case 0:
	                this.layRefFlow.setVisibility(View.VISIBLE);
	                this.layIndex.setVisibility(View.VISIBLE);
	                this.layDelta.setVisibility(View.INVISIBLE);
	                this.layChannel.setVisibility(View.INVISIBLE);
	                this.layValve.setVisibility(View.INVISIBLE);
	                this.layBridge.setVisibility(View.INVISIBLE);

	                return;
	            case 1:
	                this.layRefFlow.setVisibility(View.VISIBLE);
	                this.layIndex.setVisibility(View.VISIBLE);
	                this.layDelta.setVisibility(View.VISIBLE);
	                this.layChannel.setVisibility(View.INVISIBLE);
	                this.layValve.setVisibility(View.INVISIBLE);
	                this.layBridge.setVisibility(View.INVISIBLE);

	                return;
	            // Start, zero and measure need no inputs, so every panel is hidden and Save sends
	            // a calibration frame carrying only the mode change plus whatever the hidden
	            // fields still hold.
	            case 2:
	            case 3:
	            case 4:
	                this.layChannel.setVisibility(View.INVISIBLE);
	                this.layValve.setVisibility(View.INVISIBLE);

	                this.layIndex.setVisibility(View.INVISIBLE);
	                this.layDelta.setVisibility(View.INVISIBLE);
	                this.layRefFlow.setVisibility(View.INVISIBLE);
	                this.layBridge.setVisibility(View.INVISIBLE);
	                return;
	            case 5:
	                
	                this.layChannel.setVisibility(View.VISIBLE);
	                
	                this.layIndex.setVisibility(View.GONE);
	                this.layDelta.setVisibility(View.GONE);
	                this.layRefFlow.setVisibility(View.GONE);
	                this.layBridge.setVisibility(View.INVISIBLE);
	                this.layValve.setVisibility(View.INVISIBLE);
	                break;
	            case 6:
	                this.layValve.setVisibility(View.VISIBLE);

	                this.layChannel.setVisibility(View.GONE);
	                this.layIndex.setVisibility(View.GONE);
	                this.layDelta.setVisibility(View.GONE);
	                this.layRefFlow.setVisibility(View.GONE);
	                this.layBridge.setVisibility(View.GONE);
	                break;
	            case 7:
	                this.layValve.setVisibility(View.GONE);
	                this.layChannel.setVisibility(View.GONE);
	                this.layIndex.setVisibility(View.GONE);
	                this.layDelta.setVisibility(View.GONE);
	                this.layRefFlow.setVisibility(View.GONE);
	                this.layBridge.setVisibility(View.VISIBLE);
	                
	        }
	    }
	    @Override
	    protected void filterByAuthorization() {
	    	
	    }
	    
	    @Override
	    protected void shareAction() {

	    }
	    @Override
	    public StringBuilder getOrganizedData() {
	        return null;
	    }
	    
	    
	    @Override
	    public void onDataReceived(byte[] buffer) {
	        // Only replies starting with BRIDGE_MODE, the lead byte the bridge command
	        // writes, are shown; the view update is posted to the UI thread because views
	        // may only be changed there.
	        if (buffer != null && buffer[0] == NiskoDeviceBLEProtocol.BRIDGE_MODE) {
	            final  byte[] buff = buffer;
	            runOnUiThread(new Runnable() {
	                public void run() {
	                    ((TextView)findViewById(R.id.tv_resp)).setText(Utils.bytesToHex(buff));

	                }
	            });
	        }
	    }
}
