/*
 * Shows the live status of one device program, named by a zero-based program number, with an OK
 * button that closes it. setProgramNumber stores the number and schedules a status request 900 ms
 * later through App.niskoDeviceController. update filters incoming status packets by that number,
 * writes a state or a mm:ss countdown into the view, and schedules another request while the
 * program reports state 3. onDismiss sets the number to -1, so a request that comes due afterwards
 * is skipped.
 */
package uk.co.gardaza.btlescan.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.Delayer;
import uk.co.gardaza.btlescan.util.Utils;

public class StatusDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Holds the last packet accepted by update. Bytes 1, 15, 18 and 19 are read from it.
     */
    private byte [] m_ServiceData;
    private TextView m_Title;
    private Context m_Context;
    private int m_ProgramNumber,m_MaxFlow ,m_FlowRemain;
    private boolean m_ProgramStart;
    private int m_Series1Index;
    private boolean m_DonePressed;
    private TextView m_TimeStatus;
    private Button m_BOkStatus;
    private boolean m_StartChart;

    private int m_PrevCount;

    public StatusDialog() throws InterruptedException {

    }


    public void setContext(Context c) {
        m_Context = c;
    }

    public void setMaxFlow(byte[] data) {
        m_MaxFlow = Utils.byteArrayToIntBackward(data[0],data[1]);
    }

    public void setMaxFlow(int m) {
        m_MaxFlow = m;
    }

    public void setProgramNumber(int p){
        // Call this before the dialog is shown, because onCreateView builds the title from this
        // number. Each call also schedules one status request.
        m_ProgramNumber = p;
        try {
            readProgram();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_status, null);
        setStyle(STYLE_NO_TITLE, 0);
        m_Title = (TextView)view.findViewById(R.id.status_title);
        // The stored number is zero-based, so program 0 is titled "Program 1".
        m_Title.setText("Program "+ (m_ProgramNumber + 1));
        m_Title.setTextSize(24);
        m_TimeStatus = (TextView)view.findViewById(R.id.status_time);
        m_BOkStatus = (Button)view.findViewById(R.id.ok_quantity_status);
        m_BOkStatus.setOnClickListener(this);
        return view;
    }

    public void update(byte[] data){
        // Packets for other programs are ignored. update must run only after onCreateView has set
        // m_TimeStatus.
        if (data[1] != m_ProgramNumber)
            return;

        m_ServiceData = data;
        // Byte 15 selects the text, with value 3 checked before the odd-value test. For example,
        // 0xFF (-1) gives EMPTY, 3 gives the countdown, 5 gives WAITING, and 0 or 2 give EMPTY.
        if (m_ServiceData[15] == -1)
            m_TimeStatus.setText("Program's EMPTY");
        else if (m_ServiceData[15] == 3)
        {
            try {
                // Each state-3 packet schedules the next status request, so updates keep polling
                // the device every 900 ms or more while the program reports 3.
                m_TimeStatus.setText(timeSet());
                readProgram();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        else if ((m_ServiceData[15] & 0x01) == 1)
            m_TimeStatus.setText("Program's WAITING");
        else
            m_TimeStatus.setText("Program's EMPTY");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // creating a full-width dialog
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(dialog.getWindow().getAttributes());
        wmlp.y = 20;
        wmlp.x = 20;
        dialog.getWindow().setAttributes(wmlp);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The number is set to -1 before anything else, so that any request still waiting in
        // readProgram sees it and is dropped.
        m_ProgramNumber = -1;
        super.onDismiss(dialog);
        onDestroy();
    }

    private void readStep(){
        // The program number is narrowed to a byte for the request.
        App.niskoDeviceController().sendForStatus((byte) m_ProgramNumber);
    }

    // remaining time in seconds, little-endian in bytes 18-19, shown as mm:ss
    private String timeSet()
    {
        // Example: byte 18 = 0x2C and byte 19 = 0x01 give 300 seconds, shown as "05:00". Both
        // bytes are unsigned, so 0x40 and 0x9C give 40000 seconds, shown as "666:40".
        int timeLeft =  (m_ServiceData[18] & 0xFF) | ((m_ServiceData[19] & 0xFF) << 8);
        int minutes = timeLeft / 60;
        int seconds = timeLeft % 60;
        return addZiro(minutes) + ":" + addZiro(seconds);
    }

    private String addZiro(int t){
        // Pads values below 10 with one zero: 5 becomes "05", 0 becomes "00", 12 stays "12", and
        // 666 stays "666".
        return (t /10 > 0 ? "": "0") + t;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok_quantity_status:
                // dismiss leads to onDismiss, which stops further status requests.
                dismiss();
                break;
        }
    }

    public void readProgram() throws InterruptedException {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // A request that comes due after dismiss, which set the number to -1, is dropped.
                if (m_ProgramNumber != -1)
                    readStep();
            }
        };

        // Every call makes its own Delayer, so two calls close together schedule two requests.
        Delayer delayer = new Delayer(r, 900L, "readProgram in statusDialog");
        delayer.startInFutur();
    }
}
