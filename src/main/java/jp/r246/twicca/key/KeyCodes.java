/*
 * Packs a key press into one int and turns that int back into text for display. encodeKeyEvent
 * sets one bit per held modifier (Shift, Alt, Sym) and ORs the key code into the low 16 bits only
 * when KEY_NAMES lists it. describeKey reverses this using the same flags and table. The static
 * block fills KEY_NAMES once at class load, so a key is recognised by both methods exactly when it
 * is listed there.
 */
package jp.r246.twicca.key;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

public final class KeyCodes {
	/**
	 * Raw map from boxed key code to display name; put and containsKey both autobox the int to
	 * Integer, so int lookups find the int keys stored here.
	 */
	private static Map KEY_NAMES = new HashMap();
	/**
	 * The modifier bits are 0x10000, 0x20000 and 0x40000, all above the 0xFFFF key-code mask, so a
	 * flag never overlaps a key code below 0x10000.
	 */
	private static int SHIFT_FLAG = 0x10000;
	private static int ALT_FLAG = 0x20000;
	private static int SYM_FLAG = 0x40000;

	static {
		// Only keys listed here can be encoded; any other key, such as Back, the D-pad or a lone
		// modifier, encodes to flag bits only with zero in the low 16 bits.
		KEY_NAMES.put(KeyEvent.KEYCODE_SOFT_LEFT, "Soft Left");
		KEY_NAMES.put(KeyEvent.KEYCODE_SOFT_RIGHT, "Soft Right");
		KEY_NAMES.put(KeyEvent.KEYCODE_0, "0");
		KEY_NAMES.put(KeyEvent.KEYCODE_1, "1");
		KEY_NAMES.put(KeyEvent.KEYCODE_2, "2");
		KEY_NAMES.put(KeyEvent.KEYCODE_3, "3");
		KEY_NAMES.put(KeyEvent.KEYCODE_4, "4");
		KEY_NAMES.put(KeyEvent.KEYCODE_5, "5");
		KEY_NAMES.put(KeyEvent.KEYCODE_6, "6");
		KEY_NAMES.put(KeyEvent.KEYCODE_7, "7");
		KEY_NAMES.put(KeyEvent.KEYCODE_8, "8");
		KEY_NAMES.put(KeyEvent.KEYCODE_9, "9");
		KEY_NAMES.put(KeyEvent.KEYCODE_STAR, "*");
		KEY_NAMES.put(KeyEvent.KEYCODE_POUND, "#");
		KEY_NAMES.put(KeyEvent.KEYCODE_VOLUME_UP, "Volume up");
		KEY_NAMES.put(KeyEvent.KEYCODE_VOLUME_DOWN, "Volume down");
		KEY_NAMES.put(KeyEvent.KEYCODE_POWER, "Power");
		KEY_NAMES.put(KeyEvent.KEYCODE_CAMERA, "Camera");
		KEY_NAMES.put(KeyEvent.KEYCODE_CLEAR, "Clear");
		KEY_NAMES.put(KeyEvent.KEYCODE_A, "A");
		KEY_NAMES.put(KeyEvent.KEYCODE_B, "B");
		KEY_NAMES.put(KeyEvent.KEYCODE_C, "C");
		KEY_NAMES.put(KeyEvent.KEYCODE_D, "D");
		KEY_NAMES.put(KeyEvent.KEYCODE_E, "E");
		KEY_NAMES.put(KeyEvent.KEYCODE_F, "F");
		KEY_NAMES.put(KeyEvent.KEYCODE_G, "G");
		KEY_NAMES.put(KeyEvent.KEYCODE_H, "H");
		KEY_NAMES.put(KeyEvent.KEYCODE_I, "I");
		KEY_NAMES.put(KeyEvent.KEYCODE_J, "J");
		KEY_NAMES.put(KeyEvent.KEYCODE_K, "K");
		KEY_NAMES.put(KeyEvent.KEYCODE_L, "L");
		KEY_NAMES.put(KeyEvent.KEYCODE_M, "M");
		KEY_NAMES.put(KeyEvent.KEYCODE_N, "N");
		KEY_NAMES.put(KeyEvent.KEYCODE_O, "O");
		KEY_NAMES.put(KeyEvent.KEYCODE_P, "P");
		KEY_NAMES.put(KeyEvent.KEYCODE_Q, "Q");
		KEY_NAMES.put(KeyEvent.KEYCODE_R, "R");
		KEY_NAMES.put(KeyEvent.KEYCODE_S, "S");
		KEY_NAMES.put(KeyEvent.KEYCODE_T, "T");
		KEY_NAMES.put(KeyEvent.KEYCODE_U, "U");
		KEY_NAMES.put(KeyEvent.KEYCODE_V, "V");
		KEY_NAMES.put(KeyEvent.KEYCODE_W, "W");
		KEY_NAMES.put(KeyEvent.KEYCODE_X, "X");
		KEY_NAMES.put(KeyEvent.KEYCODE_Y, "Y");
		KEY_NAMES.put(KeyEvent.KEYCODE_Z, "Z");
		KEY_NAMES.put(KeyEvent.KEYCODE_COMMA, "Comma");
		KEY_NAMES.put(KeyEvent.KEYCODE_PERIOD, "Periof");
		KEY_NAMES.put(KeyEvent.KEYCODE_TAB, "Tab");
		KEY_NAMES.put(KeyEvent.KEYCODE_SPACE, "Space");
		KEY_NAMES.put(KeyEvent.KEYCODE_EXPLORER, "Explorer");
		KEY_NAMES.put(KeyEvent.KEYCODE_ENVELOPE, "Envelope");
		KEY_NAMES.put(KeyEvent.KEYCODE_ENTER, "Enter");
		KEY_NAMES.put(KeyEvent.KEYCODE_DEL, "Del");
		KEY_NAMES.put(KeyEvent.KEYCODE_GRAVE, "`");
		KEY_NAMES.put(KeyEvent.KEYCODE_MINUS, "-");
		KEY_NAMES.put(KeyEvent.KEYCODE_EQUALS, "=");
		KEY_NAMES.put(KeyEvent.KEYCODE_LEFT_BRACKET, "[");
		KEY_NAMES.put(KeyEvent.KEYCODE_RIGHT_BRACKET, "]");
		KEY_NAMES.put(KeyEvent.KEYCODE_BACKSLASH, "\\");
		KEY_NAMES.put(KeyEvent.KEYCODE_SEMICOLON, ";");
		KEY_NAMES.put(KeyEvent.KEYCODE_APOSTROPHE, "'");
		KEY_NAMES.put(KeyEvent.KEYCODE_SLASH, "/");
		KEY_NAMES.put(KeyEvent.KEYCODE_AT, "@");
		KEY_NAMES.put(KeyEvent.KEYCODE_NUM, "NUM");
		KEY_NAMES.put(KeyEvent.KEYCODE_HEADSETHOOK, "Headset hook");
		KEY_NAMES.put(KeyEvent.KEYCODE_FOCUS, "Focus");
		KEY_NAMES.put(KeyEvent.KEYCODE_PLUS, "+");
		KEY_NAMES.put(KeyEvent.KEYCODE_NOTIFICATION, "Notification");
		KEY_NAMES.put(KeyEvent.KEYCODE_SEARCH, "Search");
		KEY_NAMES.put(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "Media Play/Pause");
		KEY_NAMES.put(KeyEvent.KEYCODE_MEDIA_STOP, "Media Stop");
		KEY_NAMES.put(KeyEvent.KEYCODE_MEDIA_NEXT, "Media Next");
		KEY_NAMES.put(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "Media Previews");
		KEY_NAMES.put(KeyEvent.KEYCODE_MEDIA_REWIND, "Media Rewind");
		KEY_NAMES.put(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, "Media Fast Fowerd");
		KEY_NAMES.put(KeyEvent.KEYCODE_MUTE, "Mute");
		KEY_NAMES.put(KeyEvent.KEYCODE_PAGE_UP, "Page Up");
		KEY_NAMES.put(KeyEvent.KEYCODE_PAGE_DOWN, "Page Down");
		KEY_NAMES.put(KeyEvent.KEYCODE_PICTSYMBOLS, "Pict symbols");
		KEY_NAMES.put(KeyEvent.KEYCODE_SWITCH_CHARSET, "Switch charset");
		KEY_NAMES.put(KeyEvent.KEYCODE_BUTTON_A, "Button A");
		KEY_NAMES.put(KeyEvent.KEYCODE_BUTTON_B, "Button B");
		KEY_NAMES.put(KeyEvent.KEYCODE_BUTTON_C, "Button C");
		KEY_NAMES.put(KeyEvent.KEYCODE_BUTTON_X, "Button X");
		KEY_NAMES.put(KeyEvent.KEYCODE_BUTTON_Y, "Button Y");
		KEY_NAMES.put(KeyEvent.KEYCODE_BUTTON_Z, "Button Z");
		KEY_NAMES.put(KeyEvent.KEYCODE_BUTTON_L1, "Button L1");
		KEY_NAMES.put(KeyEvent.KEYCODE_BUTTON_R1, "Button R1");
		KEY_NAMES.put(KeyEvent.KEYCODE_BUTTON_L2, "Button L2");
		KEY_NAMES.put(KeyEvent.KEYCODE_BUTTON_R2, "Button R2");
		KEY_NAMES.put(KeyEvent.KEYCODE_BUTTON_THUMBL, "Button L3");
		KEY_NAMES.put(KeyEvent.KEYCODE_BUTTON_THUMBR, "Button R3");
		KEY_NAMES.put(KeyEvent.KEYCODE_BUTTON_START, "Button Start");
		KEY_NAMES.put(KeyEvent.KEYCODE_BUTTON_SELECT, "Button Select");
		KEY_NAMES.put(KeyEvent.KEYCODE_BUTTON_MODE, "Button Mode");
	}

	/**
	 * Example: Shift held while pressing A gives 0x10000 | KEYCODE_A (29) = 0x1001D, or 65565. No
	 * modifiers and an unlisted key give 0.
	 */
	public static int encodeKeyEvent(KeyEvent event) {
		int ret = 0;
		if(event.isShiftPressed()) ret |= SHIFT_FLAG;
		if(event.isAltPressed()) ret |= ALT_FLAG;
		if(event.isSymPressed()) ret |= SYM_FLAG;
		int keyCode = event.getKeyCode();
		// Callers test encoded & 0xFFFF to tell a recognised key from a bare modifier.
		if(KEY_NAMES.containsKey(keyCode)) ret |= keyCode;
		return ret;
	}

	/**
	 * Labels in the order Shift, Alt, Sym, then the key name, so 65565 gives "Shift + A". An input
	 * of 0 gives an empty string, and flags with an unlisted code give only the prefixes, such as
	 * "Shift + ".
	 */
	public static String describeKey(int encoded) {
		StringBuffer desc = new StringBuffer();
		if((encoded & SHIFT_FLAG) > 0) desc.append("Shift + ");
		if((encoded & ALT_FLAG) > 0) desc.append("Alt + ");
		if((encoded & SYM_FLAG) > 0) desc.append("Sym + ");
		int keyCode = encoded & 0xFFFF;
		if(KEY_NAMES.containsKey(keyCode)) {
			desc.append((String) KEY_NAMES.get(keyCode));
		}
		return desc.toString();
	}
}
