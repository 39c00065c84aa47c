// Stand-in for the game server (the real game server cannot be had here): module 0x04, the bag
// and item descriptions.
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Module 0x04 (GameContext.buildPacket / handlePacket).
 *
 * 0x04000100 (empty) -> 0x04000180 the 36 bag slots; 0x04000200 (empty) -> 0x04000280 the same
 *   (the client then opens the bag view). Slot: short iconId, byte kind, byte count, str name,
 *   byte quality, short itemTypeId, byte align, byte state; empty slot 0,0,0,"",0,0,0,0.
 * 0x04000C00 short itemTypeId -> 0x04000C80 str name, str description.
 *
 * Each character's bag (36 slots, GameChar.data "bag") starts with a few items. Other modules
 * (mail, auction, shop) move items with bag / take / give / sendBag below.
 */
public final class BagModule implements Module {
    public static final int SLOTS = 36;

    /** One bag item (a stack). */
    public static final class Item {
        public int icon;
        public int kind;
        public int count;
        public String name;
        public int quality;
        public int type;
        public int align;
        public int state;

        /** A stack of count items of a catalogue type (null when the type is unknown). */
        public static Item of(int type, int count) {
            Kind k = CATALOG.get(type);
            if (k == null) {
                return null;
            }
            Item i = new Item();
            i.icon = type;
            i.kind = k.kind;
            i.count = count;
            i.name = k.name;
            i.quality = k.quality;
            i.type = type;
            i.state = k.bound ? 1 : 0;
            return i;
        }

        /** A copy holding count items. */
        public Item copy(int count) {
            Item i = new Item();
            i.icon = icon;
            i.kind = kind;
            i.count = count;
            i.name = name;
            i.quality = quality;
            i.type = type;
            i.align = align;
            i.state = state;
            return i;
        }

        /** Bound (state low nibble 1, ItemGrid.isBound) or locked (align 1): no mail, no auction. */
        public boolean tradable() {
            return (state & 0x0F) != 1 && align != 1;
        }

        /** Written in the slot layout of 0x0B000480 / 0x04000180. */
        public Out write(Out o) {
            return o.sh(icon).b(kind).b(count).str(name).b(quality).sh(type).b(align).b(state);
        }

        /** The empty slot. */
        public static Out writeEmpty(Out o) {
            return o.sh(0).b(0).b(0).str("").b(0).sh(0).b(0).b(0);
        }
    }

    /** A catalogue entry: what an item type is called and does. */
    public static final class Kind {
        public final String name;
        public final String description;
        public final int quality;
        public final int kind;
        public final boolean bound;

        Kind(String name, String description, int quality, int kind, boolean bound) {
            this.name = name;
            this.description = description;
            this.quality = quality;
            this.kind = kind;
            this.bound = bound;
        }
    }

    /**
     * Item types by id (ItemGrid.categoryOf: 101..122 equipment, shown without a count; 201 and 221..232
     * usable, shown with their count). The shop's rows use these ids.
     */
    public static final Map<Integer, Kind> CATALOG = new LinkedHashMap<>();

    static {
        CATALOG.put(101, new Kind("铁剑", "武器，攻击+10。", 1, 1, false));
        CATALOG.put(115, new Kind("布衣", "衣服，防御+5。", 0, 1, false));
        CATALOG.put(120, new Kind("新手戒指", "饰品，生命+20。绑定物品，不能交易。", 2, 1, true));
        CATALOG.put(201, new Kind("回城卷轴", "使用后回到城镇。", 0, 3, false));
        CATALOG.put(221, new Kind("小红药", "恢复50点生命。", 0, 2, false));
        CATALOG.put(222, new Kind("小蓝药", "恢复30点法力。", 0, 2, false));
        CATALOG.put(223, new Kind("大红药", "恢复200点生命。", 1, 2, false));
        CATALOG.put(224, new Kind("大蓝药", "恢复120点法力。", 1, 2, false));
        CATALOG.put(211, new Kind("经验丹", "使用后获得100点经验。", 2, 4, false));
        CATALOG.put(310, new Kind("千里传音", "向全服玩家发送一条消息。", 3, 2, false));
    }

    /** The starting bag of a new character: type, count. */
    private static final int[][] START = {{101, 1}, {115, 1}, {120, 1}, {221, 5}, {222, 5}, {201, 2}};

    @Override
    public boolean handle(Session s, int cmd, DataInputStream in) throws IOException {
        switch (cmd) {
            case 0x04000100:
            case 0x04000200:
                if (s.character != null) {
                    s.send(cmd + 0x80, contents(s.character));
                }
                return true;
            case 0x04000C00: {
                int type = in.readShort();
                Kind k = CATALOG.get(type);
                s.send(0x04000C80, new Out().str(k == null ? "未知物品" : k.name).str(k == null ? "" : k.description));
                return true;
            }
            default:
                return false;
        }
    }

    /** The character's 36 slots (null = empty); a new character gets the starting items. */
    public static Item[] bag(GameChar c) {
        return c.state("bag", () -> {
            Item[] bag = new Item[SLOTS];
            for (int i = 0; i < START.length; i++) {
                bag[i] = Item.of(START[i][0], START[i][1]);
            }
            return bag;
        });
    }

    /**
     * Takes count items from a slot: returns them as a new stack, or null (and changes nothing)
     * when the slot is empty, holds fewer, or count < 1. An emptied slot becomes empty.
     */
    public static Item take(GameChar c, int slot, int count) {
        Item[] bag = bag(c);
        if (slot < 0 || slot >= SLOTS || bag[slot] == null || count < 1 || bag[slot].count < count) {
            return null;
        }
        Item taken = bag[slot].copy(count);
        bag[slot].count -= count;
        if (bag[slot].count == 0) {
            bag[slot] = null;
        }
        return taken;
    }

    /**
     * Puts a stack into the bag: onto a stack of the same type (up to 99) if there is one, else
     * into the first empty slot. Returns false (and changes nothing) when the bag is full.
     */
    public static boolean give(GameChar c, Item item) {
        Item[] bag = bag(c);
        for (int i = 0; i < SLOTS; i++) {
            if (bag[i] != null && bag[i].type == item.type && bag[i].state == item.state
                    && bag[i].count + item.count <= 99 && item.kind != 1) {
                bag[i].count += item.count;
                return true;
            }
        }
        for (int i = 0; i < SLOTS; i++) {
            if (bag[i] == null) {
                bag[i] = item.copy(item.count);
                return true;
            }
        }
        return false;
    }

    /** Sends the bag contents (0x04000180) to the character's client if it is online. */
    public static void sendBag(GameChar c) {
        World.sendTo(c, 0x04000180, contents(c));
    }

    static byte[] contents(GameChar c) {
        Out o = new Out();
        for (Item i : bag(c)) {
            if (i == null) {
                Item.writeEmpty(o);
            } else {
                i.write(o);
            }
        }
        return o.toBytes();
    }
}
