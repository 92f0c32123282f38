// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.world.item;

/**
 * Only fifteen items exist in this stub, each a bare id with no registry; the game's Items class
 * declares and registers every vanilla item.
 */
public final class Items {
    public static final Item BOOK = new Item("minecraft:book");
    public static final Item BUNDLE = new Item("minecraft:bundle");
    public static final Item CHEST = new Item("minecraft:chest");
    public static final Item CLOCK = new Item("minecraft:clock");
    public static final Item COMPASS = new Item("minecraft:compass");
    public static final Item EMERALD = new Item("minecraft:emerald");
    public static final Item ENDER_CHEST = new Item("minecraft:ender_chest");
    public static final Item GOLD_BLOCK = new Item("minecraft:gold_block");
    public static final Item GOLD_INGOT = new Item("minecraft:gold_ingot");
    public static final Item GOLD_NUGGET = new Item("minecraft:gold_nugget");
    public static final Item GRASS_BLOCK = new Item("minecraft:grass_block");
    public static final Item MAP = new Item("minecraft:map");
    public static final Item NAME_TAG = new Item("minecraft:name_tag");
    public static final Item PAPER = new Item("minecraft:paper");
    public static final Item WRITABLE_BOOK = new Item("minecraft:writable_book");

    private Items() {
    }
}
