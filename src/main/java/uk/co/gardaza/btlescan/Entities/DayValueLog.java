package uk.co.gardaza.btlescan.Entities;

/**
 * One day of the meter's log: its date as shown and the day's consumption.
 */
public class DayValueLog {
    public String date;
    public Double value;

    public DayValueLog(String date, Double value) {
        this.date = date;
        this.value = value;
    }

    @Override
    public String toString() {
        return date + "=" + value;
    }
}
