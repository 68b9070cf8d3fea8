/*
 * Normalises the device screen size once in the constructor, records in isSupportedScreen whether
 * the intermediate height landed on one of four values, and then fixes the shared canvas size at
 * 320×240. mapKeyCode turns raw key codes into small action numbers or Canvas KEY_ constants. It
 * applies its first group of mappings only when isSupportedScreen is set. actionToFlag turns those
 * results into single-bit flags so several keys can be combined in one int. All state is static,
 * so the constructor must run before mapKeyCode can take the screen-dependent branch.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas2 extends Canvas {
    static boolean leftPressed, rightPressed, firePressed; // 左、右、确定键按住
    static boolean isMultiTouch,
            isQwertyKeypad,
            isFullKeypad;

    static Random random = new Random();
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Width of one wide CJK glyph; cellWidth adds 2 px of spacing to it.
     */
    static int charWidth = font.stringWidth("宽");
    static int fontHeight = font.getHeight();
    /**
     * A quarter of the font height is added as leading; integer division means a 13 px font gives
     * 13 + 3 = 16.
     */
    static int lineHeight = fontHeight + fontHeight / 4;
    static int cellWidth = charWidth + 2;
    static int screenWidth;
    static int screenHeight; // 游戏画布的宽高
    /**
     * Set only by the constructor; until it runs, mapKeyCode skips its first switch.
     */
    private static boolean isSupportedScreen;


    public GameCanvas2() {
        super.setFullScreenMode(true);

        screenWidth = super.getWidth();
        screenHeight = super.getHeight();
        // 统一调整
        if (screenWidth == 176 && screenHeight == 144) {
            screenHeight = 208;
        }

        if (screenHeight == 144 && screenWidth == 128) {
            screenHeight = 160;
        }

        // Worked example: a 176×179 screen becomes 205 here and is marked supported below, while
        // 176×180 falls into the 161–207 band and becomes 204.
        if (screenHeight == 179) {
            screenHeight = 205;
        } else {
            if (screenHeight > 160 && screenHeight < 208) {
                screenHeight = 204;
            }
        }

        if (screenHeight > 128 && screenHeight <= 150) {
            screenHeight = 149;
        }

        if (screenHeight == 127) {
            screenHeight = 128;
        }

        if (screenHeight < 127) {
            screenHeight = 116;
        }

        // Supported status is taken from the normalised height before the final override below.
        if (screenHeight == 204 || screenHeight == 205 || screenHeight == 149 || screenHeight == 116) {
            isSupportedScreen = true;
        }

        // This 320 is overwritten two lines later, so the final size is 320×240 on every device.
        if (screenWidth >= 240) {
            screenHeight = 320;
        }
        // 最后固定成320*240
        screenWidth = 320;
        screenHeight = 240;
    }

    public static int mapKeyCode(int keyCode) {
        // Negative and positive codes are treated alike, and a code matching no case is returned
        // as its absolute value.
        int abs = Math.abs(keyCode);
        if (isSupportedScreen) {
            switch (abs) {
                case 1:
                    return 1;
                case 2:
                    return 3;
                case 5:
                    return 4;
                case 6:
                    return 2;
            }
        }

        // These mappings apply on every screen; on a supported screen codes 1, 2, 5 and 6 have
        // already returned.
        switch (abs) {
            case 10:
            case 21:
                return 7;
            case 11:
            case 22:
                return 6;
            case 20:
                return 5;
        }

        // The remaining listed codes become Canvas keypad constants, so callers can handle them
        // like real numeric keys.
        switch (abs) {
            case 98:
                return KEY_NUM8;
            case 102:
                return KEY_NUM4;
            case 103:
                return KEY_NUM5;
            case 104:
                return KEY_NUM6;
            case 106:
                return KEY_POUND;
            case 109:
                return KEY_NUM0;
            case 110:
                return KEY_NUM9;
            case 114:
                return KEY_NUM1;
            case 116:
                return KEY_NUM2;
            case 117:
                return KEY_STAR;
            case 118:
                return KEY_NUM7;
            case 121:
                return KEY_NUM3;
            default:
                return abs;
        }
    }

    // 把按键值转换为按键标志位
    public static int actionToFlag(int action) {
        // Each result is a distinct power of two, so flags from several keys can be ORed into one
        // mask. Actions 1–5 share a bit with a keypad constant (1 with KEY_NUM2, 2 with KEY_NUM8,
        // and so on), and unknown values give 0.
        switch (action) {
            case 1:
            case KEY_NUM2:
                return 1;
            case 2:
            case KEY_NUM8:
                return 16;
            case 3:
            case KEY_NUM4:
                return 64;
            case 4:
            case KEY_NUM6:
                return 4;
            case 5:
            case KEY_NUM5:
                return 256;

            case 6:
                return 4096;
            case 7:
                return 8192;
            case KEY_POUND:
                return 512;
            case KEY_STAR:
                return 2048;
            case KEY_NUM0:
                return 1024;
            case KEY_NUM1:
                return 128;
            case KEY_NUM3:
                return 2;
            case KEY_NUM7:
                return 32;
            case KEY_NUM9:
                return 8;

            default:
                return 0;
        }
    }

    protected void paint(Graphics g) {
    }
}
