package com.midano.def;

/**
 * USB HID keyboard usage IDs, one byte per key as sent in an input report. Values at or above 0x80
 * wrap negative in a Java byte, hence the casts.
 */
public interface HIDDefs {
    byte HID_KEYBOARD_RESERVED		= (byte)0X0; // Reserved (no event indicated)(Note 1)
    byte HID_KEYBOARD_A				= (byte)0X4; // Keyboard a and A (Note 4)
    byte HID_KEYBOARD_B				= (byte)0X5; // Keyboard b and B
    byte HID_KEYBOARD_C				= (byte)0X6; // Keyboard c and C (Note 4)
    byte HID_KEYBOARD_D				= (byte)0X7; // Keyboard d and D
    byte HID_KEYBOARD_E				= (byte)0X8; // Keyboard e and E
    byte HID_KEYBOARD_F				= (byte)0X9; // Keyboard f and F
    byte HID_KEYBOARD_G				= (byte)0XA; // Keyboard g and G
    byte HID_KEYBOARD_H				= (byte)0XB; // Keyboard h and H
    byte HID_KEYBOARD_I				= (byte)0XC; // Keyboard i and I
    byte HID_KEYBOARD_J				= (byte)0XD; // Keyboard j and J
    byte HID_KEYBOARD_K				= (byte)0XE; // Keyboard k and K
    byte HID_KEYBOARD_L				= (byte)0XF; // Keyboard l and L
    byte HID_KEYBOARD_M				= (byte)0X10; // Keyboard m and M (Note 4)
    byte HID_KEYBOARD_N				= (byte)0X11; // Keyboard n and N
    byte HID_KEYBOARD_O				= (byte)0X12; // Keyboard o and O (Note 4)
    byte HID_KEYBOARD_P				= (byte)0X13; // Keyboard p and P (Note 4)
    byte HID_KEYBOARD_Q	        	= (byte)0X14; // Keyboard q and Q (Note 4)
    byte HID_KEYBOARD_R	        	= (byte)0X15; // Keyboard r and R
    byte HID_KEYBOARD_S	        	= (byte)0X16; // Keyboard s and S
    byte HID_KEYBOARD_T	        	= (byte)0X17; // Keyboard t and T
    byte HID_KEYBOARD_U	        	= (byte)0X18; // Keyboard u and U
    byte HID_KEYBOARD_V	        	= (byte)0X19; // Keyboard v and V (Note 4)
    byte HID_KEYBOARD_W	        	= (byte)0X1A; // Keyboard w and W (Note 4)
    byte HID_KEYBOARD_X	        	= (byte)0X1B; // Keyboard x and X (Note 4)
    byte HID_KEYBOARD_Y	        	= (byte)0X1C; // Keyboard y and Y (Note 4)
    byte HID_KEYBOARD_Z	        	= (byte)0X1D; // Keyboard z and Z (Note 4)

    byte HID_KEYBOARD_1	        	= (byte)0X1E; // Keyboard 1 and ! (Note 4)
    byte HID_KEYBOARD_2	        	= (byte)0X1F; // Keyboard 2 and @ (Note 4)
    byte HID_KEYBOARD_3	        	= (byte)0X20; // Keyboard 3 and # (Note 4)
    byte HID_KEYBOARD_4	        	= (byte)0X21; // Keyboard 4 and $ (Note 4)
    byte HID_KEYBOARD_5	        	= (byte)0X22; // Keyboard 5 and % (Note 4)
    byte HID_KEYBOARD_6	        	= (byte)0X23; // Keyboard 6 and ^ (Note 4)
    byte HID_KEYBOARD_7	        	= (byte)0X24; // Keyboard 7 and & (Note 4)
    byte HID_KEYBOARD_8	        	= (byte)0X25; // Keyboard 8 and * (Note 4)
    byte HID_KEYBOARD_9	        	= (byte)0X26; // Keyboard 9 and ( (Note 4)
    byte HID_KEYBOARD_0	        	= (byte)0X27; // Keyboard 0 and ) (Note 4)

    /**
     * 0x32 is absent here, so the punctuation run is not contiguous; do not compute codes by
     * offset across this gap.
     */
    byte HID_KEYBOARD_RETURN	    = (byte)0X28; // Keyboard Return (ENTER) (Note 5)
    byte HID_KEYBOARD_ESCAPE		= (byte)0X29; // Keyboard ESCAPE
    byte HID_KEYBOARD_DELETE		= (byte)0X2A; // Keyboard DELETE (Backspace) (Note 6)
    byte HID_KEYBOARD_TAB		    = (byte)0X2B; // Keyboard Tab
    byte HID_KEYBOARD_SPACEBAR		= (byte)0X2C; // Keyboard Spacebar
    byte HID_KEYBOARD_MINUS	        = (byte)0X2D; // Keyboard - and _ (Note 4)
    byte HID_KEYBOARD_EQUAL	        = (byte)0X2E; // Keyboard = and + (Note 4)
    byte HID_KEYBOARD_LEFT_BRKT	    = (byte)0X2F; // Keyboard [ and { (Note 4)
    byte HID_KEYBOARD_RIGHT_BRKT	= (byte)0X30; // Keyboard ] and } (Note 4)
    byte HID_KEYBOARD_BACK_SLASH	= (byte)0X31; // Keyboard \ and |
    byte HID_KEYBOARD_SEMI_COLON	= (byte)0X33; // Keyboard ; and : (Note 4)
    byte HID_KEYBOARD_SGL_QUOTE	    = (byte)0X34; // Keyboard ‘ and “ (Note 4)
    byte HID_KEYBOARD_GRV_ACCENT	= (byte)0X35; // Keyboard Grave Accent and Tilde (Note 4)
    byte HID_KEYBOARD_COMMA		    = (byte)0X36; // Keyboard , and < (Note 4)
    byte HID_KEYBOARD_DOT  			= (byte)0X37; // Keyboard . and > (Note 4)
    byte HID_KEYBOARD_FWD_SLASH		= (byte)0X38; // Keyboard / and ? (Note 4)
    byte HID_KEYBOARD_CAPS_LOCK		= (byte)0X39; // Keyboard Caps Lock (Note 7)
    byte HID_KEYBOARD_F1			= (byte)0X3A; // Keyboard F1
    byte HID_KEYBOARD_F2			= (byte)0X3B; // Keyboard F2
    byte HID_KEYBOARD_F3			= (byte)0X3C; // Keyboard F3
    byte HID_KEYBOARD_F4			= (byte)0X3D; // Keyboard F4
    byte HID_KEYBOARD_F5			= (byte)0X3E; // Keyboard F5
    byte HID_KEYBOARD_F6			= (byte)0X3F; // Keyboard F6
    byte HID_KEYBOARD_F7			= (byte)0X40; // Keyboard F7
    byte HID_KEYBOARD_F8			= (byte)0X41; // Keyboard F8
    byte HID_KEYBOARD_F9			= (byte)0X42; // Keyboard F9
    byte HID_KEYBOARD_F10			= (byte)0X43; // Keyboard F10
    byte HID_KEYBOARD_F11			= (byte)0X44; // Keyboard F11
    byte HID_KEYBOARD_F12			= (byte)0X45; // Keyboard F12
    byte HID_KEYBOARD_PRNT_SCREEN	= (byte)0X46; // Keyboard PrintScreen
    byte HID_KEYBOARD_SCROLL_LOCK	= (byte)0X47; // Keyboard Scroll Lock (Note 7)
    byte HID_KEYBOARD_PAUSE	        = (byte)0X48; // Keyboard Pause
    byte HID_KEYBOARD_INSERT		= (byte)0X49; // Keyboard Insert
    byte HID_KEYBOARD_HOME			= (byte)0X4A; // Keyboard Home
    byte HID_KEYBOARD_PAGE_UP	    = (byte)0X4B; // Keyboard Page Up
    byte HID_KEYBOARD_DELETE_FWD	= (byte)0X4C; // Keyboard Delete Forward
    byte HID_KEYBOARD_END			= (byte)0X4D; // Keyboard End
    byte HID_KEYBOARD_PAGE_DOWN		= (byte)0X4E; // Keyboard Page Down
    byte HID_KEYBOARD_RIGHT_ARROW	= (byte)0X4F; // Keyboard Right Arrow
    byte HID_KEYBOARD_LEFT_ARROW	= (byte)0X50; // Keyboard Left Arrow
    byte HID_KEYBOARD_DOWN_ARROW	= (byte)0X51; // Keyboard Down Arrow
    byte HID_KEYBOARD_UP_ARROW	    = (byte)0X52; // Keyboard Up Arrow (Note 8)
    byte HID_KEYBPAD_NUM_LOCK		= (byte)0X53; // Keypad Num Lock and Clear (Note 7)
    byte HID_KEYBPAD_DIVIDE	        = (byte)0X54; // Keypad /
    byte HID_KEYBOARD_MULTIPLY		= (byte)0X55; // Keypad *
    byte HID_KEYBOARD_SUBTRACT		= (byte)0X56; // Keypad -
    byte HID_KEYBPAD_ADD	        = (byte)0X57; // Keypad +
    byte HID_KEYBPAD_ENTER	        = (byte)0X58; // Keypad Enter
    byte HID_KEYBPAD_1	        	= (byte)0X59; // Keypad 1 and End
    byte HID_KEYBPAD_2	        	= (byte)0X5A; // Keypad 2 and Down Arrow
    byte HID_KEYBPAD_3	        	= (byte)0X5B; // Keypad 3 and PageDn
    byte HID_KEYBPAD_4	        	= (byte)0X5C; // Keypad 4 and Left Arrow
    byte HID_KEYBPAD_5	        	= (byte)0X5D; // Keypad 5
    byte HID_KEYBPAD_6	        	= (byte)0X5E; // Keypad 6 and Right Arrow
    byte HID_KEYBPAD_7	        	= (byte)0X5F; // Keypad 7 and Home
    byte HID_KEYBPAD_8	        	= (byte)0X60; // Keypad 8 and Up Arrow
    byte HID_KEYBPAD_9	        	= (byte)0X61; // Keypad 9 and Page Up
    byte HID_KEYBPAD_0	        	= (byte)0X62; // Keypad 0 and Insert
    byte HID_KEYBPAD_DOT	        = (byte)0X63; // Keypad . and Delete

    /**
     * Modifier usages 0xE0-0xE7. In a boot report these travel as bits of byte 0, not as key
     * codes, so see the bit flags below.
     */
    byte HID_KEYBOARD_LEFT_CTRL	    = (byte)0XE0; // Keyboard LeftControl
    byte HID_KEYBOARD_LEFT_SHIFT	= (byte)0XE1; // Keyboard LeftShift
    byte HID_KEYBOARD_LEFT_ALT	    = (byte)0XE2; // Keyboard LeftAlt
    byte HID_KEYBOARD_LEFT_GUI	    = (byte)0XE3; // Keyboard Left GUI (Note 10)
    byte HID_KEYBOARD_RIGHT_CTRL	= (byte)0XE4; // Keyboard RightControl
    byte HID_KEYBOARD_RIGHT_SHIFT	= (byte)0XE5; // Keyboard RightShift
    byte HID_KEYBOARD_RIGHT_ALT	    = (byte)0XE6; // Keyboard Right Alt
    byte HID_KEYBOARD_RIGHT_GUI	    = (byte)0XE7; // Keyboard Right GUI (Note 10)

    /**
     * Stored as signed bytes: 0x80 and 0x81 read back as -128 and -127, so compare with byte
     * constants rather than ints.
     */
    byte HID_KEYBOARD_VOLUME_UP		= (byte)0X80;
    byte HID_KEYBOARD_VOLUME_DOWN	= (byte)0X81;
    byte HID_KEYBOARD_MUTE			= (byte)0X7F;

    // Modifier bit flags
    byte LEFT_CTRL                  = (1 << 0);
    /**
     * Bit positions follow the modifier usages: usage 0xE0+n maps to bit n. Bits 3 and 7 (the GUI
     * keys) have no constant here.
     */
    byte LEFT_SHIFT                 = (1 << 1);
    byte LEFT_ALT                   = (1 << 2);
    byte RIGHT_CTRL                 = (1 << 4);
    byte RIGHT_SHIFT                = (1 << 5);
    byte RIGHT_ALT                  = (1 << 6);
    /**
     * Zero means no modifier bits set.
     */
    byte LEFT_                      =   0;


}
