// Stand-in for the game server (the real game server cannot be had here): module 0x0E, the
// auction house.
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Module 0x0E (AuctionController.buildPacket / handlePacket). The lots live in LOTS; a lot is
 * listed in its item's category (and under "all") for everyone, and under 17 for its seller.
 * Prices and gold are shorts on the wire.
 *
 * C->S
 * 0x0E000800 fees -> 0x0E000880 int a, int b, int c (deposit = a*h*h + b*h + c for h hours).
 * 0x0E000400 status -> 0x0E000380 byte allowed (1 while the player has fewer than MAX_LOTS lots),
 *   short gold.
 * 0x0E000200 byte category (0 all, 1-10 weapon / armour kinds, 15 materials, 16 consumables)
 *   -> 0x0E000180 page 1 of that category.
 * 0x0E000500 byte category (17 = own lots), byte dir (1 next, 2 previous) -> 0x0E000180: the
 *   next / previous page of the category last listed, or page 1 of another category.
 *   0x0E000180: short gold, short page (1-based), short pages, 7 x (long lotId (0 = empty row),
 *   str name, byte 0, byte 0, byte count, short price, short buyout, int minutes left).
 * 0x0E000100 byte bagSlot, byte count, short start, short buyout, byte hours -> 0x0E000480 byte
 *   1 listed (item taken from the bag, deposit from the gold), 0 gold short of the deposit,
 *   2 not auctionable (no such item or count, bound, prices, hours, lot limit).
 * 0x0E000300 long lotId, short bid -> 0x0E000280 byte status, short gold: 1 bid taken (the
 *   previous bidder gets his bid back), 2 bought out (bid >= buyout: the item goes to the bag),
 *   3 the lot is gone, 4 bid too low (or gold short), 5 own lot, 6 already the highest bidder.
 * 0x0E000600 long lotId -> 0x0E000580 byte 1 / 0 gone, short price, int minutes left.
 * 0x0E000700 long lotId -> 0x04000C80 str name, str description of the lot's item (bag module's
 *   item info reply).
 * A sale pays the seller the price and his deposit back. Items that find a full bag come by mail.
 */
public final class AuctionModule implements Module {
    static final int FEE_A = 0;
    static final int FEE_B = 1;
    static final int FEE_C = 10;
    static final int MAX_LOTS = 5;
    static final int ROWS = 7;
    static final int MINE = 17;
    private static final int[] HOURS = {2, 5, 12, 16, 24};

    /** One lot: price is the start price until the first bid, then the highest bid. */
    public static final class Lot {
        public long id;
        public GameChar seller;
        public BagModule.Item item;
        public int category;
        public int price;
        public int buyout;
        public int deposit;
        public GameChar bidder;
        public long end;
    }

    /** Every lot on offer, oldest first (the order of the lists). */
    public static final List<Lot> LOTS = new ArrayList<>();
    private static long nextId = 1;

    @Override
    public boolean handle(Session s, int cmd, DataInputStream in) throws IOException {
        if (cmd >>> 24 != 0x0E) {
            return false;
        }
        GameChar c = s.character;
        if (c == null) {
            return true;
        }
        switch (cmd) {
            case 0x0E000800:
                s.data.remove("auctionCategory");
                s.send(0x0E000880, new Out().i(FEE_A).i(FEE_B).i(FEE_C));
                return true;
            case 0x0E000400:
                s.send(0x0E000380, status(c));
                return true;
            case 0x0E000200:
                list(s, in.readByte(), 0);
                return true;
            case 0x0E000500: {
                int category = in.readByte();
                int dir = in.readByte();
                Object last = s.data.get("auctionCategory");
                int page = last != null && (Integer) last == category
                        ? (Integer) s.data.get("auctionPage") + (dir == 1 ? 1 : -1) : 0;
                list(s, category, page);
                return true;
            }
            case 0x0E000100:
                s.send(0x0E000480, new Out().b(sell(c, in.readByte(), in.readUnsignedByte(), in.readShort(),
                        in.readShort(), in.readByte())));
                return true;
            case 0x0E000300: {
                int status = bid(c, find(in.readLong()), in.readShort());
                s.send(0x0E000280, new Out().b(status).sh(c.gold));
                return true;
            }
            case 0x0E000600: {
                Lot l = find(in.readLong());
                s.send(0x0E000580, new Out().b(l == null ? 0 : 1).sh(l == null ? 0 : l.price)
                        .i(l == null ? 0 : minutesLeft(l)));
                return true;
            }
            case 0x0E000700: {
                Lot l = find(in.readLong());
                if (l != null) {
                    BagModule.Kind k = BagModule.CATALOG.get(l.item.type);
                    s.send(0x04000C80, new Out().str(l.item.name).str(k == null ? "" : k.description));
                }
                return true;
            }
            default:
                return true;
        }
    }

    /** The category an item type is listed in (AuctionController's category codes). */
    public static int categoryOf(BagModule.Item item) {
        switch (item.type) {
            case 101: return 2;   // 剑
            case 115: return 7;   // 铠甲
            case 120: return 10;  // 饰品
            default: return item.kind >= 2 && item.kind <= 4 ? 16 : 15;
        }
    }

    static Out status(GameChar c) {
        return new Out().b(lotsOf(c, MINE).size() < MAX_LOTS ? 1 : 0).sh(c.gold);
    }

    /** The lots shown under a category code for c. */
    public static List<Lot> lotsOf(GameChar c, int category) {
        List<Lot> list = new ArrayList<>();
        for (Lot l : LOTS) {
            if (category == MINE ? l.seller == c : category == 0 || l.category == category) {
                list.add(l);
            }
        }
        return list;
    }

    private static void list(Session s, int category, int page) {
        List<Lot> lots = lotsOf(s.character, category);
        int pages = Math.max(1, (lots.size() + ROWS - 1) / ROWS);
        page = Math.max(0, Math.min(page, pages - 1));
        s.data.put("auctionCategory", category);
        s.data.put("auctionPage", page);
        Out o = new Out().sh(s.character.gold).sh(page + 1).sh(pages);
        for (int i = page * ROWS; i < page * ROWS + ROWS; i++) {
            if (i < lots.size()) {
                Lot l = lots.get(i);
                o.lg(l.id).str(l.item.name).b(0).b(0).b(l.item.count).sh(l.price).sh(l.buyout).i(minutesLeft(l));
            } else {
                o.lg(0).str("").b(0).b(0).b(0).sh(0).sh(0).i(0);
            }
        }
        s.send(0x0E000180, o);
    }

    private static int sell(GameChar c, int slot, int count, int start, int buyout, int hours) {
        BagModule.Item[] bag = BagModule.bag(c);
        BagModule.Item item = slot >= 0 && slot < bag.length ? bag[slot] : null;
        boolean hoursOk = false;
        for (int h : HOURS) {
            hoursOk |= h == hours;
        }
        if (item == null || !item.tradable() || count < 1 || count > item.count || start < 1 || buyout < start
                || !hoursOk || lotsOf(c, MINE).size() >= MAX_LOTS) {
            return 2;
        }
        int deposit = FEE_A * hours * hours + FEE_B * hours + FEE_C;
        if (c.gold < deposit) {
            return 0;
        }
        put(c, BagModule.take(c, slot, count), start, buyout, deposit, hours);
        c.gold -= deposit;
        BagModule.sendBag(c);
        return 1;
    }

    /** Puts a lot on offer (the item already out of the seller's bag) and returns it. */
    public static Lot put(GameChar seller, BagModule.Item item, int start, int buyout, int deposit, int hours) {
        Lot l = new Lot();
        l.id = nextId++;
        l.seller = seller;
        l.item = item;
        l.category = categoryOf(item);
        l.price = start;
        l.buyout = buyout;
        l.deposit = deposit;
        l.end = System.currentTimeMillis() + hours * 3600000L;
        LOTS.add(l);
        return l;
    }

    private static int bid(GameChar c, Lot l, int bid) {
        if (l == null) {
            return 3;
        }
        if (l.seller == c) {
            return 5;
        }
        int own = l.bidder == c ? l.price : 0;
        if (bid >= l.buyout) {
            if (c.gold + own < l.buyout) {
                return 4;
            }
            refund(l);
            c.gold -= l.buyout;
            sold(l, c, l.buyout);
            return 2;
        }
        if (l.bidder == c) {
            return 6;
        }
        if (bid < l.price || l.bidder != null && bid == l.price || c.gold < bid) {
            return 4;
        }
        refund(l);
        c.gold -= bid;
        l.price = bid;
        l.bidder = c;
        return 1;
    }

    /** Gives the highest bidder his bid back. */
    private static void refund(Lot l) {
        if (l.bidder != null) {
            l.bidder.gold += l.price;
            tell(l.bidder);
            l.bidder = null;
        }
    }

    /** The lot goes to buyer (who has paid price); the seller gets price and the deposit. */
    private static void sold(Lot l, GameChar buyer, int price) {
        LOTS.remove(l);
        deliver(buyer, l.item, "拍卖所得");
        l.seller.gold += price + l.deposit;
        tell(l.seller);
    }

    private static void deliver(GameChar c, BagModule.Item item, String subject) {
        if (BagModule.give(c, item)) {
            BagModule.sendBag(c);
        } else {
            MailModule.mailbox(c).add(new MailModule.Mail("System", subject, item.name, 0, item));
        }
    }

    /** Sends the auction status (with the gold) to c's client if it is online. */
    private static void tell(GameChar c) {
        World.sendTo(c, 0x0E000380, status(c).toBytes());
    }

    private static Lot find(long id) {
        for (Lot l : LOTS) {
            if (l.id == id) {
                return l;
            }
        }
        return null;
    }

    private static int minutesLeft(Lot l) {
        return (int) Math.max(0, (l.end - System.currentTimeMillis()) / 60000);
    }
}
