/*
 * Stand-in for the game's side of libgame.so (the native game is not in this project). The stand-in
 * library (stubs/native/game.c) and the engine stand-ins report every call the game would receive
 * here: printed, and kept in order for the start and the tests to read.
 */
package game;

import java.util.ArrayList;
import java.util.List;

public final class NativeGame {
    private static final List<String> calls = new ArrayList<String>();
    private static boolean keyboardOpen = false;

    private NativeGame() {
    }

    public static synchronized void record(String call) {
        System.out.println("[game] " + call);
        calls.add(call);
    }

    /** The calls received so far, oldest first. */
    public static synchronized List<String> calls() {
        return new ArrayList<String>(calls);
    }

    public static synchronized void clear() {
        calls.clear();
    }

    /** What nativeIsOpenKeyboard answers: whether the game has its keyboard open. */
    public static synchronized boolean isKeyboardOpen() {
        return keyboardOpen;
    }

    public static synchronized void setKeyboardOpen(boolean open) {
        keyboardOpen = open;
    }
}
