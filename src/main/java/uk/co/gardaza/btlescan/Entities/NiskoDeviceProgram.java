/*
 * Holds one schedule program of the device both as a 20-byte frame and as decoded fields, and
 * keeps the two in step. A frame received as bytes goes through the byte-array constructor, which
 * decodes it in RawToData. Values built in code go through the field constructor, which encodes
 * them in DataToRaw, and each setter then writes its field and the matching byte together. Byte 15
 * carries the status in its two low bits (2 empty, bit 0 enabled, 3 active); setEmpty, setEnable
 * and setActive each clear those bits and then OR in new ones, so the order of these calls decides
 * the final byte. Seasons are day and month pairs shown as dates in the current year, or in the
 * next year for an end date that falls before the start.
 */
package uk.co.gardaza.btlescan.Entities;

import android.util.Log;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import uk.co.gardaza.btlescan.util.Utils;

public class NiskoDeviceProgram {
    private final static String TAG = NiskoDeviceProgram.class.getSimpleName();
    /**
     * Separator that getmSeason puts between the two dates and setSeason splits on; String.split
     * reads it as a regular expression, which here matches literally since it holds no special
     * characters.
     */
    private final static String seasonDelim = " - ";

    /**
     * Frame layout: 0 opcode, 1 program number, 2 start month, 3 start day, 4 end month, 5 end
     * day, 6 working-day mask, 7 fixed 0xFF, 8 repeat interval, 9 start minutes, 10 start hour,
     * 11-12 quantity and 13-14 duration (low byte first when written), 15 status, then 16-17 and
     * 18-19 the remaining quantity and time.
     */
    private byte[] mRawData = new byte[20];
    private int opcode;
    private int programNumber;
    private int startDateDay;
    private int startDateMM;
    private int endDateDay;
    private int endDateMM;

    /**
     * Index 0 to 6 maps to bit 0 to 6 of byte 6; workingDaysToRaw reads all seven entries, so any
     * array stored here needs at least seven.
     */
    private boolean[] workingDays = new boolean[7];
    private int mRepeateEveryXdays;
    private int startTimeHH;
    private int startTimeMins;
    private int mQuantity;
    private int mDuration;

    /**
     * With the no-arg constructor these defaults sit beside an all-zero frame, so the fields and
     * the bytes disagree until DataToRaw runs.
     */
    private boolean isEmpty = true;
    private boolean isEnable = false;
    private boolean isActive = true;
    /**
     * Decoded from bytes 16 to 19, or -1 when those bytes form an empty field; neither DataToRaw
     * nor any setter writes them back, so they only report what the device sent.
     */
    private int quantityRemain;
    private int timeRemain;

    public NiskoDeviceProgram() {

    }

    /**
     * With checkEmpty, a program whose status byte says not empty is still marked empty when any
     * season day or month byte is out of range; for example, a start day byte of 0xFF reads as -1.
     * Only the flag changes then, and the frame is kept as it is.
     */
    public NiskoDeviceProgram(byte[] rawData, boolean checkEmpty) {
        this();
        mRawData = rawData;
        RawToData();
        if (checkEmpty && isEmpty == false) {
            isEmpty = IsSeasonEmpty(rawData[3], rawData[2], rawData[5], rawData[4]);
        }
    }

    /**
     * Returns true as soon as any day lies outside 1..31 or any month outside 1..12; days are not
     * checked against the length of their month, so 31 February passes.
     */
    private boolean IsSeasonEmpty(int startDay, int startMonth, int endDay, int endMonth) {
        if (!Utils.isBetween(1, startDay, 31) ||
                !Utils.isBetween(1, startMonth, 12) ||
                !Utils.isBetween(1, endDay, 31) ||
                !Utils.isBetween(1, endMonth, 12)) {
            return true;
        }
        return false;
    }

    public NiskoDeviceProgram(int opcode, int programNumber, int startDateDay, int startDateMM, int endDateDay, int endDateMM, boolean[] workingDays, int mRepeateEveryXdays, int startTimeHH, int startTimeMins, int mQuantity, int mDuration, boolean active, boolean isEmpty, boolean isEnable) {
        this();
        this.opcode = opcode;
        this.programNumber = programNumber;
        this.startDateDay = startDateDay;
        this.startDateMM = startDateMM;
        this.endDateDay = endDateDay;
        this.endDateMM = endDateMM;
        this.workingDays = workingDays;
        this.mRepeateEveryXdays = mRepeateEveryXdays;
        this.startTimeHH = startTimeHH;
        this.startTimeMins = startTimeMins;
        this.mQuantity = mQuantity;
        this.mDuration = mDuration;
        this.isActive = active;
        this.isEmpty = isEmpty;
        this.isEnable = isEnable;

        DataToRaw();
    }


    private void RawToData() {
        // A null or wrong-length frame is left alone, and every field keeps its default value.
        if (mRawData == null || !(mRawData.length == 20)) {
            return;
        }
        opcode = mRawData[0];
        programNumber = mRawData[1];
        // Only the two low status bits count: 2 means empty, bit 0 means enabled and 3 means
        // active, so an active program always reads back as enabled too; with 0xFA the low bits
        // are 2, which gives empty and disabled.
        isEmpty = (mRawData[15] & 3) == 2;
        isEnable = (mRawData[15] & 1) == 1;
        isActive = (mRawData[15] & 3) == 3;
        // The bytes of an empty program are swapped for the 0xFF template before decoding, so the
        // date, time and day fields below come out as -1 or all false whatever the device sent;
        // only the opcode and program number carry over.
        if (isEmpty) {
            mRawData = getEmptyRawProgram(programNumber);
            mRawData[0] = (byte) opcode;   //update possible different  opcode here
        }
        startDateDay = mRawData[3];
        startDateMM = mRawData[2];
        endDateDay = mRawData[5];
        endDateMM = mRawData[4];
        workingDays = parseWorkingDays(new byte[]{mRawData[6], mRawData[7]});
        mRepeateEveryXdays = mRawData[8];
        startTimeHH = mRawData[10];
        startTimeMins = mRawData[9];
        // A pair flagged by NiskoDeviceBLEProtocol.isEmptyField decodes to -1, so callers can tell
        // an unset quantity or duration from zero.
        mQuantity = NiskoDeviceBLEProtocol.isEmptyField(mRawData[11], mRawData[12]) ? -1 : Utils.bytes2UIntBackWard(mRawData[11], mRawData[12]);
        mDuration = NiskoDeviceBLEProtocol.isEmptyField(mRawData[13], mRawData[14]) ? -1 : Utils.bytes2UIntBackWard(mRawData[13], mRawData[14]);
        quantityRemain = NiskoDeviceBLEProtocol.isEmptyField(mRawData[16], mRawData[17]) ? -1 : Utils.bytes2UIntBackWard(mRawData[16], mRawData[17]);
        timeRemain = NiskoDeviceBLEProtocol.isEmptyField(mRawData[18], mRawData[19]) ? -1 : Utils.bytes2UIntBackWard(mRawData[18], mRawData[19]);
    }


    public void DataToRaw() {
        // Always starts from a new array, so bytes 16 to 19 stay zero and the remaining quantity
        // and time held in the fields are not encoded.
        mRawData = new byte[20];
        // An empty program is written as the 0xFF template with only the opcode replaced, and none
        // of the field values are kept.
        if (isEmpty) {
            mRawData = getEmptyRawProgram(programNumber);
            mRawData[0] = (byte) opcode;   //update possible different  opcode here
            return;
        }
        mRawData[0] = (byte) opcode;
        mRawData[1] = (byte) programNumber;
        mRawData[3] = (byte) startDateDay;
        mRawData[2] = (byte) startDateMM;
        mRawData[5] = (byte) endDateDay;
        mRawData[4] = (byte) endDateMM;
        int workingDaysToRaw = workingDaysToRaw(workingDays);
        mRawData[6] = (byte) workingDaysToRaw;
        // Byte 7 is always 0xFF here, and parseWorkingDays tests only the bits of byte 6.
        mRawData[7] = (byte) 0xFF;
        mRawData[8] = (byte) mRepeateEveryXdays;
        mRawData[10] = (byte) startTimeHH;
        mRawData[9] = (byte) startTimeMins;
        // Only the low 16 bits are written, low byte first: 300 becomes 0x2C 0x01, and -1 becomes
        // 0xFF 0xFF.
        mRawData[11] = (byte) mQuantity;
        mRawData[12] = (byte) (mQuantity >> 8);
        mRawData[13] = (byte) (mDuration);
        mRawData[14] = (byte) (mDuration >> 8);
        // The status bits are rebuilt in this order and setActive runs last, so it decides the low
        // bits: active gives 0xFB, inactive and enabled gives 0xF9, and inactive and disabled
        // gives 0xF8. With isEmpty false, setEmpty first sets bit 0, and setEnable clears it again
        // when the program is disabled.
        setEmpty(isEmpty);
        setEnable(isEnable);
        setActive(isActive);
    }

    // one bit per day, day 0 in the lowest bit
    private int workingDaysToRaw(boolean[] booleans) {
        // Builds the mask by ORing in 2 to the power of each working day's index; for example,
        // days 0 and 2 give 1 + 4 = 5.
        int num = 0;
        for (int i = 0; i < 7; i++) {
            if (booleans[i])
                num |= (int) Math.pow(2, i);
        }

        // Logs every conversion at error level.
        Log.e(TAG, "workingDaysToRaw num = " + num);

        return num;
    }


    public String getmSeason() {
        // When both dates are invalid each part is empty, which leaves just the three-character
        // delimiter; the length check below turns that into an empty string.
        String season = getStartDate() + seasonDelim + getEndDate();
        if (season.length() < 7)
            season = "";
        return season;
    }

    /**
     * Expects the start and end dates joined by the delimiter; without it split returns a single
     * part and fromTo[1] throws ArrayIndexOutOfBoundsException.
     */
    public void setSeason(String season) {
        String[] fromTo = season.split(seasonDelim);
        setStartDate(fromTo[0].trim());
        setEndDate(fromTo[1].trim());
    }

    private boolean[] parseWorkingDays(byte[] days) {
        boolean[] booleans = new boolean[7];
        byte midRaw = days[0];
        byte lowRaw = days[1];
        // A mask byte of 0xFF, as in the empty template, means no working days; otherwise bit i
        // sets day i, so 0x05 gives days 0 and 2, mirroring workingDaysToRaw.
        if (midRaw == (byte) 0xff) {
            return booleans;
        }
        for (int i = 0; i < 7; i++) {
            if ((midRaw & 0x01) == 1)
                booleans[i] = true;
            // Shifting a signed byte copies in the sign bit, but only the seven low bits are ever
            // tested, so the result does not change.
            midRaw = (byte) (midRaw >> 1);
        }

        return booleans;
    }

    public int getmRepeateEveryXdays() {
        return mRepeateEveryXdays;
    }

    public void setmRepeateEveryXdays(int mRepeateEveryXdays) {
        this.mRepeateEveryXdays = mRepeateEveryXdays;
        // This setter and those below write both the field and its frame byte, so the array
        // returned by getmRawData reflects the change without a call to DataToRaw.
        mRawData[8] = (byte) mRepeateEveryXdays;
    }

    public int getmQuantity() {
        return mQuantity;
    }

    public void setmQuantity(int mQuantity) {
        // A negative quantity is stored as 0xFFFF in both the field and bytes 11 and 12, so after
        // setmQuantity(-1) the getter returns 65535, not -1.
        if (mQuantity < 0) {
            mQuantity = 0xFFFF;
        }
        this.mQuantity = mQuantity;
        mRawData[11] = (byte) (mQuantity);
        mRawData[12] = (byte) (mQuantity >> 8);
    }

    public int getmDuration() {
        return mDuration;
    }

    public void setmDuration(int mDuration) {
        // Nothing is clamped here: -1 stays -1 in the field while the bytes become 0xFF 0xFF by
        // truncation.
        this.mDuration = mDuration;
        mRawData[13] = (byte) (mDuration);
        mRawData[14] = (byte) (mDuration >> 8);
    }

    public String getStartTime() {
        // An hour or minute of -1, as decoded from an empty program, gives an empty string instead
        // of a formatted time.
        if (startTimeHH < 0 || startTimeMins < 0)
            return "";
        return Utils.TimeToFormat(startTimeHH, startTimeMins);
    }

    public int getOpcode() {
        return opcode;
    }

    public void setOpcode(int opcode) {
        this.opcode = opcode;
        mRawData[0] = (byte) opcode;
    }

    public int getProgramNumber() {
        return programNumber;
    }

    public void setProgramNumber(int programNumber) {
        this.programNumber = programNumber;
        mRawData[1] = (byte) programNumber;
    }

    public int getStartDateDay() {
        return startDateDay;
    }


    public void setStartDateDay(int startDateDay) {
        this.startDateDay = startDateDay;
        mRawData[3] = (byte) startDateDay;
    }

    @Override
    public String toString() {

        return "NiskoDeviceProgram{" +
                "mRawData=" + Arrays.toString(mRawData) +
                ", opcode=" + opcode +
                ", programNumber=" + programNumber +
                ", startDateDay=" + startDateDay +
                ", startDateMM=" + startDateMM +
                ", endDateDay=" + endDateDay +
                ", endDateMM=" + endDateMM +
                ", workingDays=" + Arrays.toString(workingDays) +
                ", mRepeateEveryXdays=" + mRepeateEveryXdays +
                ", startTimeHH=" + startTimeHH +
                ", startTimeMins=" + startTimeMins +
                ", mQuantity=" + mQuantity +
                ", mDuration=" + mDuration +
                ", isActive=" + isActive +
                ", isEmpty=" + isEmpty +
                ", isEnable=" + isEnable +
                ", quantityRemain=" + quantityRemain +
                ", timeRemain=" + timeRemain +
                '}';
    }

    public int getStartDateMM() {
        return startDateMM;
    }

    public void setStartDateMM(int startDateMM) {
        this.startDateMM = startDateMM;
        mRawData[2] = (byte) startDateMM;
    }

    public int getEndDateDay() {
        return endDateDay;
    }

    public void setEndDateDay(int endDateDay) {
        this.endDateDay = endDateDay;
        mRawData[5] = (byte) endDateDay;
    }

    public int getEndDateMM() {
        return endDateMM;
    }

    public void setEndDateMM(int endDateMM) {
        this.endDateMM = endDateMM;
        mRawData[4] = (byte) endDateMM;
    }

    public int getStartTimeHH() {
        return startTimeHH;
    }

    public void setStartTimeHH(int startTimeHH) {
        this.startTimeHH = startTimeHH;
        mRawData[10] = (byte) startTimeHH;
    }

    public int getStartTimeMins() {
        return startTimeMins;
    }

    public void setStartTimeMins(int startTimeMins) {
        this.startTimeMins = startTimeMins;
        mRawData[9] = (byte) startTimeMins;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
        // Clearing first matters because OR can only set bits; for example, on 0xFA an inactive,
        // disabled call gives 0xF8, but without resetStat it would give 0xFA and the program would
        // read back as empty.
        resetStat();
        // Both branches OR in the high bits; an inactive program keeps its enabled bit.
        mRawData[15] = (byte) (isActive ? mRawData[15] | 0xfb : mRawData[15] | (isEnable ? 0xf9 : 0xf8));
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public void setEmpty(boolean empty) {
        isEmpty = empty;
        resetStat();
        // True sets the low bits to 2 (empty, disabled); false sets bit 0, so the frame reads as
        // enabled even while isEnable may be false, until setEnable or setActive rewrites the
        // bits.
        mRawData[15] = (byte) (isEmpty ? mRawData[15] | 2 : mRawData[15] | 0xf9);
    }

    // clears the two status bits of the state byte
    private void resetStat() {
        // For example, 0xFB & 0xFC = 0xF8; the upper six bits are left untouched.
        mRawData[15] = (byte) (mRawData[15] & (0xfc));
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
        resetStat();
        // Enabling gives 0xFB or 0xF9 depending on isActive; disabling leaves the low bits at 0,
        // so a disabled program reads back as inactive even while the isActive field stays true.
        mRawData[15] = (byte) (isEnable ? mRawData[15] | (isActive ? 0xfb : 0xf9) : mRawData[15] & 0xfe);
    }

    public int getQuantityRemain() {
        return quantityRemain;
    }

    public void setQuantityRemain(int quantityRemain) {
        // Only the field changes, since DataToRaw leaves these values out of the frame.
        this.quantityRemain = quantityRemain;
    }

    public int getTimeRemain() {
        return timeRemain;
    }

    public void setTimeRemain(int timeRemain) {
        this.timeRemain = timeRemain;
    }

    public void setStartTime(String startTime) {
        int[] ret = Utils.FormatToTime(startTime);
        setStartTimeHH(ret[0]);
        setStartTimeMins(ret[1]);
    }

    public boolean[] getWorkingDays() {
        return workingDays;
    }

    public void setWorkingDays(int[] days) {
        // Unlike the boolean overload, this updates only the field and not byte 6, and the new
        // array takes the length of days, so fewer than seven entries make a later
        // workingDaysToRaw call throw.
        workingDays = new boolean[days.length];
        for (int i = 0; i < days.length; i++) {
            if (days[i] != 0)
                workingDays[i] = true;
        }
    }

    public void setWorkingDays(boolean[] workingDays) {
        // Keeps the caller's array itself, so later changes to that array alter the field but not
        // byte 6 until the next encode.
        this.workingDays = workingDays;
        int workingDaysToRaw = workingDaysToRaw(workingDays);
        mRawData[6] = (byte) workingDaysToRaw;
        mRawData[7] = (byte) 0xFF;
    }

    public byte[] getmRawData() {
        // Returns the live frame, so a caller that writes into it changes this program's bytes
        // too.
        return mRawData;
    }

    public void setmRawData(byte[] mRawData) {
        // Replaces the frame without decoding it, so the fields keep their old values.
        this.mRawData = mRawData;
    }

    /**
     * Template for an unused slot: opcode PROGRAMS_READ_op, the program number, 0xFF in bytes 2 to
     * 19, and status 0xFA, whose low bits 2 mark it empty; read as signed bytes, the 0xFF values
     * decode to -1.
     */
    public static byte[] getEmptyRawProgram(int programNumber) {
        byte bRet[] = new byte[20];
        bRet[0] = NiskoDeviceBLEProtocol.PROGRAMS_READ_op;
        bRet[1] = (byte) programNumber;
        for (int k = 2; k < 20; k++) {
            bRet[k] = (byte) 0xff;
        }
        bRet[15] = (byte) 0xfa;
        return bRet;
    }

    public static NiskoDeviceProgram getEmptyProgram(int programNumber) {
        // checkEmpty is false because the template's status byte already marks the program empty.
        return new NiskoDeviceProgram(getEmptyRawProgram(programNumber), false);
    }


    public String getStartDate() {
        // The frame holds no year, so the start date is shown in the current year.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);

        if (!Utils.isBetween(1, startDateDay, 31) || !Utils.isBetween(1, startDateMM, 12)) {
            return "";
        }

        // Calendar months are zero-based, hence the -1; the default lenient Calendar rolls a day
        // past the month's end forward, so 31 April shows as 1 May.
        cal.set(year, startDateMM - 1, startDateDay);
        return Utils.getLocalDateShortFormatted(cal.getTime());
    }


    public String getEndDate() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);

        if (!Utils.isBetween(1, endDateDay, 31) || !Utils.isBetween(1, endDateMM, 12)) {
            return "";
        }

        // A season that wraps into the new year ends next year: a start of 1 November and an end
        // of 31 March give month 3 < 11, so year + 1; an end equal to the start stays in the same
        // year.
        if (endDateMM < startDateMM || (endDateMM == startDateMM && endDateDay < startDateDay))  //next year for season
            year++;


        cal.set(year, endDateMM - 1, endDateDay);
        return Utils.getLocalDateShortFormatted(cal.getTime());
    }

    public void setStartDate(String startDate) {

        Calendar cal = Calendar.getInstance();
        // Only the day and month of the parsed date are kept; its year is dropped, and
        // getStartDate later supplies the current one.
        Date date = Utils.parseLocalDateShortFormatted(startDate);
        cal.setTime(date);
        this.startDateDay = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so + 1 gives the 1..12 month that the frame uses.
        this.startDateMM = cal.get(Calendar.MONTH) + 1;
        mRawData[3] = (byte) startDateDay;
        mRawData[2] = (byte) startDateMM;
    }

    /**
     * Writes the bytes as given with no range check; getStartDate shows out-of-range values as an
     * empty string.
     */
    public void setStartDate(byte startDateDay, byte startDateMM) {
        this.startDateDay = startDateDay;
        this.startDateMM = startDateMM;
        mRawData[3] = startDateDay;
        mRawData[2] = startDateMM;
    }

    public void setEndDate(String endDate) {

        Calendar cal = Calendar.getInstance();
        Date date = Utils.parseLocalDateShortFormatted(endDate);
        cal.setTime(date);
        this.endDateDay = cal.get(Calendar.DAY_OF_MONTH);
        this.endDateMM = cal.get(Calendar.MONTH) + 1;
        mRawData[5] = (byte) endDateDay;
        mRawData[4] = (byte) endDateMM;

    }

    public void setEndDate(byte endDateDay, byte endDateMM) {
        this.endDateDay = endDateDay;
        this.endDateMM = endDateMM;
        mRawData[5] = endDateDay;
        mRawData[4] = endDateMM;
    }

    public void setSolonoidDetails(byte[] MIDandDuration) {
        // Needs at least ten bytes, or nothing changes; bytes 0 and 1 are skipped, bytes 2 to 7
        // form the id and bytes 8 to 9 the timeout.
        if (MIDandDuration == null || MIDandDuration.length < 10) {
            return;
        }
        solonoidId = Utils.convert6ByteToUintBackWard(MIDandDuration[2], MIDandDuration[3], MIDandDuration[4], MIDandDuration[5], MIDandDuration[6], MIDandDuration[7]);
        timeout = Utils.bytes2UIntBackWard(MIDandDuration[8], MIDandDuration[9]);
    }

    /**
     * The solenoid id and timeout are held beside the program but never enter its 20-byte frame.
     */
    private long solonoidId;
    private int timeout;

    public void setSolonoidId(long MID) {
        this.solonoidId = MID;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public long getSolonoidId() {
        return solonoidId;
    }
}
