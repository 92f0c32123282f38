package dev.bribeza.bankmod.ui;

import java.util.function.IntPredicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Text fields that only hold the characters their purpose allows: a recipient
 * holds a name, an amount holds digits. Characters are filtered as they are
 * inserted, and each kind of field has its own length limit.
 */
final class Inputs {
	private Inputs() {}

	/** Edit box that drops disallowed characters from everything inserted or set. */
	private static final class Box extends EditBox {
		private final IntPredicate allowed;
		private final Font hintFont;

		Box(Font font, int x, int y, int width, int height, Component hint, IntPredicate allowed) {
			super(font, x, y, width, height, hint);
			this.allowed = allowed;
			hintFont = font;
		}

		/** Clips long hints to the field's inner width. */
		@Override
		public void setHint(Component hint) {
			// hintFont is still null if setHint runs during the super constructor, before this
			// constructor assigns it.
			if (hintFont == null) {
				super.setHint(hint);
				return;
			}
			super.setHint(Component.literal(BankSkin.clip(hintFont, hint.getString(),
					Math.max(0, getInnerWidth() - 2))).withStyle(hint.getStyle()));
		}

		/** Clips rendering to the field itself so scrolled text does not overhang it. */
		@Override
		public void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
			// The two pixels of slack above and below keep the border and cursor from being cut.
			g.enableScissor(getX(), getY() - 2, getRight(), getBottom() + 2);
			super.extractWidgetRenderState(g, mx, my, delta);
			g.disableScissor();
		}

		/**
		 * A null input becomes empty, and disallowed code points are removed rather than rejecting
		 * the whole text.
		 */
		private String keep(String text) {
			if (text == null) return "";
			StringBuilder out = new StringBuilder(text.length());
			text.codePoints().filter(allowed).forEach(out::appendCodePoint);
			return out.toString();
		}

		/** The chokepoint: every keystroke and every paste passes through it. */
		@Override
		public void insertText(String text) {
			super.insertText(keep(text));
		}

		@Override
		public void setValue(String text) {
			super.setValue(keep(text));
		}
	}

	/** Names and account numbers: ASCII letters, digits, '_' and '#'. */
	private static boolean who(int c) {
		// The c < 128 check matters because isLetterOrDigit also accepts non-ASCII letters and
		// digits.
		return c < 128 && (Character.isLetterOrDigit(c) || c == '_' || c == '#');
	}

	/** Digits, the separators ',' and '.', and the dollar sign. */
	private static boolean amount(int c) {
		return (c >= '0' && c <= '9') || c == ',' || c == '.' || c == '$';
	}

	/** Codes: ASCII letters, digits, dashes and spaces. */
	private static boolean code(int c) {
		return c < 128 && (Character.isLetterOrDigit(c) || c == '-' || c == ' ');
	}

	/** Notes take anything except the formatting code sign, control and format characters. */
	private static boolean note(int c) {
		// 167 is '§', the sign that starts a Minecraft formatting code.
		return c != 167 && !Character.isISOControl(c) && Character.getType(c) != Character.FORMAT;
	}

	static EditBox box(Font font, int x, int y, int width, int height, String hint) {
		IntPredicate allowed;
		int max;
		// The field kind is chosen by its translation key. Any key not listed becomes a note
		// field.
		switch (hint) {
			case "bankmod.pay.to", "bankmod.requests.from" -> {
				allowed = Inputs::who;
				max = 32;
			}
			case "bankmod.pay.amount" -> {
				allowed = Inputs::amount;
				max = 16;
			}
			case "bankmod.code.box" -> {
				allowed = Inputs::code;
				max = 7;
			}
			default -> {
				allowed = Inputs::note;
				max = 80;
			}
		}
		Box box = new Box(font, x, y, width, height, Component.translatable(hint), allowed);
		box.setMaxLength(max);
		return box;
	}

}
