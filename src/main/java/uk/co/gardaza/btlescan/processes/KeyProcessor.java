package uk.co.gardaza.btlescan.processes;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.util.AutoResetEvent;
import uk.co.gardaza.btlescan.util.Utils;

/**
 * Base for request/reply exchanges; start marks the process busy, process handles replies, and
 * close releases a caller blocked in waitForProcessToEnd.
 */
abstract public class KeyProcessor {
	/**
	 * Static, so one signal is shared by every subclass instance; only one exchange can be waited
	 * on at a time.
	 */
	private static final AutoResetEvent sync = new AutoResetEvent(false);
	protected boolean success;
	protected StringBuilder log;
	protected AtomicBoolean inProcess;
	protected byte opcode;
	protected String name;
	
	private final static String logFile = "dataLog.txt";
	
	public KeyProcessor(byte opcode,String opCodeTxt) {
		this.opcode = opcode;
		this.name= opCodeTxt;
		inProcess = new AtomicBoolean(false);
		log = new StringBuilder();
	}
	
	public abstract Object process(final byte[] data, Context context);
	
	public boolean isInProcess(){
		return inProcess.get();
	}
	
	public void setInProcess(boolean value){
		inProcess.set(value);
	}
	
	public void start(){
		// Reset before the request goes out so a close left over from an earlier exchange does not
		// end this wait at once, while the close of a reply that comes before the wait still does.
		sync.reset();
		success = false;
		inProcess.set(true);
	}
	
	public void waitForProcessToEnd(long milisecond){
		try {
			sync.waitOne(milisecond);
			// Cleared after the wait so a timed-out process ignores replies that come later.
			inProcess.set(false);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}
	
	public void close(){
		try {
			inProcess.set(false);
			// Released before the log is written so the waiting caller is not held up by file
			// output.
			sync.set();
			if(Consts.WRITE_LOG){
				logData();
			} 
			// Fresh builder so the next run's log holds only its own lines.
			log = new StringBuilder();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void logData() {
		Utils.saveToFile(log.toString(), Consts.NBLE_PATH_FOLDER, logFile);
	}
	
	public boolean isSuccess(){
		return success;
	}
	
	public void setIsSuccess(boolean success){
		this.success = success; 
	}
	public String getName(){
		return name;
	}
	
	
	
}
