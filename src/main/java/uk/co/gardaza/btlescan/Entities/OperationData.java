/*
 * Holds one operation record (a start time string, a duration and a quantity) and formats it for
 * display. An empty string and -1 mark unset values; the no-arg constructor and cleanup both set
 * them.
 */
package uk.co.gardaza.btlescan.Entities;

import uk.co.gardaza.btlescan.util.Utils;

public class OperationData{
    private String startTime;
    private int duration;
    private double quantity;

    public OperationData(String startTime, int duration, double quantity) {
        this.startTime = startTime;
        this.duration = duration;
        this.quantity = quantity;
    }

    public OperationData() {
        startTime = "";
        duration = -1;
        quantity = -1.0;
    }

    public OperationData(double factor) {
        this();
    }

    public String getDurationToUI() {
        return Utils.durationToString(duration);
    }

    public String getQuantityToUI(double quantity) {
        // Blanks only the exact value 65535.0, so -1.0 is shown as "-1.0", unlike the no-arg
        // overload.
        if (quantity == 65535.0)
            return "";
        return String.valueOf(quantity);
    }

    public String getQuantityToUI() {
        // An unset quantity (-1) and any value of 65535 or above both show as an empty string.
        if (quantity < 0.0 || quantity >= 65535.0)
            return "";
        return String.valueOf(quantity);
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    @Override
    public String toString() {
        return "OperationData{" +
                "startTime='" + startTime + '\'' +
                ", duration=" + duration +
                ", quantity=" + quantity +
                '}';
    }

    public int getUnfactoredQuantity(double factor) {
        // The int cast truncates the result of unfactorEquation toward zero, so 12.9 gives 12.
        return (int) NiskoDeviceBLEProtocol.unfactorEquation(quantity, factor);
    }

    public void cleanup() {
        startTime = "";
        duration = -1;
        quantity = -1.0;
    }
}
