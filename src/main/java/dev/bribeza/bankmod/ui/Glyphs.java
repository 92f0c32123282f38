/*
 * Draws the small shared pictures and text used across the bank screens. Item icons reuse a cached
 * ItemStack per Item and are drawn under a pushed, translated and scaled pose. A face shows the
 * player's skin when the connection knows the name, and otherwise a tinted monogram. words spells
 * a cent amount in cheque wording: spell walks groups of three digits and hands each one to
 * hundreds.
 */
package dev.bribeza.bankmod.ui;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Shared glyph rendering: item icons, player faces and cheque wording. */
final class Glyphs {
	/**
	 * Holds one stack per distinct Item, so repeated frames reuse it and do not build a new one;
	 * entries are never removed.
	 */
	private static final Map<Item, ItemStack> STACKS = new HashMap<>();
	// Monogram background tints, picked by a hash of the name so each name
	// always gets the same one.
	private static final int[] TINTS = {
		0xFF8A6D2F, 0xFF4F6E5A, 0xFF5A4F72, 0xFF7A4A3C, 0xFF3F5F74, 0xFF6E6638
	};

	private Glyphs() {}

	/** Renders an item's icon at the given scale. */
	static void item(GuiGraphicsExtractor g, Item item, int x, int y, float scale) {
		ItemStack stack = STACKS.computeIfAbsent(item, ItemStack::new);
		// The push and pop keep the translate and scale from affecting anything drawn later.
		g.pose().pushMatrix();
		g.pose().translate(x, y);
		g.pose().scale(scale, scale);
		g.item(stack, 0, 0);
		g.pose().popMatrix();
	}

	/** The player's skin face if they are online, otherwise a tinted monogram. */
	static void face(GuiGraphicsExtractor g, Font font, String name, int x, int y, int size) {
		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		// With no connection or a blank name, the lookup is skipped and the monogram is used.
		PlayerInfo info = connection == null || name == null || name.isBlank() ? null
				: connection.getPlayerInfo(name);
		if (info != null) {
			PlayerFaceExtractor.extractRenderState(g, info.getSkin(), x, y, size);
			g.outline(x - 1, y - 1, size + 2, size + 2, BankPalette.GOLD_DIM);
			return;
		}
		String cleaned = name == null ? "" : name.replace("#", "").trim();
		// "#" is removed first, so "#alex" shows "A"; a name that is empty after this shows "#".
		String shown = cleaned.isEmpty() ? "#" : cleaned.substring(0, 1).toUpperCase(Locale.ROOT);
		// Lowercasing gives "Alex" and "alex" the same tint, and floorMod keeps the index
		// non-negative when the hash is negative.
		int tint = TINTS[Math.floorMod(name == null ? 0 : name.toLowerCase(Locale.ROOT).hashCode(), TINTS.length)];
		g.fillGradient(x, y, x + size, y + size, tint, BankSkin.mix(tint, 0xFF0A0907, 0.45f));
		g.outline(x, y, size, size, BankPalette.GOLD_DIM);
		// Whole-number scale keeps the monogram aligned to screen pixels.
		float scale = Math.max(1, size / 12);
		// The glyph is 8 px tall times scale; for size 24 the scale is 2, so the top offset is (24
		// - 16) / 2 + 1 = 5.
		Motion.bigCentered(g, font, shown, x + size / 2, y + Math.round((size - 8f * scale) / 2f) + 1, scale,
				BankPalette.INK);
	}

	private static final String[] ONES = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
			"ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen",
			"nineteen"};
	private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty",
			"ninety"};
	private static final String[] SCALES = {"", "thousand", "million", "billion"};

	/** Cents rendered in cheque wording ("One hundred and 00/100"). */
	static String words(long cents) {
		// Zero and negative amounts give an empty string.
		if (cents <= 0) return "";
		long whole = cents / 100;
		// For example 12345 cents gives whole 123, "One hundred twenty three and 45/100"; 50 cents
		// gives "Zero and 50/100".
		String text = whole == 0 ? "zero" : spell(whole);
		text = Character.toUpperCase(text.charAt(0)) + text.substring(1);
		return text + " and " + String.format(Locale.ROOT, "%02d", cents % 100) + "/100";
	}

	private static String spell(long value) {
		StringBuilder out = new StringBuilder();
		// Each pass takes the lowest three digits; the loop covers four groups, up to billions.
		for (int scale = 0; value > 0 && scale < SCALES.length; scale++, value /= 1000) {
			int chunk = (int) (value % 1000);
			if (chunk > 0) {
				String part = hundreds(chunk) + (SCALES[scale].isEmpty() ? "" : " " + SCALES[scale]);
				// Groups are prepended, so 1002003 builds "three", then "two thousand three", then
				// "one million two thousand three"; empty groups add nothing.
				out.insert(0, out.length() == 0 ? part : part + " ");
			}
		}
		return out.toString();
	}

	/**
	 * Takes 1 to 999: 115 gives "one hundred fifteen" and 42 gives "forty two".
	 */
	private static String hundreds(int n) {
		StringBuilder out = new StringBuilder();
		if (n >= 100) {
			out.append(ONES[n / 100]).append(" hundred");
			n %= 100;
			if (n > 0) out.append(' ');
		}
		if (n >= 20) {
			out.append(TENS[n / 10]);
			if (n % 10 > 0) out.append(' ').append(ONES[n % 10]);
		} else if (n > 0) out.append(ONES[n]);
		return out.toString();
	}
}
