// Stand-in for the game server (the real game server cannot be had here): module 0x50, the shop
// that sells for the account's coins.
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Module 0x50 (ShopController.buildRequest / handleNetworkData). Each account has a coin balance,
 * START (none) at first use, which the world and attribute answers carry as well. Coins are
 * bought only by an SMS charge, which the billing stand-in refuses as unpaid, and are never raised
 * here: only a test's own setBalance gives an account some.
 *
 * C->S
 * 0x50000400 (empty) -> 0x50000480 int balance.
 * 0x50000100 (empty) -> 0x50000180 byte n, n x str category name.
 * 0x50000200 byte category index -> 0x50000280 byte n, n x (short id (= item type id), byte kind,
 *   str name, byte quality 0..4, short item type, int price).
 * 0x50000300 byte id (low 8 bits of a row id of the category last listed), byte count
 *   -> 0x50000380 byte result (0 balance short, 1 bought and sent by mail because the bag is
 *   full, 2 bought and put in the bag), int balance. A count below 1 or an unknown row: no answer.
 */
public final class ShopModule implements Module {
    static final int START = 0;
    static final String[] CATEGORIES = {"药品", "道具", "装备"};
    /** Per category: item type, price. */
    static final int[][][] ITEMS = {
        {{221, 10}, {222, 10}, {223, 30}, {224, 30}},
        {{201, 20}, {211, 50}, {310, 300}},
        {{101, 80}, {115, 60}},
    };
    private static final Map<Account, Integer> BALANCE = new HashMap<>();

    public static int balance(Account a) {
        Integer b = BALANCE.get(a);
        return b == null ? START : b;
    }

    public static void setBalance(Account a, int coins) {
        BALANCE.put(a, coins);
    }

    @Override
    public boolean handle(Session s, int cmd, DataInputStream in) throws IOException {
        if (cmd >>> 24 != 0x50) {
            return false;
        }
        if (s.account == null) {
            return true;
        }
        switch (cmd) {
            case 0x50000400:
                s.send(0x50000480, new Out().i(balance(s.account)));
                return true;
            case 0x50000100: {
                Out o = new Out().b(CATEGORIES.length);
                for (String name : CATEGORIES) {
                    o.str(name);
                }
                s.send(0x50000180, o);
                return true;
            }
            case 0x50000200: {
                int category = in.readUnsignedByte();
                if (category >= ITEMS.length) {
                    return true;
                }
                s.data.put("shopCategory", category);
                Out o = new Out().b(ITEMS[category].length);
                for (int[] row : ITEMS[category]) {
                    BagModule.Kind k = BagModule.CATALOG.get(row[0]);
                    o.sh(row[0]).b(k.kind).str(k.name).b(k.quality).sh(row[0]).i(row[1]);
                }
                s.send(0x50000280, o);
                return true;
            }
            case 0x50000300:
                buy(s, in.readUnsignedByte(), in.readUnsignedByte());
                return true;
            default:
                return true;
        }
    }

    private static void buy(Session s, int idLow, int count) {
        Object category = s.data.get("shopCategory");
        if (category == null || count < 1 || s.character == null) {
            return;
        }
        int[] row = null;
        for (int[] r : ITEMS[(Integer) category]) {
            if ((r[0] & 0xFF) == idLow) {
                row = r;
            }
        }
        if (row == null) {
            return;
        }
        int balance = balance(s.account);
        int result;
        if (balance < row[1] * count) {
            result = 0;
        } else {
            balance -= row[1] * count;
            setBalance(s.account, balance);
            BagModule.Item item = BagModule.Item.of(row[0], count);
            if (BagModule.give(s.character, item)) {
                BagModule.sendBag(s.character);
                result = 2;
            } else {
                MailModule.mailbox(s.character).add(new MailModule.Mail("System", "商城道具", item.name, 0, item));
                result = 1;
            }
        }
        s.send(0x50000380, new Out().b(result).i(balance));
    }
}
