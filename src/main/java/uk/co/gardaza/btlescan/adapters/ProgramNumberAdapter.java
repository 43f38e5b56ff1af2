/*
 * Holds a program limit, 15 by default, and derives the operation limit from it by integer
 * division by NiskoDeviceBLEProtocol.CYCLE_FOR_OPERATIONS, so any remainder is dropped.
 */
package uk.co.gardaza.btlescan.adapters;

import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;

public final class ProgramNumberAdapter {
    private int MAX_PROGRAMS;
    private int MAX_OPERATIONS;
    public ProgramNumberAdapter(){
        this(15);
    }
    public ProgramNumberAdapter(int max_number){
        MAX_PROGRAMS = max_number;
        MAX_OPERATIONS = MAX_PROGRAMS/NiskoDeviceBLEProtocol.CYCLE_FOR_OPERATIONS;
    }
    public int getMAX_PROGRAMS() { return MAX_PROGRAMS; }
    public void setMAX_PROGRAMS(int max_programs) {
        // Values below CYCLE_FOR_OPERATIONS are raised to it before the operation limit is
        // recomputed; the constructor applies no such floor.
        if(max_programs < NiskoDeviceBLEProtocol.CYCLE_FOR_OPERATIONS) max_programs = NiskoDeviceBLEProtocol.CYCLE_FOR_OPERATIONS;
        MAX_PROGRAMS = max_programs;
        MAX_OPERATIONS = MAX_PROGRAMS/NiskoDeviceBLEProtocol.CYCLE_FOR_OPERATIONS;
    }
    public int getMAX_OPERATIONS() {
        return MAX_OPERATIONS;
    }
}
