/*
 * Static helpers for a MIDP game. They load images, produce non-negative random numbers, keep byte
 * data as one record per record store, and read binary short tables from resources. They also draw
 * sprite frames with clipping and transforms, and check, wrap and split text. drawFrames decodes
 * each frame entry into one of eight internal transform codes. drawTransformed turns that code
 * into a clip rectangle and into the sprite's offset inside the whole transformed image, and
 * drawImageRegion maps the code to a drawRegion transform. saveRecords and loadRecords pass
 * strings through the shared PacketStream before and after accessRecord.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class AppUtils
{
    public static final String[] menuItems = { "登陆", "注册", "设置", "帮助", "关于", "退出" };

    /**
     * One generator shared by every randomInt call.
     */
    private static Random random = new Random();

    // Internal transform codes, mapped to drawRegion transforms in drawImageRegion
    private static int mirrorRot90Code = 3;
    private static int mirrorRot270Code = 18;

    /**
     * Only IOException is caught, so callers must check for a null result; other exceptions from
     * createImage reach the caller.
     */
    public static Image loadImage(final String res)
    {
        Image img = null;
        try
        {
            img = Image.createImage(res);
        }
        catch (IOException localIOException)
        {
            img = null;
        }
        return img;
    }

    public static Image loadImageBytes(final byte[] bytes)
    {
        // The whole array is decoded as one image, and a null array throws before createImage is
        // reached.
        return Image.createImage(bytes, 0, bytes.length);
    }

    public static int randomInt(final int range)
    {
        // The left then unsigned right shift clears the sign bit, so the value is never negative.
        // For example, nextInt returning -5 becomes 2147483643.
        final int seed = random.nextInt() << 1 >>> 1;
        // The result lies in 0 to range-1 for a positive range, and a range of zero throws
        // ArithmeticException. For example, 2147483643 % 2 gives 1.
        final int num = seed % range;
        return num;
    }

    /**
     * With load true, returns record 1 of the store, or null if the store has no records. With
     * load false, stores bytes as the store's single record and returns null. Any exception but a
     * failed delete ends the call silently with whatever data holds.
     */
    public static byte[] accessRecord(final boolean load, final byte[] bytes, final String recordName)
    {
        byte[] data = null;
        RecordStore store = null;
        // Saving null returns at once, before the store is opened or deleted.
        if (bytes == null && !load)
            return null;
        try
        {
            // Deleting first makes the reopened store empty, so the bytes go in through addRecord
            // as record 1. A store that does not exist yet has nothing to delete.
            if (!load)
                deleteRecord(recordName);
            store = RecordStore.openRecordStore(recordName, true);
            // On a save, the else branch below runs only if the delete left records behind, and
            // then record 1 is overwritten in place.
            if (store.getNumRecords() == 0)
            {
                if (!load)
                    store.addRecord(bytes, 0, bytes.length);
            }
            else if (load)
                data = store.getRecord(1);
            else
                store.setRecord(1, bytes, 0, bytes.length);
            store.closeRecordStore();
        }
        catch (Exception localException)
        {
            // A failed add, set or get still closes the store.
            try
            {
                if (store != null)
                    store.closeRecordStore();
            }
            catch (Exception closeException)
            {
            }
        }
        return data;
    }

    public static void saveRecord(final byte[] bytes, final String recordName)
    {
        accessRecord(false, bytes, recordName);
    }

    public static void saveRecords(final String[] strings, final String recordName)
    {
        if (strings == null)
            return;
        byte[] bytes = null;
        // The stream is reset before writing and ended only after toBytes has taken the bytes, so
        // no earlier data leaks in.
        PacketStream.reset();
        final String[] arrayOfString = strings;
        final int i = strings.length;
        for (int j = 0; j < i; ++j)
            PacketStream.writeString(arrayOfString[j]);
        bytes = PacketStream.toBytes();
        PacketStream.endWrite();
        accessRecord(false, bytes, recordName);
    }

    public static byte[] loadRecord(final String recordName)
    {
        return accessRecord(true, null, recordName);
    }

    public static String[] loadRecords(final String recordName, final int numElements)
    {
        // The strings come back in the order saveRecords wrote them. A store without records gives
        // null, not an array of nulls.
        final String[] strings = new String[numElements];
        final byte[] bytes = accessRecord(true, null, recordName);
        if (bytes == null)
            return null;
        PacketStream.load(bytes);
        for (int i = 0; i < numElements; ++i)
            strings[i] = PacketStream.readString();
        return strings;
    }

    public static short[] loadShortArray(final String shortsRes)
    {
        short[] res = new short[0];
        try
        {
            // Layout: a short that is read and ignored, a boolean choosing shorts or bytes, and a
            // short count of four-value groups. MainCanvas.instance must exist, or the call fails
            // into the catch and returns the empty array.
            final InputStream localInputStream = MainCanvas.instance.getClass().getResourceAsStream(shortsRes);
            final DataInputStream dis = new DataInputStream(localInputStream);
            final short space = dis.readShort();
            final boolean isShort = dis.readBoolean();
            final short length = dis.readShort();
            // Each count unit is four values, so a count of 3 allocates and reads 12 entries.
            res = new short[4 * length];
            int i;
            if (isShort)
            {
                i = 0;
                while (i < 4 * length)
                    res[i++] = dis.readShort();
            }
            else
            {
                i = 0;
                while (i < 4 * length)
                {
                    // The mask reads each byte as unsigned, giving 0 to 255.
                    final short num = (short)(dis.readByte() & 0xFF);
                    res[i++] = num;
                }
            }
            dis.close();
            localInputStream.close();
        }
        catch (Exception localException)
        {
            // A read failure after allocation returns the full-size array with the unread tail
            // left at zero.
            return res;
        }
        return res;
    }

    public static short[][] loadShortTableOffset(final String shortsRes, final int offset)
    {
        short[][] res = new short[0][0];
        try
        {
            // Layout: an ignored short, a boolean choosing shorts or bytes, a row count, and then
            // for each row an unsigned byte giving its number of four-value groups.
            final InputStream localInputStream = new Object().getClass().getResourceAsStream(shortsRes);
            final DataInputStream dis = new DataInputStream(localInputStream);
            final short space = dis.readShort();
            final boolean isShort = dis.readBoolean();
            final short length = dis.readShort();
            res = new short[length][];
            short len;
            int i;
            int k;
            if (isShort)
                for (int j = 0; j < length; ++j)
                {
                    len = (short)(dis.readByte() & 0xFF);
                    // A row byte of 2 yields 8 values.
                    res[j] = new short[4 * len];
                    i = 0;
                    for (k = res[j].length; i < k; ++i)
                    {
                        // In the short form, offset is subtracted only from the first value of
                        // each row.
                        if (i == 0)
                        {
                            final short num = dis.readShort();
                            final short tempNum = (short)(num - offset);
                            res[j][i] = tempNum;
                        }
                        else
                        {
                            final short num = dis.readShort();
                            res[j][i] = num;
                        }
                    }
                }
            else
                for (int j = 0; j < length; ++j)
                {
                    len = (short)(dis.readByte() & 0xFF);
                    res[j] = new short[4 * len];
                    k = 0;
                    for (i = res[j].length; k < i; )
                    {
                        // In the byte form, the first value of each group of four is unsigned with
                        // offset subtracted, and the other three are read as signed bytes in the
                        // range -128 to 127.
                        short num = (short)(dis.readByte() & 0xFF);
                        num = (short)(num - offset);
                        res[j][(k++)] = num;
                        num = (short)dis.readByte();
                        res[j][(k++)] = num;
                        num = (short)dis.readByte();
                        res[j][(k++)] = num;
                        num = (short)dis.readByte();
                        res[j][(k++)] = num;
                    }
                }
            dis.close();
            localInputStream.close();
        }
        catch (Exception localException)
        {
            return res;
        }
        return res;
    }

    public static short[][] loadShortTable(final String shortsRes)
    {
        short[][] res = new short[0][0];
        try
        {
            // Same layout as loadShortTableOffset, except each row byte counts single values
            // rather than groups of four, and no offset is applied.
            final InputStream localInputStream = new Object().getClass().getResourceAsStream(shortsRes);
            final DataInputStream dis = new DataInputStream(localInputStream);
            final short space = dis.readShort();
            final boolean isShort = dis.readBoolean();
            final short length = dis.readShort();
            res = new short[length][];
            short len;
            int i;
            int k;
            if (isShort)
                for (int j = 0; j < length; ++j)
                {
                    len = (short)(dis.readByte() & 0xFF);
                    res[j] = new short[len];
                    i = 0;
                    for (k = res[j].length; i < k; ++i)
                    {
                        final short num = dis.readShort();
                        res[j][i] = num;
                    }
                }
            else
                for (int j = 0; j < length; ++j)
                {
                    len = (short)(dis.readByte() & 0xFF);
                    res[j] = new short[len];
                    i = 0;
                    for (k = res[j].length; i < k; ++i)
                    {
                        // Byte-form values are unsigned, 0 to 255.
                        final short num = (short)(dis.readByte() & 0xFF);
                        res[j][i] = num;
                    }
                }
            dis.close();
            localInputStream.close();
        }
        catch (Exception localException)
        {
            return res;
        }
        return res;
    }

    // Each frame entry is 4 shorts: patch index, flags, x offset, y offset
    public static void drawFrames(final Image image, final Graphics graphics, final short[] mmi, final short[] patches, final int baseX, final int baseY, final boolean mirror)
    {
        int transformCode = 0;
        for (int i = 0, k = mmi.length; i < k; i += 4)
        {
            final short ei = mmi[(i + 1)];
            short patchIdx = mmi[i];
            // Bit 0 of the flags hides the entry.
            if ((ei & 0x1) != 0)
                continue;
            final int transFlag = (ei & 0x8) >> 3;
            final int rotationFlag = (ei & 0x6) >> 1;
            // With bit 3 set the code gains 4, so it ranges over 0 to 7. For example, flags 0xA
            // give transFlag 1 and rotationFlag 1, so the code is 5.
            int rotationCode = rotationFlag + (transFlag == 0 ? 0 : 2 << transFlag);
            switch (rotationCode)
            {
                case 8:
                    rotationCode = 4;
                    break;

                case 9:
                    rotationCode = 5;
            }

            if (mirror)
                rotationCode = rotationCode != 0 && rotationCode != 4 ? 8 - rotationCode : 4 - rotationCode;
            // Each patch takes four shorts in patches, namely source x, source y, width and
            // height, so patch 3 starts at index 12.
            patchIdx = (short)(patchIdx << 2);
            final short bx = patches[(patchIdx++)];
            final short by = patches[(patchIdx++)];
            final short w = patches[(patchIdx++)];
            final short h = patches[(patchIdx++)];
            // ww is the sprite's width on screen, which is the source height for the quarter-turn
            // codes 1, 3, 5 and 7.
            int ww = w;
            switch (rotationCode)
            {
                case 0:
                    transformCode = 0;
                    ww = w;
                    break;

                case 1:
                    transformCode = 2;
                    ww = h;
                    break;

                case 2:
                    transformCode = 4;
                    ww = w;
                    break;

                case 3:
                    transformCode = 8;
                    ww = h;
                    break;

                case 4:
                    transformCode = 1;
                    ww = w;
                    break;

                case 5:
                    transformCode = mirrorRot270Code;
                    ww = h;
                    break;

                case 6:
                    transformCode = 16;
                    ww = w;
                    break;

                case 7:
                    transformCode = mirrorRot90Code;
                    ww = h;
            }

            int x;
            // Mirroring reflects the box about baseX. With baseX 100, offset 10 and ww 20, the box
            // spans 110–130 unmirrored and 70–90 mirrored.
            if (!mirror)
                x = baseX + mmi[(i + 2)];
            else
                x = baseX - (mmi[(i + 2)] + ww);
            final int y = baseY + mmi[(i + 3)];
            drawTransformed(graphics, image, bx, by, w, h, x, y, transformCode);
        }
        // drawTransformed leaves the clip on the last sprite, so the full screen clip is restored
        // here.
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    private static void drawTransformed(final Graphics graphics, final Image image, final int sourceX, final int sourceY, final int spriteWidth, final int spriteHeight, final int destX, final int destY, final int transformCode)
    {
        // Quarter-turn transforms swap the clip's width and height.
        if (transformCode == 0 || transformCode == 1 || transformCode == 16 || transformCode == 4)
            graphics.setClip(destX, destY, spriteWidth, spriteHeight);
        else if (transformCode == 2 || transformCode == 8 || transformCode == mirrorRot90Code || transformCode == mirrorRot270Code)
            graphics.setClip(destX, destY, spriteHeight, spriteWidth);
        int originValue = 0;
        int angleValue = 0;
        if (transformCode == 0)
        {
            // The untransformed image is shifted so that (sourceX, sourceY) lands at the
            // destination, and the clip hides the rest of the image.
            graphics.drawImage(image, destX - sourceX, destY - sourceY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // For each transform, the two values are the sprite's x and y offset inside the whole
        // transformed image. The image is drawn that far up and left, so the sprite lands on the
        // destination. For example, with code 4, a 100×80 image and a 30×40 sprite at (10,20), the
        // offsets are 60 and 20.
        if (transformCode == 1)
        {
            originValue = image.getWidth() - sourceX - spriteWidth;
            angleValue = sourceY;
        }
        else if (transformCode == 16)
        {
            originValue = sourceX;
            angleValue = image.getHeight() - sourceY - spriteHeight;
        }
        else if (transformCode == 2)
        {
            originValue = sourceY;
            angleValue = image.getWidth() - sourceX - spriteWidth;
        }
        else if (transformCode == 4)
        {
            originValue = image.getWidth() - sourceX - spriteWidth;
            angleValue = image.getHeight() - sourceY - spriteHeight;
        }
        else if (transformCode == 8)
        {
            originValue = image.getHeight() - sourceY - spriteHeight;
            angleValue = sourceX;
        }
        else if (transformCode == mirrorRot90Code)
        {
            originValue = image.getHeight() - sourceY - spriteHeight;
            angleValue = image.getWidth() - sourceX - spriteWidth;
        }
        else if (transformCode == mirrorRot270Code)
        {
            originValue = sourceY;
            angleValue = sourceX;
        }
        drawImageRegion(graphics, image, destX - originValue, destY - angleValue, Graphics.TOP | Graphics.LEFT, transformCode);
    }

    public static void drawNumber(final Graphics graphics, final byte num, final int x, final int y)
    {
        // Draws the tens digit and then the units digit, 4 pixels apart, from frames of layer 4.
        // For example, 37 draws frames 3 and 7.
        MainCanvas.layers[4].drawFrame(graphics, x, y, num / 10, false);
        MainCanvas.layers[4].drawFrame(graphics, x + 4, y, num % 10, false);
    }

    /**
     * The order of the checks matters. A type 2 on either side allows the interaction before any
     * type 3 is checked, and within one group only the duel partner is allowed.
     */
    public static boolean canInteract(final Entity player, final Entity to)
    {
        if (player == null)
            return false;
        if (to == null)
            return false;
        if (player.type == 2)
            return true;
        if (to.type == 2)
            return true;
        if (player.type == 3 || to.type == 3)
            return false;
        if (to.groupId != player.groupId)
            return true;
        if (player.duelPartner == to)
            return true;
        return false;
    }

    // Package layout: "PKG0", entry count, then (name, length) pairs, then the entry data in order
    public static byte[] loadPackageEntry(final String packagePath, final String resPath)
    {
        byte[] buf = null;
        // num sums the lengths of the entries before the match, which is the number of bytes to
        // skip. offset holds the matched entry's length.
        int num = 0;
        int offset = -1;
        int len = 0;
        DataInputStream dis = null;
        try
        {
            final InputStream locis = new Object().getClass().getResourceAsStream(packagePath);
            dis = new DataInputStream(locis);
            final String str = dis.readUTF();
            if (0 != str.compareTo("PKG0"))
                return null;
            final int entryCount = dis.readInt();
            for (int i = 0; i < entryCount; ++i)
            {
                final String name = dis.readUTF();
                len = dis.readInt();
                // For entries a(10), b(5) and c(7), asking for c gives num 15 and a 7-byte buffer.
                if (resPath.compareTo(name) == 0)
                    offset = len;
                if (offset == -1)
                    num += len;
            }
            if (offset == -1)
                return null;
            buf = new byte[offset];
            // skip may skip fewer bytes than asked, so it is repeated while it still skips.
            long skipped;
            while (num > 0 && (skipped = dis.skip(num)) > 0)
                num -= skipped;
            dis.readFully(buf);
        }
        catch (Exception localException)
        {
        }
        finally
        {
            // Every return and a failed read close the stream too.
            try
            {
                dis.close();
            }
            catch (Exception closeException)
            {
            }
        }
        return buf;
    }

    public static void deleteRecord(final String recordName)
    {
        // Null or blank names are skipped, and a store that cannot be deleted is ignored.
        if ((recordName == null) || (recordName.trim().equals("")))
            return;
        try
        {
            RecordStore.deleteRecordStore(recordName);
        }
        catch (Exception localException)
        {
        }
    }

    private static boolean isValidChar(final char val)
    {
        // Accepts characters from 19968 to 40868, '_', '`', lowercase and uppercase ASCII letters,
        // and ASCII digits.
        if (((val >= 19968) && (val <= 40868)) || ((val >= 95) && (val <= 122)) || ((val >= 48) && (val <= 57)) || ((val >= 65) && (val <= 90)))
            return true;
        return false;
    }

    public static boolean validateInput(final String str, final byte limit, final Form errorReport)
    {
        final int len = str.length();
        boolean valid = true;
        char invalidChar = ' ';
        final StringBuffer strBuffer = new StringBuffer(str);
        // Overlong input is invalid without scanning, so the reported character stays a space.
        if (strBuffer.length() <= limit)
            for (int i = 0; i < len; ++i)
            {
                if (isValidChar(strBuffer.charAt(i)))
                    continue;
                valid = false;
                invalidChar = strBuffer.charAt(i);
                break;
            }
        else
            valid = false;
        // The form grows to at most two items through this method. With two items, item 1 is
        // replaced by the new message.
        if (errorReport != null)
            if (!valid)
                if (errorReport.size() < 2)
                    errorReport.append(new StringBuffer().append("您输入的内容中有非法字符").append(invalidChar).append(",请重新输入").toString());
                else if (errorReport.size() == 2)
                {
                    errorReport.delete(1);
                    errorReport.append(new StringBuffer().append("您输入的内容中有非法字符").append(invalidChar).append(",请重新输入").toString());
                }
        return valid;
    }

    public static String[] wrapText(final String text, final int charLimit, final char separator)
    {
        int x = 0;
        final int length = text.length();
        String line = "";
        final Vector buffer = new Vector();
        // Each line ends at the last character, at a newline or separator (which is kept), or
        // after charLimit characters, where "\n" is appended. A charLimit of zero or less yields
        // an empty array.
        for (int i = 0; i < length; ++i)
        {
            line = "";
            for (x = 0; x < charLimit; ++x)
            {
                final char currentChar = text.charAt(i);
                line = new StringBuffer().append(line).append(currentChar).toString();
                if (i == length - 1)
                {
                    buffer.addElement(line);
                    break;
                }
                if ((currentChar == '\n') || (currentChar == separator))
                {
                    buffer.addElement(line);
                    break;
                }
                if (x == charLimit - 1)
                {
                    buffer.addElement(new StringBuffer().append(line).append("\n").toString());
                    break;
                }
                // The inner loop advances i itself on every character but the one that ends the
                // line, and the outer ++i then steps past that one.
                ++i;
            }
        }
        final String[] result = new String[buffer.size()];
        int i = 0;
        for (int j = result.length; i < j; ++i)
        {
            // Separators become spaces, and trim also drops the "\n" added at the limit. "abcdef"
            // with a limit of 4 gives "abcd" and "ef".
            result[i] = ((String)buffer.elementAt(i)).replace(separator, ' ');
            result[i] = result[i].trim();
        }
        return result;
    }

    public static String[] splitString(final String originalString, final char separator)
    {
        int x = 0;
        final int length = originalString.length();
        String piece = "";
        final Vector buffer = new Vector();
        for (int i = 0; i < length; ++i)
        {
            piece = "";
            // Same scan as wrapText with the limit set to the text's length, so pieces end only at
            // a separator or at the end.
            for (x = 0; x < length; ++x)
            {
                final char currentChar = originalString.charAt(i);
                piece = new StringBuffer().append(piece).append(currentChar).toString();
                if (i == length - 1)
                {
                    buffer.addElement(piece);
                    break;
                }
                if (currentChar == separator)
                {
                    buffer.addElement(piece);
                    break;
                }
                ++i;
            }
        }
        final String[] result = new String[buffer.size()];
        for (int i = 0; i < result.length; ++i)
        {
            // "a,b,,c" split on ',' gives "a", "b", "" and "c".
            result[i] = ((String)buffer.elementAt(i)).replace(separator, ' ');
            result[i] = result[i].trim();
        }
        return result;
    }

    public static void drawImageRegion(final Graphics g, final Image img, final int x, final int y, final int anchor, final int TransFlag)
    {
        // Maps internal codes to Sprite transform values for drawRegion: 0 to TRANS_NONE, 1 to
        // TRANS_MIRROR, 16 to TRANS_MIRROR_ROT180, 18 to TRANS_MIRROR_ROT270, and 24 to
        // TRANS_MIRROR_ROT90.
        int _TransFlag = 0;
        if (TransFlag == 0)
            _TransFlag = 0;
        else if (TransFlag == 1)
            _TransFlag = 2;
        else if (TransFlag == 16)
            _TransFlag = 1;
        else if (TransFlag == 18)
            _TransFlag = 4;
        else if (TransFlag == 24)
            _TransFlag = 7;
        else if ((TransFlag & 0x1) != 0)
        {
            int _TransFlag_temp;
            // For other odd codes only bits 1–3 count. For example, 3 keeps 2 and maps to
            // TRANS_MIRROR_ROT90.
            _TransFlag_temp = TransFlag & 0xE;
            switch (_TransFlag_temp)
            {
                case 8:
                    _TransFlag = 4;
                    break;
                case 4:
                    _TransFlag = 1;
                    break;
                case 2:
                    _TransFlag = 7;
            }

        }
        else
            switch (TransFlag)
            {
                // Even codes 8, 4 and 2 map to TRANS_ROT90, TRANS_ROT180 and TRANS_ROT270.
                case 8:
                    _TransFlag = 5;
                    break;
                case 4:
                    _TransFlag = 3;
                    break;
                case 2:
                    _TransFlag = 6;
            }

        // The whole image is drawn with the transform, and the caller's clip limits what shows.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), _TransFlag, x, y, anchor);
    }
}
