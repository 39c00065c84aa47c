// Stand-in for the game server (the real game server cannot be had here): module 0x0B, mail.
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Module 0x0B (MailManager.buildRequest / handleResponse). Every character has a mailbox in
 * GameChar.data "mail", addressed by its row: the inbox is sent in mailbox order and new mail is
 * appended, so the rows the client holds stay valid; a delete removes the same row on both sides.
 * Index bodies are one byte (PacketStream.write).
 *
 * C->S
 * 0x0B000100 send: str recipient, str subject, str content, int money, byte bagSlot (-1 none),
 *   byte count, byte itemId (low 8 bits) -> 0x0B000380 byte result (1 sent, 2 recipient's box full,
 *   3 money short for postage + money order, 4 no such character, 5 other camp); on success the
 *   postage and money are taken from the sender, the item from its bag, and an online recipient
 *   gets 0x0B000880 byte 1 (2 when the mail fills its box).
 * 0x0B000200 inbox -> 0x0B000180 byte n, n x (str title, byte read, byte hasItem).
 * 0x0B000300 byte row, read -> 0x0B000280 str sender, str content, int money, byte itemFlag
 *   (-1 none, else 0 followed by str name, byte count, byte 0); the mail is marked read.
 * 0x0B000400 byte row, take the money -> 0x0B000680 byte 1 ok / 0 nothing to take.
 * 0x0B000500 byte row, take the item -> 0x0B000580 byte 1 ok / 0 none or bag full.
 * 0x0B000600 byte row, delete -> 0x0B000780 byte 1 / 0 no such row.
 * 0x0B000700 open -> 0x0B000480 int gold, short postage, short postage with an item, 36 bag slots
 *   (0x04000180 layout), byte n, n x (int id, str name) friends.
 * 0x0B000900 delete all -> 0x0B000780 byte 1.
 */
public final class MailModule implements Module {
    public static final int POSTAGE = 10;
    public static final int POSTAGE_ITEM = 30;
    public static final int MAX_MAILS = 20;

    /** One mail in a mailbox. */
    public static final class Mail {
        public final String from;
        public final String subject;
        public final String content;
        public int money;
        public BagModule.Item item;
        public boolean read;

        public Mail(String from, String subject, String content, int money, BagModule.Item item) {
            this.from = from;
            this.subject = subject;
            this.content = content;
            this.money = money;
            this.item = item;
        }
    }

    /** The character's mailbox, oldest first (the inbox rows). */
    public static List<Mail> mailbox(GameChar c) {
        return c.state("mail", ArrayList::new);
    }

    @Override
    public boolean handle(Session s, int cmd, DataInputStream in) throws IOException {
        if (cmd >>> 24 != 0x0B) {
            return false;
        }
        GameChar c = s.character;
        if (c == null) {
            return true;
        }
        List<Mail> box = mailbox(c);
        int row = cmd == 0x0B000300 || cmd == 0x0B000400 || cmd == 0x0B000500 || cmd == 0x0B000600
                ? in.readByte() : -1;
        Mail m = row >= 0 && row < box.size() ? box.get(row) : null;
        switch (cmd) {
            case 0x0B000100:
                s.send(0x0B000380, new Out().b(send(c, in)));
                return true;
            case 0x0B000200: {
                Out o = new Out().b(box.size());
                for (Mail mail : box) {
                    o.str(mail.subject).bool(mail.read).bool(mail.item != null);
                }
                s.send(0x0B000180, o);
                return true;
            }
            case 0x0B000300:
                if (m != null) {
                    m.read = true;
                    Out o = new Out().str(m.from).str(m.content).i(m.money);
                    if (m.item == null) {
                        o.b(-1);
                    } else {
                        o.b(0).str(m.item.name).b(m.item.count).b(0);
                    }
                    s.send(0x0B000280, o);
                }
                return true;
            case 0x0B000400:
                if (m != null && m.money > 0) {
                    c.gold += m.money;
                    m.money = 0;
                    s.send(0x0B000680, new Out().b(1));
                } else {
                    s.send(0x0B000680, new Out().b(0));
                }
                return true;
            case 0x0B000500:
                if (m != null && m.item != null && BagModule.give(c, m.item)) {
                    m.item = null;
                    BagModule.sendBag(c);
                    s.send(0x0B000580, new Out().b(1));
                } else {
                    s.send(0x0B000580, new Out().b(0));
                }
                return true;
            case 0x0B000600:
                if (m != null) {
                    box.remove(row);
                }
                s.send(0x0B000780, new Out().b(m != null ? 1 : 0));
                return true;
            case 0x0B000700: {
                Out o = new Out().i(c.gold).sh(POSTAGE).sh(POSTAGE_ITEM);
                o.raw(BagModule.contents(c));
                List<GameChar> friends = friends(c);
                o.b(friends.size());
                for (GameChar f : friends) {
                    o.i(f.id).str(f.name);
                }
                s.send(0x0B000480, o);
                return true;
            }
            case 0x0B000900:
                box.clear();
                s.send(0x0B000780, new Out().b(1));
                return true;
            default:
                return true;
        }
    }

    /** Checks and delivers one mail; returns the 0x0B000380 result. */
    private static int send(GameChar c, DataInputStream in) throws IOException {
        String to = in.readUTF();
        String subject = in.readUTF();
        String content = in.readUTF();
        int money = in.readInt();
        int slot = in.readByte();
        int count = in.readByte();
        in.readByte(); // item id, low 8 bits: the slot names the item
        GameChar r = World.characters.get(to);
        if (r == null || r == c) {
            return 4;
        }
        if (r.groupId() != c.groupId()) {
            return 5;
        }
        List<Mail> box = mailbox(r);
        if (box.size() >= MAX_MAILS) {
            return 2;
        }
        int postage = slot >= 0 ? POSTAGE_ITEM : POSTAGE;
        if (money < 0 || c.gold < postage + money) {
            return 3;
        }
        BagModule.Item item = null;
        if (slot >= 0) {
            BagModule.Item[] bag = BagModule.bag(c);
            if (slot >= BagModule.SLOTS || bag[slot] == null || !bag[slot].tradable()) {
                return 0;
            }
            item = BagModule.take(c, slot, count);
            if (item == null) {
                return 0;
            }
        }
        c.gold -= postage + money;
        box.add(new Mail(c.name, subject, content, money, item));
        if (item != null) {
            BagModule.sendBag(c);
        }
        World.sendTo(r, 0x0B000880, new Out().b(box.size() >= MAX_MAILS ? 2 : 1).toBytes());
        return 1;
    }

    /** The character's friends (FriendModule), those that still exist. */
    private static List<GameChar> friends(GameChar c) {
        List<GameChar> list = new ArrayList<>();
        for (Integer id : FriendModule.friends(c)) {
            GameChar f = World.characterById(id);
            if (f != null) {
                list.add(f);
            }
        }
        return list;
    }
}
