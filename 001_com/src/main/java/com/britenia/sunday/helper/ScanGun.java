/*
 * Builds barcode strings from the key events of a scanner that types like a keyboard, and hands
 * each finished string to a callback. Characters are taken only from key-up events and collected
 * in a buffer. The buffer is discarded when the gap between two events exceeds the static
 * maxKeysInterval, which is shared by every instance. An Enter-type key-up with a non-empty buffer
 * ends the code. Nothing runs unless AppVersion.isHxqsngVersion() returns true.
 */
package com.britenia.sunday.helper;

import android.view.KeyEvent;

import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.version.AppVersion;

import static android.os.SystemClock.uptimeMillis;
import static android.view.KeyEvent.*;

/**
 * 扫码枪
 *
 */
public class ScanGun {

    /**
     * 最大按键间隔
     */
    public static final int MAX_KEYS_INTERVAL_DEFAULT = 200;

    /**
     * 小写字符字母, a-z
     */
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz";

    /**
     * 上档键数字字符, !@#$%^&*()
     */
    private static final String SHIFT_NUM_CHARS = ")!@#$%^&*(";

    /**
     * 按键最大间隔时间
     */
    private static int maxKeysInterval = MAX_KEYS_INTERVAL_DEFAULT;

    /**
     * 按键回调接口
     */
    public interface ScanGunCallBack {
        /**
         * Called synchronously from isMaybeScanning, only with a non-empty string.
         */
        void onScanFinish(String code); //扫码完成
    }

    /**
     * Uptime in milliseconds of the last non-system event seen; 0 means no event has been handled
     * yet.
     */
    private long currentTime = 0;
    private StringBuilder stringBuilder = new StringBuilder();
    /**
     * May be null, in which case a finished code is only logged and then dropped.
     */
    private ScanGunCallBack callBack = null;

    public ScanGun() {
    }

    public ScanGun(ScanGunCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Changes the gap limit for all instances at once; the value is compared with uptime
     * differences in milliseconds.
     */
    public static void setMaxKeysInterval(int mills) {
        maxKeysInterval = mills;
    }

    /**
     * Returns true only when the caller should consume the event: an Enter-type key-down while the
     * buffer holds characters, or an Enter-type key-up that completed a code. Any other key
     * returns false, even when it was appended.
     */
    public boolean isMaybeScanning(KeyEvent event) {
        if (!AppVersion.isHxqsngVersion()) {
            return false;
        }
        if (event.isSystem()) {
            XLog.Log.i("ScanGun", "isMaybeScanning flag " + event.getFlags());
            return false;
        }
        // On the very first event there is no previous time to compare with, so any leftover
        // buffer is cleared and timing starts here.
        if (currentTime == 0) {
            if (stringBuilder.length() > 0) {
                stringBuilder = stringBuilder.delete(0, stringBuilder.length());
            }
            currentTime = uptimeMillis();
        } else {
            // Timing is checked on both key-down and key-up events, before the action test. With
            // the default 200, a previous event at 1000 ms and this one at 1250 ms gives a gap of
            // 250, which is over the limit. The partial code is then discarded and this key starts
            // a new one.
            if (uptimeMillis() - currentTime > maxKeysInterval) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.setLength(0);
                }
            }
            currentTime = uptimeMillis();
        }
        int keyCode = event.getKeyCode();
        // 其他的KeyEvent.ACTION_UP, 按键弹起才会触发
        if (event.getAction() != KeyEvent.ACTION_UP) {
            // Key-down events never add characters. An Enter-type down is claimed while a code is
            // pending so that it does not reach other handlers before its key-up finishes the
            // code.
            if (stringBuilder.length() > 0) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        return true;
                }
            }
            return false;
            /* 以上代码都是为了排除其他的KeyEvent.ACTION_DOWN的事件干扰 */
        }
        boolean isDone = false;
        switch (keyCode) {
            case KEYCODE_0:
            case KEYCODE_1:
            case KEYCODE_2:
            case KEYCODE_3:
            case KEYCODE_4:
            case KEYCODE_5:
            case KEYCODE_6:
            case KEYCODE_7:
            case KEYCODE_8:
            case KEYCODE_9:
                // Android digit keycodes are contiguous, so index runs 0..9. With Shift held,
                // KEYCODE_2 gives index 2 and SHIFT_NUM_CHARS yields '@', as on a US keyboard row.
                int index = keyCode - KEYCODE_0;
                String numChar = String.valueOf(index);
                if (event.isShiftPressed()) {
                    numChar = String.valueOf(SHIFT_NUM_CHARS.charAt(index));
                }
                stringBuilder.append(numChar);
                break;
            case KEYCODE_PLUS:
                stringBuilder.append("+");
                break;
            case KEYCODE_STAR:
                stringBuilder.append("*");
                break;
            case KEYCODE_POUND:
                stringBuilder.append("#");
                break;
            case KEYCODE_A:
            case KEYCODE_B:
            case KEYCODE_C:
            case KEYCODE_D:
            case KEYCODE_E:
            case KEYCODE_F:
            case KEYCODE_G:
            case KEYCODE_H:
            case KEYCODE_I:
            case KEYCODE_J:
            case KEYCODE_K:
            case KEYCODE_L:
            case KEYCODE_M:
            case KEYCODE_N:
            case KEYCODE_O:
            case KEYCODE_P:
            case KEYCODE_Q:
            case KEYCODE_R:
            case KEYCODE_S:
            case KEYCODE_T:
            case KEYCODE_U:
            case KEYCODE_V:
            case KEYCODE_W:
            case KEYCODE_X:
            case KEYCODE_Y:
            case KEYCODE_Z:
                // Letter keycodes A..Z are contiguous, so the offset from KEYCODE_A indexes CHARS
                // directly.
                String letter = String.valueOf(CHARS.charAt(keyCode - KEYCODE_A));
                boolean capsLockOn = event.isCapsLockOn(); //大写字母锁定是否按下
                boolean shiftPressed = event.isShiftPressed(); // Shift键组合是否按下
                // Caps Lock and Shift cancel each other out, so both on together yields lowercase.
                if (capsLockOn ^ shiftPressed) { //bool 异或操作, 两个bool不相等, 则是true
                    letter = letter.toUpperCase();
                }
                stringBuilder.append(letter);
                break;
            case KEYCODE_GRAVE: // ` 符号
                if (event.isShiftPressed()) {
                    stringBuilder.append("~");
                } else
                    stringBuilder.append("`");
                break;
            case KEYCODE_MINUS:
                if (event.isShiftPressed()) {
                    stringBuilder.append("_");
                } else
                    stringBuilder.append("-");
                break;
            case KEYCODE_EQUALS:
                if (event.isShiftPressed()) {
                    stringBuilder.append("+");
                } else
                    stringBuilder.append("=");
                break;
            case KEYCODE_LEFT_BRACKET:
                if (event.isShiftPressed()) {
                    stringBuilder.append("{");
                } else
                    stringBuilder.append("[");
                break;
            case KEYCODE_RIGHT_BRACKET:
                if (event.isShiftPressed()) {
                    stringBuilder.append("}");
                } else
                    stringBuilder.append("]");
                break;
            case KEYCODE_BACKSLASH:
                if (event.isShiftPressed()) {
                    stringBuilder.append("|");
                } else
                    stringBuilder.append("\\");
                break;
            case KEYCODE_SEMICOLON:
                if (event.isShiftPressed()) {
                    stringBuilder.append(":");
                } else
                    stringBuilder.append(";");
                break;
            case KEYCODE_APOSTROPHE: // ' 符号
                if (event.isShiftPressed()) {
                    stringBuilder.append("\"");
                } else
                    stringBuilder.append("'");
                break;
            case KEYCODE_SLASH: // / 符号
                if (event.isShiftPressed()) {
                    stringBuilder.append("?");
                } else
                    stringBuilder.append("/");
                break;
            case KEYCODE_AT:
                stringBuilder.append("@");
                break;
            case KEYCODE_NUMPAD_DIVIDE: // 小键盘 /
                stringBuilder.append("/");
                break;
            case KEYCODE_NUMPAD_MULTIPLY: // 小键盘 *
                stringBuilder.append("*");
                break;
            case KEYCODE_NUMPAD_SUBTRACT: // 小键盘 -
                stringBuilder.append("-");
                break;
            case KEYCODE_NUMPAD_ADD: // 小键盘 +
                stringBuilder.append("+");
                break;
            case KEYCODE_NUMPAD_DOT:
                stringBuilder.append(".");
                break;
            case KEYCODE_NUMPAD_COMMA:
                stringBuilder.append(",");
                break;
            case KEYCODE_NUMPAD_EQUALS:
                stringBuilder.append("=");
                break;
            case KEYCODE_NUMPAD_LEFT_PAREN: // 小键盘 (
                stringBuilder.append("(");
                break;
            case KEYCODE_NUMPAD_RIGHT_PAREN: // 小键盘 ）
                stringBuilder.append(")");
                break;
            // An Enter-type key-up with an empty buffer falls through with isDone false, so an
            // ordinary Enter still reaches other handlers.
            case KEYCODE_ENTER:
            case KEYCODE_DPAD_CENTER:
            case KEYCODE_NUMPAD_ENTER:
                if (stringBuilder.length() > 0) {
                    String code = stringBuilder.toString();
                    XLog.Log.i("ScanGun", "scan code: " + code);
                    if (callBack != null)
                        callBack.onScanFinish(code);
                    // Cleared only after the callback has read the string, so the next scan starts
                    // empty.
                    stringBuilder.setLength(0);
                    isDone = true;
                }
                break;
        }
        // Keys that are not mapped append nothing and leave the buffer as it is, so a code
        // continues across them if they arrive within the interval.
        return isDone;
    }
}
