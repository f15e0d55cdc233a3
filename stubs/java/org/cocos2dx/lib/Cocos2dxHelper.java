/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper (the engine is not served): called members
 * only.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    /** Ends this process, as the engine does. */
    public static void terminateProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
