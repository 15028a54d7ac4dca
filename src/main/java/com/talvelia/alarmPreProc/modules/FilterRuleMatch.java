/*
 * Routes alarms from a shared input vector into one of two output vectors, depending on whether
 * any filter rule matches them. A worker thread loops without end: it locks alarmVector and tests
 * each alarm against each rule with six field checks. Alarms that match a rule go to
 * filteredAlarmVector, the rest to directLoadVector, and then the input is cleared and the thread
 * sleeps 10 ms. Device details come from one of two maps: names starting with "deviceID" are
 * looked up by the integer after the colon in deviceIdMap, other names by ai.toHashKey() in
 * deviceMap. The vectors and maps are the caller's own objects, so every read or add of a vector
 * here happens inside synchronized on that vector.
 */
package com.talvelia.alarmPreProc.modules;

import com.talvelia.alarmPreProc.info.AlarmInfo;
import com.talvelia.alarmPreProc.info.DeviceInfo;
import com.talvelia.alarmPreProc.info.FilterRule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class FilterRuleMatch implements Runnable {
    /**
     * Input queue, read and then cleared on each pass. This class never adds to it. Vector's own
     * methods lock the vector itself, so an add from another thread waits until the pass and its
     * clear() are done, and no alarm is lost between iteration and clear.
     */
    private Vector<AlarmInfo> alarmVector;
    /**
     * Receives each alarm for which no rule matched.
     */
    private Vector<AlarmInfo> directLoadVector;
    /**
     * Receives each alarm for which at least one rule matched. Every alarm lands in exactly one of
     * the two output vectors.
     */
    private Vector<AlarmInfo> filteredAlarmVector;
    /**
     * Rules are combined with OR: one matching rule is enough. Within a rule, all six checks must
     * pass.
     */
    private Vector<FilterRule> filterRuleVector;
    /**
     * Keyed by ai.toHashKey(); used only for alarms whose device name does not start with
     * "deviceID".
     */
    private Map<String, DeviceInfo> deviceMap;
    /**
     * Keyed by the integer after the colon in a name such as "deviceID:42"; used only for alarms
     * whose device name has that prefix.
     */
    private Map<Integer, DeviceInfo> deviceIdMap;
    private Logger logger;

    public FilterRuleMatch(Vector<AlarmInfo> alarmVector, Vector<AlarmInfo> directLoadVector,
            Vector<AlarmInfo> filteredAlarmVector, Vector<FilterRule> filterRuleVector,
            Map<String, DeviceInfo> deviceMap, Map<Integer, DeviceInfo> deviceIdMap, Logger logger) {
        // The references are kept as given and nothing is copied, so this thread and the caller
        // work on the same vectors and maps.
        this.alarmVector = alarmVector;
        this.directLoadVector = directLoadVector;
        this.filteredAlarmVector = filteredAlarmVector;
        this.filterRuleVector = filterRuleVector;
        this.deviceMap = deviceMap;
        this.deviceIdMap = deviceIdMap;
        this.logger = logger;
    }
    
    @Override
    public void run() {
        // runFlag is never cleared, and an interrupt during the sleep is only logged, so this call
        // does not return.
        applyFilterRule();
    }
    
    public void applyFilterRule() {
        FilterRule fr;
        AlarmInfo ai;
        boolean runFlag = true;
        // Carries the result of the rule loop to the routing step below; it is reset after each
        // match so the next alarm starts unmatched.
        boolean matchFlag = false;
        while(runFlag) {
            // The input lock is held for the whole pass, including the adds to the output vectors
            // and the final clear().
            synchronized (alarmVector) {
                for(Iterator<AlarmInfo> alarmItor=alarmVector.iterator();alarmItor.hasNext();) {
                    ai = alarmItor.next();
                    // The rule lock is taken once per alarm, so the rule list can change between
                    // alarms but not while one alarm is being tested.
                    synchronized (filterRuleVector) {
                        for(Iterator<FilterRule> ruleItor=filterRuleVector.iterator();ruleItor.hasNext();) {
                            fr = ruleItor.next();
                            // && stops at the first check that fails. For example, with a rule
                            // where room is 0 and platform is 3, and a device on platform 5,
                            // checkPlatform returns false and the last four checks are skipped.
                            // Each check returns false on any exception, so an error in one rule
                            // only makes that rule miss.
                            if (checkRoom(fr,ai,deviceMap,deviceIdMap) && checkPlatform(fr,ai,deviceMap,deviceIdMap)
                                    && checkDeviceType(fr,ai,deviceMap,deviceIdMap) && checkDeviceId(fr,ai,deviceMap,deviceIdMap)
                                    && checkObjectType(fr,ai,deviceMap,deviceIdMap) && checkKeywords(fr,ai,deviceMap,deviceIdMap)) {
                                matchFlag = true;
                                // The first matching rule decides; later rules are not tested, so
                                // the alarm is added once even if several rules match.
                                break;
                            }
                        }
                    }
                    if(matchFlag) {
                        synchronized (filteredAlarmVector) {
                            filteredAlarmVector.add(ai);
                            // Without this reset, every alarm after the first match would also be
                            // sent to filteredAlarmVector.
                            matchFlag = false;
                        }
                    }
                    else {
                        synchronized (directLoadVector) {
                            directLoadVector.add(ai);
                        }
                    }
                }
                // Clearing while the lock is still held drops exactly the alarms iterated above.
                alarmVector.clear();
            }
            try {
                // A short pause keeps the loop from spinning on an empty input.
                Thread.sleep(10);
            }
            catch(InterruptedException e1) {
                // An interrupt only produces this log. Thread.sleep clears the interrupt status
                // when it throws, so the loop carries on and sleeps normally on the next pass.
                logger.error("ALARMINTERFACE: --------filter rule match error log start--------");
                logger.error("ALARMINTERFACE: error message: "+e1.getMessage());
                // getMessage() is often null for an interrupt; toString() still gives the
                // exception class.
                if(e1.getMessage()==null){
                    logger.error("ALARMINTERFACE: getMessage is null, error toString: "+ e1.toString());
                }
                // Joins the stack frames into one log entry, one frame per line.
                StackTraceElement[] ste = e1.getStackTrace();
                StringBuffer sb = new StringBuffer();
                for(int i=0;i<ste.length;i++){
                    sb.append(ste[i].toString()+"\n");
                }
                logger.error("ALARMINTERFACE: error stacktrace: "+ sb.toString());
                logger.error("ALARMINTERFACE: -------- filter rule match error log end --------");
            }
        }
    }
    
    /**
     * Returns true only when the alarm's device is found in the matching map and the rule's roomId
     * is 0 (any room) or equals the device's roomId. An unknown device fails even a rule with
     * roomId 0. For example, with "deviceID:42" mapped to a device in room 7, rules with room 0 or
     * 7 pass and a rule with room 3 fails.
     */
    private boolean checkRoom(FilterRule fr, AlarmInfo ai, Map<String, DeviceInfo> deviceMap, Map<Integer, DeviceInfo> deviceIdMap) {
        try {
            // A name of "deviceID" with no colon makes [1] throw, and text after the colon that is
            // not a number makes parseInt throw; both end in the catch below and return false.
            if(ai.getDeviceName().startsWith("deviceID")){
                if (deviceIdMap.get(Integer.parseInt(ai.getDeviceName().split("\\:")[1]))==null){
                    return false;
                }
            }
            else{
                if (deviceMap.get(ai.toHashKey())==null){
                    return false;
                }
            }
            // The lookup is repeated; the get cannot be null here because of the check above, as
            // long as the map is not changed in between.
            if(ai.getDeviceName().startsWith("deviceID")){
                if(fr.getRoomId()==0){
                    return true;
                }
                else{
                    if(fr.getRoomId() == deviceIdMap.get(Integer.parseInt(ai.getDeviceName().split("\\:")[1])).getRoomId()){
                        return true;
                    }
                    else{
                        return false;
                    }
                }
            }
            else{
                if(fr.getRoomId()==0){
                    return true;
                }
                else{
                    if(fr.getRoomId() == deviceMap.get(ai.toHashKey()).getRoomId()){
                        return true;
                    }
                    else{
                        return false;
                    }
                }
            }
        }
        catch(Exception e) {
            logger.error("ALARMINTERFACE: --------filter rule match error log start--------");
            logger.error("ALARMINTERFACE: function checkRoom error");
            logger.error("ALARMINTERFACE: error message: "+e.getMessage());
            if(e.getMessage()==null){
                logger.error("ALARMINTERFACE: getMessage is null, error toString: "+ e.toString());
            }
            StackTraceElement[] ste = e.getStackTrace();
            StringBuffer sb = new StringBuffer();
            for(int i=0;i<ste.length;i++){
                sb.append(ste[i].toString()+"\n");
            }
            logger.error("ALARMINTERFACE: error stacktrace: "+ sb.toString());
            logger.error("ALARMINTERFACE: -------- filter rule match error log end --------");
            return false;
        }
    }
    
    /**
     * Same steps as checkRoom, applied to platformId: the device must be known, and a rule value
     * of 0 accepts any platform, otherwise the values must be equal.
     */
    private boolean checkPlatform(FilterRule fr, AlarmInfo ai, Map<String, DeviceInfo> deviceMap, Map<Integer, DeviceInfo> deviceIdMap) {
        try {
            if(ai.getDeviceName().startsWith("deviceID")){
                if (deviceIdMap.get(Integer.parseInt(ai.getDeviceName().split("\\:")[1]))==null){
                    return false;
                }
            }
            else{
                if (deviceMap.get(ai.toHashKey())==null){
                    return false;
                }
            }
            if(ai.getDeviceName().startsWith("deviceID")){
                if(fr.getPlatformId()==0){
                    return true;
                }
                else{
                    if(fr.getPlatformId() == deviceIdMap.get(Integer.parseInt(ai.getDeviceName().split("\\:")[1])).getPlatformId()){
                        return true;
                    }
                    else{
                        return false;
                    }
                }
            }
            else{
                if(fr.getPlatformId()==0){
                    return true;
                }
                else{
                    if(fr.getPlatformId() == deviceMap.get(ai.toHashKey()).getPlatformId()){
                        return true;
                    }
                    else{
                        return false;
                    }
                }
            }
        }
        catch(Exception e) {
            logger.error("ALARMINTERFACE: --------filter rule match error log start--------");
            logger.error("ALARMINTERFACE: function checkPlatform error");
            logger.error("ALARMINTERFACE: error message: "+e.getMessage());
            if(e.getMessage()==null){
                logger.error("ALARMINTERFACE: getMessage is null, error toString: "+ e.toString());
            }
            StackTraceElement[] ste = e.getStackTrace();
            StringBuffer sb = new StringBuffer();
            for(int i=0;i<ste.length;i++){
                sb.append(ste[i].toString()+"\n");
            }
            logger.error("ALARMINTERFACE: error stacktrace: "+ sb.toString());
            logger.error("ALARMINTERFACE: -------- filter rule match error log end --------");
            return false;
        }
    }
    
    /**
     * Same steps as checkRoom, applied to deviceType: the device must be known, and 0 in the rule
     * accepts any type, otherwise the values must be equal.
     */
    private boolean checkDeviceType(FilterRule fr, AlarmInfo ai, Map<String, DeviceInfo> deviceMap, Map<Integer, DeviceInfo> deviceIdMap) {
        try {
            if(ai.getDeviceName().startsWith("deviceID")){
                if (deviceIdMap.get(Integer.parseInt(ai.getDeviceName().split("\\:")[1]))==null){
                    return false;
                }
            }
            else{
                if (deviceMap.get(ai.toHashKey())==null){
                    return false;
                }
            }
            if(ai.getDeviceName().startsWith("deviceID")){
                if(fr.getDeviceType()==0){
                    return true;
                }
                else{
                    if(fr.getDeviceType() == deviceIdMap.get(Integer.parseInt(ai.getDeviceName().split("\\:")[1])).getDeviceType()){
                        return true;
                    }
                    else{
                        return false;
                    }
                }
            }
            else{
                if(fr.getDeviceType()==0){
                    return true;
                }
                else{
                    if(fr.getDeviceType() == deviceMap.get(ai.toHashKey()).getDeviceType()){
                        return true;
                    }
                    else{
                        return false;
                    }
                }
            }
        }
        catch(Exception e) {
            logger.error("ALARMINTERFACE: --------filter rule match error log start--------");
            logger.error("ALARMINTERFACE: function checkDeviceType error");
            logger.error("ALARMINTERFACE: error message: "+e.getMessage());
            if(e.getMessage()==null){
                logger.error("ALARMINTERFACE: getMessage is null, error toString: "+ e.toString());
            }
            StackTraceElement[] ste = e.getStackTrace();
            StringBuffer sb = new StringBuffer();
            for(int i=0;i<ste.length;i++){
                sb.append(ste[i].toString()+"\n");
            }
            logger.error("ALARMINTERFACE: error stacktrace: "+ sb.toString());
            logger.error("ALARMINTERFACE: -------- filter rule match error log end --------");
            return false;
        }
    }
        
    /**
     * The rule's deviceId is text. Unlike the three checks above, the wildcard values null, "0",
     * "", "null" and "-1" pass before any device lookup, so they also pass alarms whose device is
     * in neither map.
     */
    private boolean checkDeviceId(FilterRule fr, AlarmInfo ai, Map<String, DeviceInfo> deviceMap, Map<Integer, DeviceInfo> deviceIdMap) {
        try {
            if(fr.getDeviceId()==null) {
                return true;
            }
            else if(fr.getDeviceId().equals("0") || fr.getDeviceId().equals("") || fr.getDeviceId().equals("null")|| fr.getDeviceId().equals("-1")) {
                return true;
            }
            else {
                // A comma means a list of ids. For example, the rule "12,15" and a device with id
                // 15 give "15", which is in the list, so the check passes. Items are not trimmed,
                // so "12, 15" holds " 15" and does not match id 15.
                if(fr.getDeviceId().indexOf(",") >= 0) {
                    String[] deviceId = fr.getDeviceId().split(",");
                    ArrayList<String> deviceIdList = new ArrayList<String>();
                    for(String item : deviceId) {
                        deviceIdList.add(item);
                    }
                    // The device must be known for a list rule; an unknown device fails it.
                    if(ai.getDeviceName().startsWith("deviceID")){
                        if (deviceIdMap.get(Integer.parseInt(ai.getDeviceName().split("\\:")[1]))==null){
                            return false;
                        }
                    }
                    else{
                        if (deviceMap.get(ai.toHashKey())==null){
                            return false;
                        }
                    }
                    if(ai.getDeviceName().startsWith("deviceID")){
                        // The device's numeric id is turned into a decimal string so it can be
                        // compared with the rule's text items.
                        if(deviceIdList.contains(Integer.toString(deviceIdMap.get(Integer.parseInt(ai.getDeviceName().split("\\:")[1])).getDeviceId()))){
                            return true;
                        }
                        else{
                            return false;
                        }
                    }
                    else{
                        if(deviceIdList.contains(Integer.toString(deviceMap.get(ai.toHashKey()).getDeviceId()))){
                            return true;
                        }
                        else{
                            return false;
                        }
                    }
                }
                else {
                    // Single-id rule: the same device lookup as the list branch, then a plain
                    // string comparison; a rule "015" does not match id 15.
                    if(ai.getDeviceName().startsWith("deviceID")){
                        if (deviceIdMap.get(Integer.parseInt(ai.getDeviceName().split("\\:")[1]))==null){
                            return false;
                        }
                    }
                    else{
                        if (deviceMap.get(ai.toHashKey())==null){
                            return false;
                        }
                    }
                    if(ai.getDeviceName().startsWith("deviceID")){
                        if(fr.getDeviceId().equals(Integer.toString(deviceIdMap.get(Integer.parseInt(ai.getDeviceName().split("\\:")[1])).getDeviceId()))){
                            return true;
                        }
                        else{
                            return false;
                        }
                    }
                    else{
                        if(fr.getDeviceId().equals(Integer.toString(deviceMap.get(ai.toHashKey()).getDeviceId()))){
                            return true;
                        }
                        else{
                            return false;
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            logger.error("ALARMINTERFACE: --------filter rule match error log start--------");
            logger.error("ALARMINTERFACE: function checkDeviceId error");
            logger.error("ALARMINTERFACE: error message: "+e.getMessage());
            if(e.getMessage()==null){
                logger.error("ALARMINTERFACE: getMessage is null, error toString: "+ e.toString());
            }
            StackTraceElement[] ste = e.getStackTrace();
            StringBuffer sb = new StringBuffer();
            for(int i=0;i<ste.length;i++){
                sb.append(ste[i].toString()+"\n");
            }
            logger.error("ALARMINTERFACE: error stacktrace: "+ sb.toString());
            logger.error("ALARMINTERFACE: -------- filter rule match error log end --------");
            return false;
        }
    }
    
    /**
     * Uses only the alarm's own objectType, with no device lookup. The rule values null, "0", ""
     * and "null" accept any alarm. A comma-separated rule such as "A,B" passes when the alarm's
     * type is exactly one of the items.
     */
    private boolean checkObjectType(FilterRule fr, AlarmInfo ai, Map<String, DeviceInfo> deviceMap, Map<Integer, DeviceInfo> deviceIdMap) {
        try {
            if(fr.getObjectType()==null) {
                return true;
            }
            else if(fr.getObjectType().equals("0") || fr.getObjectType().equals("") || fr.getObjectType().equals("null")) {
                return true;
            }
            else {
                if(fr.getObjectType().indexOf(",") >= 0) {
                    String[] objectType = fr.getObjectType().split(",");
                    ArrayList<String> objectTypeList = new ArrayList<String>();
                    for(String item : objectType) {
                        objectTypeList.add(item);
                    }
                    if(objectTypeList.contains(ai.getObjectType())) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }
                else {
                    // If the alarm's objectType is null, this call throws and the catch returns
                    // false; in the list branch a null type just fails contains().
                    if(ai.getObjectType().equals(fr.getObjectType())) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }
            }
        }
        catch(Exception e) {
            logger.error("ALARMINTERFACE: --------filter rule match error log start--------");
            logger.error("ALARMINTERFACE: function checkObjectType error");
            logger.error("ALARMINTERFACE: error message: "+e.getMessage());
            if(e.getMessage()==null){
                logger.error("ALARMINTERFACE: getMessage is null, error toString: "+ e.toString());
            }
            StackTraceElement[] ste = e.getStackTrace();
            StringBuffer sb = new StringBuffer();
            for(int i=0;i<ste.length;i++){
                sb.append(ste[i].toString()+"\n");
            }
            logger.error("ALARMINTERFACE: error stacktrace: "+ sb.toString());
            logger.error("ALARMINTERFACE: -------- filter rule match error log end --------");
            return false;
        }
    }
    
    /**
     * Passes when the rule's keywords are null, "" or "null", or when the whole keywords string
     * occurs in the alarm abstract as a case-sensitive substring. For example, "link down" matches
     * "port 3 link down". Commas are not split here, so "a,b" must occur literally.
     */
    private boolean checkKeywords(FilterRule fr, AlarmInfo ai, Map<String, DeviceInfo> deviceMap, Map<Integer, DeviceInfo> deviceIdMap) {
        try {
            if(fr.getKeywords()==null) {
                return true;
            }
            else if(fr.getKeywords().equals("")||fr.getKeywords().equals("null")) {
                return true;
            }
            else {
                if(ai.getAlarmAbstract().indexOf(fr.getKeywords())>=0) {
                    return true;
                }
                else {
                    return false;
                }
            }
        }
        catch(Exception e) {
            logger.error("ALARMINTERFACE: --------filter rule match error log start--------");
            logger.error("ALARMINTERFACE: function checkKeywords error");
            logger.error("ALARMINTERFACE: error message: "+e.getMessage());
            if(e.getMessage()==null){
                logger.error("ALARMINTERFACE: getMessage is null, error toString: "+ e.toString());
            }
            StackTraceElement[] ste = e.getStackTrace();
            StringBuffer sb = new StringBuffer();
            for(int i=0;i<ste.length;i++){
                sb.append(ste[i].toString()+"\n");
            }
            logger.error("ALARMINTERFACE: error stacktrace: "+ sb.toString());
            logger.error("ALARMINTERFACE: -------- filter rule match error log end --------");
            return false;
        }
               
    }

}
