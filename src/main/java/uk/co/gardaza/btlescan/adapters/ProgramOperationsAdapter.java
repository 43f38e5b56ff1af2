/*
 * Turns the device program slots that belong to one tab into a single editable program with a list
 * of operations, and expands it back into a fixed number of slots for writing. The list
 * constructor takes the first program as the shared base and renumbers it into the base cycle. It
 * folds the active, enable and empty flags across all the programs and makes one OperationData per
 * program, then drops the invalid ones. Most accessors pass straight through to the base program,
 * whose dates, days, interval and solenoid reach every written slot only when toWritingPrograms
 * copies them. isProgramValid may fill default dates on the base, which a later toWritingPrograms
 * call then copies into each slot.
 */
package uk.co.gardaza.btlescan.adapters;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceProgram;
import uk.co.gardaza.btlescan.Entities.OperationData;
import uk.co.gardaza.btlescan.R;

public class ProgramOperationsAdapter {
    /**
     * Passed to factorEquation when reading quantities and to getUnfactoredQuantity when writing,
     * so both directions must use the same value; the single-argument constructor fixes it at 10.
     */
    private final double factor;// convert object quantity == this number
    /**
     * Base program holding the fields shared by every operation; its raw bytes are cloned for each
     * written slot.
     */
    private NiskoDeviceProgram niskoDeviceProgram;
    private boolean isActive;
    /**
     * Starts true so the AND fold in the list constructor stays true only if every program is
     * empty; isActive and isEnable start false so their OR fold turns true if any program has the
     * flag.
     */
    private boolean isEmpty = true;
    private boolean isEnable;
    private List<OperationData> operationDatas  = new ArrayList<>();
    private long id = 0;
    /**
     * Blank adapter with a single empty operation, so an editor has one row to fill.
     */
    public ProgramOperationsAdapter(int programNumber) {
        factor = 10;
        niskoDeviceProgram = NiskoDeviceProgram.getEmptyProgram(programNumber);
        operationDatas.add(new OperationData());// add empty operation.
    }
    public ProgramOperationsAdapter(List<NiskoDeviceProgram> programs, double factor) {
        this.factor = factor;
        // base program
        this.niskoDeviceProgram = programs.get(0);// main program
        // Changes the number on the caller's program object itself, not on a copy.
        setMainProgram();

        // adding all operations.
        operationDatas.clear();
        for (NiskoDeviceProgram program : programs) {
            this.isActive = isActive || program.isActive();
            this.isEnable = isEnable|| program.isEnable();
            isEmpty = isEmpty && program.isEmpty();
            // Empty programs also get an operation here; clearEmptyOperations(false) below removes
            // the invalid ones without padding the list.
            operationDatas.add(new OperationData(program.getStartTime(), program.getmDuration(), NiskoDeviceBLEProtocol.factorEquation(program.getmQuantity(), factor)));
        }
        clearEmptyOperations(false);
        Log.e(getClass().getSimpleName(), "adapter constructor : " + this.toString());
    }

    /**
     * Besides the operations, this drops the base's dates, days and interval. The solenoid is
     * looked up by program number, so a number past the end of getSols() throws.
     */
    public void clear(){
        operationDatas.clear();
        niskoDeviceProgram = NiskoDeviceProgram.getEmptyProgram(niskoDeviceProgram.getProgramNumber());
        niskoDeviceProgram.setSolonoidId(App.niskoDeviceController().getSols()[niskoDeviceProgram.getProgramNumber()]);
    }

    public void setSolonoid(long solonoid){ niskoDeviceProgram.setSolonoidId(solonoid);}
    public long getSolonoid(){ return niskoDeviceProgram.getSolonoidId(); }
    /**
     * Builds one adapter per tab index, from 0 up to MAX_PROGRAM_TABS minus one. Each adapter gets
     * the programs that isInMainCycleProgram matches to that index.
     */
    public  static List<ProgramOperationsAdapter> convertProgramsToAdapters(List<NiskoDeviceProgram> programs, double factor){
        List<ProgramOperationsAdapter> adapters = new ArrayList<>();
        for (int programNumber = 0; programNumber < NiskoDeviceBLEProtocol.MAX_PROGRAM_TABS; programNumber++)
            adapters.add(new ProgramOperationsAdapter(getProgramsByIndexTAB(programs, programNumber), factor));
        return adapters;
    }
    /**
     * Keeps the input order, so the first match becomes the adapter's base. When nothing matches,
     * it adds an empty program with the tab number.
     */
    private static List<NiskoDeviceProgram> getProgramsByIndexTAB(List<NiskoDeviceProgram> programs,int programNumberAnyseason){

        List<NiskoDeviceProgram> programsReturn = new ArrayList<>();

        for (NiskoDeviceProgram program : programs){
            if (NiskoDeviceBLEProtocol.isInMainCycleProgram(program.getProgramNumber(), programNumberAnyseason)){
                programsReturn.add(program);
            }
        }
        if(programsReturn.size() == 0){
            programsReturn.add(NiskoDeviceProgram.getEmptyProgram(programNumberAnyseason));
            Log.e("cant","be");
        }
        return programsReturn;
    }

    public double getFactor() {
        return factor;
    }

    public void setWorkingDays(boolean[] workingDays){
                this.niskoDeviceProgram.setWorkingDays(workingDays);
    }
    public int getmQuantity() {
        return niskoDeviceProgram.getmQuantity();
    }

    public void setmQuantity(int quantity) {
        niskoDeviceProgram.setmQuantity(quantity);
    }

    public int getmDuration() {
        return this.niskoDeviceProgram.getmDuration();
    }

    public void setmDuration(int duration) {
        niskoDeviceProgram.setmDuration(duration);
    }

    public int getmRepeateEveryXdays() {
        return niskoDeviceProgram.getmRepeateEveryXdays();
    }

    public void setmRepeateEveryXdays(int mRepeateEveryXdays) {
        this.niskoDeviceProgram.setmRepeateEveryXdays(mRepeateEveryXdays);
    }

    public String getStartTime() {
        return niskoDeviceProgram.getStartTime();
    }

    public void setStartTime(String startTime) {
        this.niskoDeviceProgram.setStartTime(startTime);
    }

    public int getOpcode() {
        return niskoDeviceProgram.getOpcode();
    }

    public void setOpcode(int opcode) {
        niskoDeviceProgram.setOpcode(opcode);
    }

    public int getProgramNumber() {
        return niskoDeviceProgram.getProgramNumber();
    }

    public void setProgramNumber(int programNumber) {
        this.niskoDeviceProgram.setProgramNumber(programNumber);
    }

    public int getStartDateDay() {
        return niskoDeviceProgram.getStartDateDay();
    }

    public void setStartDateDay(int startDateDay) {
        niskoDeviceProgram.setStartDateDay(startDateDay);
    }

    public int getStartDateMM() {
        return niskoDeviceProgram.getStartDateMM();
    }

    public void setStartDateMM(int startDateMM) {
        niskoDeviceProgram.setStartDateMM(startDateMM);
    }

    public int getEndDateDay() {
        return niskoDeviceProgram.getEndDateDay();
    }

    public void setEndDateDay(int endDateDay) {
        niskoDeviceProgram.setEndDateDay(endDateDay);
    }

    public int getEndDateMM() {
        return niskoDeviceProgram.getEndDateMM();
    }

    public void setEndDateMM(int endDateMM) {
        niskoDeviceProgram.setEndDateMM(endDateMM);
    }

    public int getStartTimeHH() {
        return niskoDeviceProgram.getStartTimeHH();
    }

    public void setStartTimeHH(int startTimeHH) {
        niskoDeviceProgram.setStartTimeHH(startTimeHH);
    }

    public int getStartTimeMins() {
        return niskoDeviceProgram.getStartTimeMins();
    }

    public void setStartTimeMins(int startTimeMins) {
        niskoDeviceProgram.setStartTimeMins(startTimeMins);
    }

    /**
     * These three flags are set by the list constructor; after that only setEnable changes one of
     * them, so editing operations does not update isActive or isEmpty.
     */
    public boolean isActive() { return isActive; }

    public boolean isEmpty() {
        return isEmpty;
    }
    public boolean isEnable() {
        return isEnable;
    }

    /**
     * Updates both the adapter flag and the base program, keeping the two in step.
     */
    public void setEnable(boolean enable) {
        this.isEnable = enable;
        this.niskoDeviceProgram.setEnable(enable);
    }

    public int getQuantityRemain() {
        return niskoDeviceProgram.getQuantityRemain();
    }

    public void setQuantityRemain(int quantityRemain) {
        niskoDeviceProgram.setQuantityRemain(quantityRemain);
    }

    public int getTimeRemain() {
        return niskoDeviceProgram.getTimeRemain();
    }

    public void setTimeRemain(int timeRemain) {
        niskoDeviceProgram.setTimeRemain(timeRemain);
    }

    public String getStartDate() {
        return niskoDeviceProgram.getStartDate();
    }

    public void setStartDate(String startDate) {
        niskoDeviceProgram.setStartDate(startDate);
    }
    public void setStartDate(byte day, byte month) {
        niskoDeviceProgram.setStartDate(day, month);
    }

    public String getEndDate() {
        return niskoDeviceProgram.getEndDate();
    }

    public void setEndDate(String endDate) {
        niskoDeviceProgram.setEndDate(endDate);
    }
    public void setEndDate(byte day, byte month) {
        niskoDeviceProgram.setEndDate(day, month);
    }

    public boolean[] getWorkingDays() {
        return niskoDeviceProgram.getWorkingDays();
    }

    public void setWorkingDays(int[] workingDays) {
        niskoDeviceProgram.setWorkingDays(workingDays);
    }
    public byte[] getmRawData() {return niskoDeviceProgram.getmRawData();}

    public void setmRawData(byte[] mRawData) {
        niskoDeviceProgram.setmRawData(mRawData);
    }

    public String getmSeason() {
        return niskoDeviceProgram.getmSeason();
    }

    public void setSeason(String season) {niskoDeviceProgram.setSeason(season);}

    /**
     * Swaps the base without renumbering it and without touching the operations or flags.
     */
    public void setNiskoDeviceProgram(NiskoDeviceProgram niskoDeviceProgram) {
        this.niskoDeviceProgram = niskoDeviceProgram;
    }

    /**
     * Reduces the number modulo CYCLE_FOR_OPERATIONS, so any slot in a cycle maps back to its
     * first slot.
     */
    private void setMainProgram(){
        this.niskoDeviceProgram.setProgramNumber(getProgramNumber() % NiskoDeviceBLEProtocol.CYCLE_FOR_OPERATIONS);
    }

    public void finalizer(){
        try{
            super.finalize();
        }catch (Throwable t){t.printStackTrace();}
    }
    /**
     * Returns the live list, so callers' edits go straight into what toWritingPrograms writes.
     */
    public List<OperationData> getOperationDatas() {
        return operationDatas;
    }

    @Override
    public String toString() {
        return "ProgramOperationsAdapter{" +
                "factor=" + factor +
                ", niskoDeviceProgram=" + niskoDeviceProgram +
                ", isActive=" + isActive +
                ", isEmpty=" + isEmpty +
                ", isEnable=" + isEnable +
                ", operationDatas=" + operationDatas +
                '}';
    }

    /**
     * Requires exactly one of working days or a repeat interval, then at least one valid
     * operation, and shows a toast on each failure. With days picked and interval 2 it is
     * rejected, with no days and interval 0 it is rejected, and with days picked and interval 0 it
     * goes on.
     */
    public boolean isProgramValid(Context ctx){
        boolean isIntervalSet = this.getmRepeateEveryXdays() > 0;
        // True when both are set or neither is.
        boolean isIntervalOrDay =  oneDayPicked() && isIntervalSet || (!oneDayPicked() && !isIntervalSet);
        if (isIntervalOrDay){
            Toast.makeText(ctx, ctx.getString(R.string.msg_choose_day_or_interval), Toast.LENGTH_SHORT).show();
            return false;
        }else if(getmSeason().isEmpty())
            setDefaultDates();
        int validOperations = 0;
        for (OperationData operationData : operationDatas)
            if (isOperationValid(operationData))
                validOperations++;
        if (validOperations < 1)
            Toast.makeText(ctx, ctx.getString(R.string.msg_program_not_valid), Toast.LENGTH_SHORT).show();
        // Passes only when at least one operation is valid.
        return validOperations < 1? false: true;
    }
    private boolean oneDayPicked(){
        boolean[] workingDays = getWorkingDays();
        for (int i = 0; i < workingDays.length; i++)
            if (workingDays[i])
                return true;
        return false;
    }
    /**
     * Sets the range from today to 364 days later. Calendar months count from 0, hence the +1 on
     * each month.
     */
    private void setDefaultDates(){
        Calendar calendar = Calendar.getInstance();
        setStartDateDay(calendar.get(Calendar.DAY_OF_MONTH));
        setStartDateMM(calendar.get(Calendar.MONTH) + 1);
        // add rolls the day over into the next month and year as needed.
        calendar.add(Calendar.DAY_OF_MONTH, 364);
        setEndDateDay(calendar.get(Calendar.DAY_OF_MONTH));
        setEndDateMM(calendar.get(Calendar.MONTH) + 1);

    }

    /**
     * Prunes invalid operations from the live list first, then fills exactly MAX_OPERATIONS slots.
     * Slot i gets number base + i × CYCLE_FOR_OPERATIONS; base 2 with a cycle of C gives slots 2,
     * 2+C, 2+2C. Operations beyond the slot count are not written.
     */
    public NiskoDeviceProgram[] toWritingPrograms(){
        clearEmptyOperations(false);
        NiskoDeviceProgram[] programs = new NiskoDeviceProgram[NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER.getMAX_OPERATIONS()];
        for (int i = 0 ; i < programs.length; i++){
            // programNUmber
            int programNumber = getProgramNumber() + i * NiskoDeviceBLEProtocol.CYCLE_FOR_OPERATIONS;
            NiskoDeviceProgram  programTemp;
            if(i < operationDatas.size()){
                // Clones the base bytes so each slot owns its own buffer.
                programTemp = new NiskoDeviceProgram(Arrays.copyOf(getmRawData(),getmRawData().length), false);
                programTemp.setEmpty(false);
                programTemp.setEnable(true);

                // operation data
                programTemp.setStartTime(operationDatas.get(i).getStartTime());
                programTemp.setmDuration(operationDatas.get(i).getDuration());
                // Converts the displayed quantity back with the same factor used on reading.
                programTemp.setmQuantity(operationDatas.get(i).getUnfactoredQuantity(factor));
                // program data
                programTemp.setWorkingDays(getWorkingDays());
                programTemp.setStartDateMM(getStartDateMM());
                programTemp.setStartDateDay(getStartDateDay());
                programTemp.setEndDateMM(getEndDateMM());
                programTemp.setEndDateDay(getEndDateDay());
                programTemp.setmRepeateEveryXdays(getmRepeateEveryXdays());
                programTemp.setSolonoidId(getSolonoid());
            }else{
                // Slots without an operation are written as empty programs, which clears whatever
                // the device held there.
                programTemp = NiskoDeviceProgram.getEmptyProgram(programNumber);
            }
            programs[i] = programTemp;
            // Set after both branches, so the cloned slots also get the write opcode and their own
            // number instead of the base's.
            programs[i].setOpcode(NiskoDeviceBLEProtocol.PROGRAMS_WRITE_op);
            programs[i].setProgramNumber(programNumber);
        }
        return programs;
    }

    /**
     * An operation counts only if it has a start time and either a duration or a quantity as shown
     * to the UI.
     */
    public static boolean isOperationValid(OperationData operationData){
        boolean operationIsEmpty = operationData.getStartTime().isEmpty();
        if (operationIsEmpty)
            return false;
        boolean isOperationValid = !operationData.getDurationToUI().isEmpty() || !operationData.getQuantityToUI().isEmpty();
        return isOperationValid? true : false;
    }
    /**
     * Removing shifts later items left, so i steps back to recheck the same index. With two
     * invalid items, A is removed at 0, B moves to 0, and i returns to 0 to test B.
     */
    public void clearEmptyOperations(boolean addEmptyOperation){
        for (int i = 0; i < operationDatas.size(); i++)
            if(!isOperationValid(operationDatas.get(i))) {
                operationDatas.remove(i);
                i -= 1;
            }
        if(addEmptyOperation)
            fillEmptyOperations();
    }

    /**
     * Pads with blank operations up to MAX_OPERATIONS, and adds nothing once the list is already
     * that long.
     */
    private void fillEmptyOperations(){
        Log.e("add  empty ops", "");
        for(int i = operationDatas.size(); i < NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER.getMAX_OPERATIONS(); i++)
            operationDatas.add(new OperationData());
    }


}
