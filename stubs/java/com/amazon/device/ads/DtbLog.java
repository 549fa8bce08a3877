// Stand-in for the APS SDK's internal log switch, which the APS init turns on by reflection in test mode.
package com.amazon.device.ads;

final class DtbLog {
    private static boolean callerInfo;

    private static void enableCallerInfo(boolean enable) {
        callerInfo = enable;
    }

    private DtbLog() {}
}
