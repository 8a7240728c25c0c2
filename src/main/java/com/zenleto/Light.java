/*
 * Drives two light channels by passing shell commands to RootCmd.execRootCmd: GPIO on/off writes
 * to com.t507.System.DATA_PATH and PWM brightness writes to sysfs. Call init first; it sets both
 * PWM periods to 10000000.
 */
package com.zenleto;

import com.t507.utils.RootCmd;

public class Light {
    public static void init() {
        com.t507.System.init();
        RootCmd.execRootCmd("echo 10000000 > /sys/class/pwm/pwmchip0/pwm1/period");
        RootCmd.execRootCmd("echo 10000000 > /sys/class/pwm/pwmchip0/pwm2/period");
    }

    /**
     * Id 0 selects PI11 and any other id selects PI12; the result is always true.
     */
    public static boolean setOnOff(int id, boolean isOn) {
        String gpio = "PI12";
        if(id == 0) {
            gpio = "PI11";
        }
        RootCmd.execRootCmd(String.format("echo %s %d > %s", gpio, isOn ? 1 : 0, com.t507.System.DATA_PATH));
        return true;
    }

    /**
     * Id 0 maps to pwm1 and value is inverted, so 30 gives (100-30)*100000 = 7000000 of the
     * 10000000 period.
     */
    public static void setDutyCycle(int id, int value) {
        ++id;
        value = 100 - value;
        value *= 100000;
        RootCmd.execRootCmd("echo " + value + " > /sys/class/pwm/pwmchip0/pwm" + id + "/duty_cycle");
        RootCmd.execRootCmd("echo 1 > /sys/class/pwm/pwmchip0/pwm" + id + "/enable");
    }
}
