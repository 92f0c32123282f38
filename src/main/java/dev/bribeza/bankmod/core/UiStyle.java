/*
 * Lists the selectable bank screen styles, each with a stored id, a display label and a one-line
 * description, and fromId maps a saved id back to its style.
 */
package dev.bribeza.bankmod.core;

/** Appearance styles the player can choose between. */
public enum UiStyle {
    CURRENT("current", "Current", "The live bank as members have it today"),
    WALLET("wallet", "Wallet", "A phone banking app with a keypad, hold to pay and a live balance"),
    TELLER("teller", "Teller", "Talk to a bank teller who asks one question at a time"),
    CHEQUE("cheque", "Cheque Book", "Write cheques, fill deposit slips and stamp cash vouchers"),
    SIMPLE("simple", "Big & Simple", "Huge buttons and plain words, one step per screen"),
    /**
     * The id of REFINED is rework rather than its constant name, so saved values must use id() and
     * not name().
     */
    REFINED("rework", "Current, refined", "The familiar layout with its own page for every task and motion");

    private final String id;
    private final String label;
    private final String description;

    UiStyle(String id, String label, String description) {
        this.id = id;
        this.label = label;
        this.description = description;
    }

    public String id() {
        return id;
    }

    public String label() {
        return label;
    }

    public String description() {
        return description;
    }

    public static UiStyle fromId(String id) {
        for (UiStyle style : values()) {
            if (style.id.equals(id)) return style;
        }
        // An unknown id falls back to CURRENT, and so does a null id, because equals is called on
        // the stored id.
        return CURRENT;
    }
}
