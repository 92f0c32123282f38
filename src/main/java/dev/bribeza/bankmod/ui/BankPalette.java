/*
 * Holds the ARGB color constants shared by the bank screens, in three groups: surfaces and edges,
 * gold accents, and text and status colors. The top byte is alpha, so the ground, panel and inset
 * colors are slightly see-through, while HIGHLIGHT and SHADOW are mostly transparent.
 */
package dev.bribeza.bankmod.ui;

/** Shared ARGB colors of the bank screens. */
final class BankPalette {
    static final int GROUND = 0xF40A0907;
    static final int GROUND_TOP = 0xF4110E0A;
    static final int GROUND_BOTTOM = 0xF4060504;
    static final int PANEL = 0xF512100B;
    static final int PANEL_TOP = 0xF51A1710;
    /**
     * RAISED has the same value as PANEL_TOP.
     */
    static final int RAISED = 0xF51A1710;
    static final int RAISED_HOVER = 0xF5262116;
    static final int INSET = 0xF20E0D09;
    static final int INSET_HOVER = 0xF2161410;
    static final int EDGE = 0xC44A4028;
    static final int EDGE_SOFT = 0x88382F1E;
    static final int HIGHLIGHT = 0x14F3E3B0;
    static final int SHADOW = 0x50000000;

    static final int GOLD = 0xFFC9B36B;
    static final int GOLD_BRIGHT = 0xFFDBC967;
    static final int GOLD_DIM = 0xFF6F6237;
    static final int GOLD_FILL = 0xFFB9A35C;
    static final int GOLD_FILL_HOVER = 0xFFD2BD70;
    static final int GOLD_INK = 0xFF14110A;

    static final int INK = 0xFFDED6C2;
    static final int MUTED = 0xFF918978;
    static final int FAINT = 0xFF5E584B;
    static final int SUCCESS = 0xFF57AB7D;
    static final int SUCCESS_TRACK = 0xFF27503A;
    static final int WARNING = 0xFFDD8A3A;
    static final int DANGER = 0xFFE0574A;

    /**
     * Private constructor, since the class holds only constants.
     */
    private BankPalette() {
    }
}
