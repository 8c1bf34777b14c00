/*
 * Gives the process one shared ExposeRecord: the holder class builds the manager on the first
 * getInstance call, and the synchronized getRecord creates the record once and then returns that
 * same object.
 */
package com.dorrarex.SDK;

public class ExposeRecordManager {

    private static class InstanceHolder {
        private static final ExposeRecordManager INSTANCE = new ExposeRecordManager();
    }

    private ExposeRecordManager() {

    }

    public static final ExposeRecordManager getInstance() {
        return ExposeRecordManager.InstanceHolder.INSTANCE;
    }

    private ExposeRecord record = null;

    public synchronized ExposeRecord getRecord(){
        if (record == null){
            record = new ExposeRecord();
        }
        return record;
    }

}
