/*
 * Keeps one static socket session to a game server and a second to a billing host, and maps
 * requests and replies between the game's screens and the wire. processTurn is the entry point. It
 * opens the game connection, picks a sequence of request codes from the screen and popup state,
 * and closes everything and resets the input flags when that sequence ends. Each game request goes
 * through sendRequest, then sendFramed, then receivePacket; the reply type decides which public
 * fields or GameMenu arrays get filled. The billing calls login and verifyLogin reuse the same
 * connection, stream and writer fields, so opening one session replaces the other.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Every member is static, so the whole program shares one session and one set of decoded results,
 * and each reply overwrites what the previous one left.
 */
public final class ServerConnection {

    /**
     * Set by both connect and login. Whichever opened last owns it until disconnect closes it and
     * clears it.
     */
    private static StreamConnection connection;
    public static DataInputStream input;
    public static DataOutputStream output;
    /**
     * Collects the bytes of the next outgoing message. connect and login create it and disconnect
     * clears it, so building a request with no open session throws inside the caller's try block.
     */
    public static LittleEndianWriter writer;
    /**
     * Replaced by every packet receivePacket reads, so it only ever holds the latest reply body.
     */
    public static ByteReader reader;
    /**
     * Staging array for one send; the send methods set it back to null once the bytes have been
     * flushed.
     */
    public static byte[] buffer;
    /**
     * Reply type, read from body offset 0; receivePacket switches on it.
     */
    private static int msgType;
    /**
     * One-byte status at body offset 2. Several reply types copy it straight into a flag field.
     */
    private static int msgValue;
    public static int totalRank;
    /**
     * Sized 7, but a 513 reply fills only indexes 0 to 5.
     */
    public static int[] ownRanks;
    public static byte[] slotLevels;
    /**
     * Entry count per ranking board, clamped to the row length (5) when decoded.
     */
    public static byte[] rankCounts;
    /**
     * For board 6 these are set to 1..n by position instead of being read from the packet.
     */
    public static int[][] itemIds;
    /**
     * Holds only the last four characters of each number received.
     */
    public static String[][] rankPhones;
    public static String[][] rankNames;
    public static int[][] rankScores;
    /**
     * Kept as a local category code and converted with toWireCode when a 514 request is sent.
     */
    public static byte challengeCategory;
    public static int challengeScore;
    public static String challengeText;
    /**
     * Sent as a 12-byte field in the 514 challenge request.
     */
    public static String recipientNumber;
    public static byte pendingBonus;
    public static byte entryCount;
    public static int newEntryCount;
    public static int gainedPoints;
    public static int abandonedCount;
    public static String[] giftSenders;
    public static int[] giftItems;
    public static byte buyFlag;
    /**
     * Billing outcome. It is set either from a 1281 reply or directly from login's result inside
     * sendRequest(1280).
     */
    public static byte checkResult;
    public static byte confirmFlag;
    public static byte lastResult;
    /**
     * Four bytes read by readReply; login tests only its first byte.
     */
    private static byte[] replyHeader;

    /**
     * Maps a local category code to its wire code, for example 0 to 5 and 2 to 1. Any code outside
     * 0..4 becomes 0.
     */
    public static final byte toWireCode(int code) {
        switch (code) {
            case 0:
                code = 5;
                break;
            case 1:
                code = 4;
                break;
            case 2:
                code = 1;
                break;
            case 3:
                code = 3;
                break;
            case 4:
                code = 2;
                break;
            default:
                code = 0;
                break;
        }
        return (byte)code;
    }

    /**
     * Reverses toWireCode for codes 0..4, so toWireCode(2) gives 1 and fromWireCode(1) gives 2
     * again. Wire 0 and any unknown value both come back as local 0.
     */
    public static final byte fromWireCode(int code) {
        switch (code) {
            case 5:
                code = 0;
                break;
            case 4:
                code = 1;
                break;
            case 1:
                code = 2;
                break;
            case 3:
                code = 3;
                break;
            case 2:
                code = 4;
                break;
            default:
                code = 0;
                break;
        }
        return (byte)code;
    }

    // A server address from the descriptor, or the given one when it names none.
    private static String appProperty(String name, String fallback) {
        // Reads the value from the running MIDlet's application properties; it is null when the
        // property is absent.
        String value = GameCanvas2.midlet.getAppProperty(name);
        return value == null ? fallback : value;
    }

    /**
     * Returns true only when the socket and both data streams opened. Any failure runs disconnect,
     * so a partly opened session is not left in the static fields. The repaint calls before and
     * after let the screen redraw around the blocking open.
     */
    public static final boolean connect(int port) {
        String host = appProperty("Game-Host", "203.0.113.10");
        boolean connected = false;
        GameCanvas2.repaintIfEnabled();
        try {
            connection = (StreamConnection) Connector.open(
                    new StringBuffer()
                            .append("socket://")
                            .append(host)
                            .append(":")
                            .append(port)
                            .toString());
            output = connection.openDataOutputStream();
            input = connection.openDataInputStream();
            connected = true;
            // A new writer is made for each session, so bytes from an earlier, interrupted request
            // do not carry over.
            writer = new LittleEndianWriter();
        } catch (Exception e) {
            disconnect();
        }
        GameCanvas2.repaintIfEnabled();
        return connected;
    }

    /**
     * Each case writes the opcode as a short, then its fields in fixed order and width, then sends
     * one framed packet and waits for one reply. Loop cases repeat that exchange once per entry.
     * An exception from any step disconnects, and an unknown opcode sends nothing.
     */
    public static final void sendRequest(int op) {
        GameCanvas2.repaintIfEnabled();
        try {
            switch (op) {
                // Uploads the player's profile. The score fields go out in the index order 2, 4,
                // 3, 1, 0, not in array order, followed by two constant 1s.
                case 512:
                    writer.writeShort(op);
                    writer.writeString(GameCanvas2.textFileName, 12);
                    // The "guest" default is stored back into GameMenu.playerName, so later
                    // requests and screens use it too.
                    if (GameMenu.playerName.equals("")) {
                        GameMenu.playerName = "guest";
                    }
                    writer.writeString(GameMenu.playerName, 12);
                    writer.writeInt(GameMenu.scores[2]);
                    writer.writeInt(GameMenu.scores[4]);
                    writer.writeInt(GameMenu.scores[3]);
                    writer.writeInt(GameMenu.scores[1]);
                    writer.writeInt(GameMenu.scores[0]);
                    writer.writeInt(1);
                    writer.writeInt(1);
                    sendFramed();
                    receivePacket();
                    break;
                case 514:
                    writer.writeShort(op);
                    writer.writeString(GameCanvas2.textFileName, 12);
                    writer.writeByte(toWireCode(challengeCategory));
                    writer.writeInt(challengeScore);
                    writer.writeString(GameMenu.senderName, 12);
                    writer.writeString(challengeText, 40);
                    writer.writeByte((byte) 1);
                    writer.writeString(recipientNumber, 12);
                    sendFramed();
                    receivePacket();
                    break;
                // 516 and 538 share one layout. The byte is the number of free challenge slots out
                // of 20; for example, with 5 challenges held it sends 15.
                case 516:
                case 538:
                    writer.writeShort(op);
                    writer.writeString(GameCanvas2.textFileName, 12);
                    writer.writeByte((byte) (20 - GameMenu.challengeCount));
                    sendFramed();
                    receivePacket();
                    break;
                case 518:
                    // One request and reply per declined id. The count is reset only when the loop
                    // finishes; an exception from the writer skips the reset and keeps the ids for
                    // the next turn.
                    for (int i = 0; i < GameMenu.declinedCount; ++i) {
                        writer.writeShort(op);
                        writer.writeInt(GameMenu.declinedCardIds[i]);
                        sendFramed();
                        receivePacket();
                    }
                    GameMenu.declinedCount = 0;
                    break;
                case 520:
                    // Like 518, but each beaten id is followed by a constant 1, and the beaten
                    // count is reset only after every id has been sent.
                    for (int i = 0; i < GameMenu.beatenCount; ++i) {
                        writer.writeShort(op);
                        writer.writeInt(GameMenu.beatenCardIds[i]);
                        writer.writeInt(1);
                        sendFramed();
                        receivePacket();
                    }
                    GameMenu.beatenCount = 0;
                    break;
                case 522:
                    writer.writeShort(op);
                    writer.writeString(GameCanvas2.textFileName, 12);
                    // Constant 10, which matches the ten slots the 523 reply handler fills.
                    writer.writeByte((byte) 10);
                    sendFramed();
                    receivePacket();
                    break;
                case 526:
                    writer.writeShort(op);
                    sendFramed();
                    receivePacket();
                    break;
                case 528:
                    writer.writeShort(op);
                    writer.writeString(GameCanvas2.textFileName, 12);
                    writer.writeString(GachaController.recipientNumber, 12);
                    writer.writeInt(GachaController.pendingPrize);
                    sendFramed();
                    receivePacket();
                    break;
                case 530:
                    writer.writeShort(op);
                    writer.writeString(GameCanvas2.textFileName, 12);
                    writer.writeInt(10);
                    sendFramed();
                    receivePacket();
                    break;
                case 532:
                    writer.writeShort(op);
                    writer.writeString(GameCanvas2.textFileName, 12);
                    sendFramed();
                    receivePacket();
                    break;
                case 534:
                    // Index 0 is never reported. Each of flags 1 to 7 that equals 3 gets its own
                    // request, which is the value a 533 reply writes into the flags.
                    for (int i = 1; i < 8; ++i) {
                        if (GameMenu.achievementFlags[i] == 3) {
                            writer.writeShort(op);
                            writer.writeString(GameCanvas2.textFileName, 12);
                            writer.writeInt(i);
                            sendFramed();
                            receivePacket();
                        }
                    }
                    break;
                case 770:
                    writer.writeShort(op);
                    writer.writeInt(37611);
                    writer.writeString(GameCanvas2.textFileName, 12);
                    // The price sent is the entry that GachaController.priceIndex selects.
                    writer.writeInt(GachaController.PRICES[GachaController.priceIndex]);
                    sendFramed();
                    receivePacket();
                    break;
                // Closes the game socket first because login opens the billing socket on the same
                // fields. The billing code depends on priceIndex and alternateMode. A priceIndex
                // outside 0..4 leaves checkResult unchanged. Popup states 2 and 5 use a single
                // fixed code instead, and on success reopen the game connection so processTurn can
                // send 1792 over it.
                case 1280:
                    disconnect();
                    // For purchases the game connection is not reopened, so the billing socket
                    // stays open until processTurn's final disconnect closes it.
                    if (GameMenu.popupState != 2 && GameMenu.popupState != 5) {
                        switch (GachaController.priceIndex) {
                            case 0:
                                if (GameMenu.alternateMode == 2) {
                                    if (login("93636326")) {
                                        checkResult = 1;
                                    } else {
                                        checkResult = 0;
                                    }
                                } else if (login("93632628")) {
                                    checkResult = 1;
                                } else {
                                    checkResult = 0;
                                }
                                break;
                            case 1:
                                if (GameMenu.alternateMode == 2) {
                                    if (login("93636309")) {
                                        checkResult = 1;
                                    } else {
                                        checkResult = 0;
                                    }
                                } else if (login("93632629")) {
                                    checkResult = 1;
                                } else {
                                    checkResult = 0;
                                }
                                break;
                            case 2:
                                if (GameMenu.alternateMode == 2) {
                                    if (login("93636328")) {
                                        checkResult = 1;
                                    } else {
                                        checkResult = 0;
                                    }
                                } else if (login("93632667")) {
                                    checkResult = 1;
                                } else {
                                    checkResult = 0;
                                }
                                break;
                            case 3:
                                if (GameMenu.alternateMode == 2) {
                                    if (login("93636310")) {
                                        checkResult = 1;
                                    } else {
                                        checkResult = 0;
                                    }
                                } else if (login("93632668")) {
                                    checkResult = 1;
                                } else {
                                    checkResult = 0;
                                }
                                break;
                            case 4:
                                if (GameMenu.alternateMode == 2) {
                                    if (login("93636311")) {
                                        checkResult = 1;
                                    } else {
                                        checkResult = 0;
                                    }
                                } else if (login("93632669")) {
                                    checkResult = 1;
                                } else {
                                    checkResult = 0;
                                }
                        }
                    } else if (login("93636325")) {
                        checkResult = 1;
                        disconnect();
                        connect(30803);
                    } else {
                        checkResult = 0;
                    }
                    break;
                case 1792:
                    writer.writeShort(op);
                    writer.writeString(GameCanvas2.textFileName, 12);
                    writer.writeInt(37611);
                    // Carries the same code string that the popup branch of 1280 passed to login.
                    writer.writeString("93636325", 12);
                    sendFramed();
                    receivePacket();
                    break;
                case 1794:
                    writer.writeShort(op);
                    writer.writeString(GameCanvas2.textFileName, 12);
                    writer.writeInt(37611);
                    sendFramed();
                    receivePacket();
                    break;
                default:
            }
        } catch (Exception e) {
            disconnect();
        }
    }

    /**
     * Closes the input, then the output, then the connection, clearing each reference. If any
     * close throws, the remaining steps are skipped and it returns false. Calling it again with
     * nothing open just returns true.
     */
    public static final boolean disconnect() {
        try {
            if (input != null) {
                input.close();
                input = null;
            }
            if (output != null) {
                output.close();
                output = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
            // Dropping the writer discards any bytes still queued for sending.
            if (writer != null) {
                writer = null;
            }
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Sends the pending packet prefixed with its total length (little-endian, two bytes).
    private static void sendFramed() {
        // Writes only while GameMenu.connecting is set.
        if (GameMenu.connecting) {
            try {
                buffer = writer.toByteArray();
                writer.reset();
                // The length counts the two prefix bytes as well. For example, a 30-byte payload
                // gets the prefix 32, sent as the bytes 32 and 0.
                int length = buffer.length + 2;
                byte[] framed = new byte[length];
                framed[0] = (byte) (length >>> 0 & 255);
                framed[1] = (byte) (length >>> 8 & 255);
                System.arraycopy(buffer, 0, framed, 2, buffer.length);
                output.write(framed, 0, length);
                output.flush();
                buffer = null;
            } catch (Exception e) {
                disconnect();
            }
        }
    }

    /**
     * Waits for one packet: a two-byte little-endian total length, then the body. It decodes the
     * body by reply type into fields and GameMenu state, and returns true after the first packet
     * of any type. It keeps looping only while GameMenu.connecting is set. After a failure input
     * is null, so it waits in 200 ms steps until that flag is cleared.
     */
    private static boolean receivePacket() {
        boolean received = false;
        GameCanvas2.repaintIfEnabled();
        while (GameMenu.connecting) {
            try {
                if (input != null) {
                    int bytesRead = 0;
                    byte[] header = new byte[2];
                    int index = 0;
                    // Starts at 2 to count the header bytes already taken, so bytesRead - 2 is the
                    // write position in body and the loop stops when bytesRead reaches
                    // packetLength.
                    bytesRead += 2;
                    header[0] = 0;
                    header[1] = 0;
                    if (GameMenu.connecting) {
                        // Skipped when connecting was cleared meanwhile, which leaves the header
                        // at zero.
                        input.read(header, 0, 2);
                    }
                    // For example, header bytes 0x20 and 0x00 give 32, so a 30-byte body is read
                    // next.
                    int packetLength =
                            (header[0] & 255) << 0
                                    | (header[1] & 255) << 8;
                    byte[] body = new byte[packetLength - 2];
                    for (index = 0; index < body.length; ++index) {
                        body[index] = 0;
                    }
                    // Short reads are repeated until the body is full. A negative count, meaning
                    // end of stream, ends the loop.
                    while (bytesRead < packetLength && GameMenu.connecting) {
                        int read = input.read(body, bytesRead - 2, packetLength - bytesRead);
                        bytesRead += read;
                        if (read < 0) {
                            break;
                        }
                    }
                    reader = new ByteReader(body);
                    msgType = reader.readShort(0);
                    msgValue = reader.readByte(2);
                    switch (msgType) {
                        // Layout: total rank at offset 3, total score at 7, bytes 11 and 12
                        // skipped. Then six 6-byte slots, each one skipped byte, an int rank and a
                        // level byte, so the first rank is at 13 and its level at 17. The boards
                        // start at 48.
                        case 513: {
                            int offset = 3;
                            totalRank = reader.readInt(offset);
                            offset = offset + 4;
                            GameMenu.totalScore = reader.readInt(offset);
                            offset = offset + 4;
                            index = offset + 1;
                            for (int i = 0; i < 6; ++i) {
                                int pos = index + 1;
                                ownRanks[i] = reader.readInt(pos);
                                pos += 4;
                                slotLevels[i] = reader.readByte(pos);
                                index = pos + 1;
                            }
                            // The first board in the packet goes to row 6, and the next six go to
                            // rows 0 to 5. Each board is a count byte followed by 32-byte entries:
                            // a 4-byte id, a 12-byte phone, a 12-byte name and a 4-byte score.
                            for (int i = 0; i < 7; ++i) {
                                if (i == 0) {
                                    rankCounts[6] = reader.readByte(index);
                                    // Clamps to the row capacity of 5, so extra entries in the
                                    // packet are not read.
                                    if (rankCounts[6] > itemIds[6].length) {
                                        rankCounts[6] = (byte) itemIds[6].length;
                                    }
                                    ++index;
                                    byte n = 0;
                                    while (n < rankCounts[6]) {
                                        // The id bytes are skipped for this board and a 1-based
                                        // position is stored instead.
                                        itemIds[6][n] = n + 1;
                                        index += 4;
                                        rankPhones[6][n] = reader.readString(index, 12);
                                        // Keeps the last four characters. For example,
                                        // "0123456789" (length 10) becomes "6789"; any other
                                        // length takes characters 7 to 10, so it must be at least
                                        // 11 long.
                                        if (rankPhones[6][n].length() == 10) {
                                            rankPhones[6][n] = rankPhones[6][n].substring(6, 10);
                                        } else {
                                            rankPhones[6][n] = rankPhones[6][n].substring(7, 11);
                                        }
                                        index += 12;
                                        rankNames[6][n] = reader.readString(index, 12);
                                        index += 12;
                                        rankScores[6][n] = reader.readInt(index);
                                        index += 4;
                                        ++n;
                                    }
                                } else {
                                    rankCounts[i - 1] = reader.readByte(index);
                                    if (rankCounts[i - 1] > itemIds[i - 1].length) {
                                        rankCounts[i - 1] = (byte) itemIds[i - 1].length;
                                    }
                                    ++index;
                                    byte n = 0;
                                    while (n < rankCounts[i - 1]) {
                                        itemIds[i - 1][n] = reader.readInt(index);
                                        index += 4;
                                        rankPhones[i - 1][n] = reader.readString(index, 12);
                                        if (rankPhones[i - 1][n].length() == 10) {
                                            rankPhones[i - 1][n] = rankPhones[i - 1][n].substring(6, 10);
                                        } else {
                                            rankPhones[i - 1][n] = rankPhones[i - 1][n].substring(7, 11);
                                        }
                                        index += 12;
                                        rankNames[i - 1][n] = reader.readString(index, 12);
                                        index += 12;
                                        rankScores[i - 1][n] = reader.readInt(index);
                                        index += 4;
                                        ++n;
                                    }
                                }
                            }
                            break;
                        }
                        // Layout: a 12-byte string at offset 4, which is read and discarded, then
                        // the bonus byte at offset 16.
                        case 515: {
                            byte offset = 4;
                            reader.readString(offset, 12);
                            pendingBonus = reader.readByte(offset + 12);
                            break;
                        }
                        // New entries go in front of the challenges already held. For example,
                        // with challengeCount 3 and 2 new entries, old slots 0 to 2 move to 2 to
                        // 4, new entries fill 0 and 1, and the count becomes 5. Each entry is 73
                        // bytes: id 4, label 12, category 1, value 4, sender 12, text 40.
                        case 517:
                        case 539: {
                            byte countOffset = 3;
                            entryCount = reader.readByte(countOffset);
                            // Caps the new entries at the free space. For example, with 20 slots
                            // and 18 held, at most 2 are read.
                            int capacity = Math.max(0,
                                    GameMenu.cardIds.length - GameMenu.challengeCount);
                            if (entryCount < 0) {
                                entryCount = 0;
                            } else if (entryCount > capacity) {
                                entryCount = (byte) capacity;
                            }
                            int offset = countOffset + 1;
                            if (entryCount > 0) {
                                GameMenu.bulletinShown = true;
                            }
                            // Clears everything above the held entries up to slot 20, so stale
                            // slots are empty before the shift.
                            for (int i = GameMenu.challengeCount; i < 20; ++i) {
                                GameMenu.cardIds[i] = 0;
                                GameMenu.unusedLabels[i] = "";
                                GameMenu.entryCategories[i] = 0;
                                GameMenu.cardValues[i] = 0;
                                GameMenu.senderNames[i] = "";
                                GameMenu.cardTexts[i] = "";
                            }
                            if (GameMenu.challengeCount > 0) {
                                // Copies from the top down so that overlapping moves never
                                // overwrite an entry before it has been copied.
                                for (int i = GameMenu.challengeCount - 1;
                                     i > -1;
                                     --i) {
                                    GameMenu.cardIds[i + entryCount] =
                                            GameMenu.cardIds[i];
                                    GameMenu.unusedLabels[i + entryCount] =
                                            GameMenu.unusedLabels[i];
                                    GameMenu.entryCategories[i + entryCount] =
                                            GameMenu.entryCategories[i];
                                    GameMenu.cardValues[i + entryCount] =
                                            GameMenu.cardValues[i];
                                    GameMenu.senderNames[i + entryCount] =
                                            GameMenu.senderNames[i];
                                    GameMenu.cardTexts[i + entryCount] =
                                            GameMenu.cardTexts[i];
                                }
                            }
                            for (int i = 0; i < entryCount; ++i) {
                                GameMenu.cardIds[i] = 0;
                                GameMenu.unusedLabels[i] = "";
                                GameMenu.entryCategories[i] = 0;
                                GameMenu.cardValues[i] = 0;
                                GameMenu.senderNames[i] = "";
                                GameMenu.cardTexts[i] = "";
                            }
                            for (int i = 0; i < entryCount; ++i) {
                                GameMenu.cardIds[i] =
                                        reader.readInt(offset);
                                offset += 4;
                                GameMenu.unusedLabels[i] =
                                        reader.readString(offset, 12);
                                offset += 12;
                                GameMenu.entryCategories[i] =
                                        fromWireCode(reader.readByte(offset));
                                ++offset;
                                GameMenu.cardValues[i] =
                                        reader.readInt(offset);
                                offset += 4;
                                GameMenu.senderNames[i] =
                                        reader.readString(offset, 12);
                                offset += 12;
                                GameMenu.cardTexts[i] =
                                        reader.readString(offset, 40);
                                offset += 40;
                            }
                            // Only a 517 reply carries the total score after the entries; a 539
                            // reply ends with the last entry.
                            if (msgType == 517) {
                                GameMenu.totalScore = reader.readInt(offset);
                            }
                            GameMenu.challengeCount += entryCount;
                            break;
                        }
                        // Same front-insert scheme as 517, capped at 10 slots. Each entry is 20
                        // bytes: name 12, category 1, days 2, points 4, status 1. After the
                        // entries come the gained points (short) and the abandoned count (short).
                        case 523: {
                            int offset = 3;
                            newEntryCount = reader.readByte(offset);
                            if (newEntryCount < 0) {
                                newEntryCount = 0;
                            } else if (newEntryCount > 10) {
                                newEntryCount = 10;
                            }
                            offset = offset + 1;
                            for (int i = GameMenu.brokenChallengeCount;
                                 i < 10;
                                 ++i) {
                                GameMenu.challengeNames[i] = "";
                                GameMenu.challengeCategories[i] = 0;
                                GameMenu.challengeDays[i] = 0;
                                GameMenu.challengePoints[i] = 0;
                                GameMenu.challengeStatus[i] = 0;
                            }
                            if (GameMenu.brokenChallengeCount > 0) {
                                for (int i = GameMenu.brokenChallengeCount - 1;
                                     i > -1;
                                     --i) {
                                    // Drops older entries that would land past slot 9. For
                                    // example, with 9 held and 3 new, old slots 7 and 8 are lost
                                    // and the count is capped at 10.
                                    if (i + newEntryCount < 10) {
                                        GameMenu.challengeNames[i + newEntryCount] =
                                                GameMenu.challengeNames[i];
                                        GameMenu.challengeCategories[i + newEntryCount] =
                                                GameMenu.challengeCategories[i];
                                        GameMenu.challengeDays[i + newEntryCount] =
                                                GameMenu.challengeDays[i];
                                        GameMenu.challengePoints[i + newEntryCount] =
                                                GameMenu.challengePoints[i];
                                        GameMenu.challengeStatus[i + newEntryCount] =
                                                GameMenu.challengeStatus[i];
                                    }
                                }
                            }
                            for (int i = 0; i < newEntryCount; ++i) {
                                GameMenu.challengeNames[i] = "";
                                GameMenu.challengeCategories[i] = 0;
                                GameMenu.challengeDays[i] = 0;
                                GameMenu.challengePoints[i] = 0;
                                GameMenu.challengeStatus[i] = 0;
                            }
                            for (int i = 0; i < newEntryCount; ++i) {
                                GameMenu.challengeNames[i] =
                                        reader.readString(offset, 12);
                                offset += 12;
                                GameMenu.challengeCategories[i] =
                                        fromWireCode(reader.readByte(offset));
                                ++offset;
                                GameMenu.challengeDays[i] =
                                        reader.readShort(offset);
                                offset += 2;
                                GameMenu.challengePoints[i] =
                                        reader.readInt(offset);
                                offset += 4;
                                GameMenu.challengeStatus[i] =
                                        reader.readByte(offset);
                                ++offset;
                            }
                            GameMenu.brokenChallengeCount += newEntryCount;
                            if (GameMenu.brokenChallengeCount > 10) {
                                GameMenu.brokenChallengeCount = 10;
                            }
                            gainedPoints = reader.readShort(offset);
                            offset = offset + 2;
                            if (gainedPoints > 0) {
                                GameMenu.bulletinShown = true;
                            }
                            // Added to the running total every time, even when it is zero or
                            // negative.
                            GameMenu.gainedPointsTotal+= gainedPoints;
                            abandonedCount = reader.readShort(offset);
                            break;
                        }
                        // Reads up to 200 characters of text at offset 3. An empty text is
                        // replaced with a fixed notice before it is split into dialog lines.
                        // currentText is cleared afterwards, so only the split lines remain.
                        case 527: {
                            byte offset = 3;
                            GameCanvas2.currentText = reader.readString(offset, 200);
                            if (GameCanvas2.currentText.equals("")) {
                                GameCanvas2.currentText = "没有任何信息.";
                            }
                            GameCanvas.splitDialogText(20, 0, 10);
                            GameCanvas2.currentText = null;
                            break;
                        }
                        case 529:
                            confirmFlag = (byte) msgValue;
                            break;
                        // Each gift entry is 16 bytes: a 12-byte sender and a 4-byte item id. The
                        // count is capped at the 10 gift slots. An id outside the item arrays is
                        // skipped after its bytes are consumed, so later entries stay aligned.
                        case 531: {
                            GameMenu.pendingMessageCount = reader.readByte(3);
                            GameMenu.pendingMessageCount = Math.min(GameMenu.pendingMessageCount, giftSenders.length);
                            int offset = 3 + 1;
                            for (int i = 0;
                                 i < GameMenu.pendingMessageCount && i < giftSenders.length;
                                 ++i) {
                                giftSenders[i] = reader.readString(offset, 12);
                                offset = offset + 12;
                                giftItems[i] = reader.readInt(offset);
                                offset += 4;
                                if (giftItems[i] < 0
                                        || giftItems[i] >= GameMenu.itemStates.length
                                        || giftItems[i] >= GameMenu.itemStock.length) {
                                    continue;
                                }
                                // A first gift of an item moves its state from 0 to 1; other
                                // states are left as they are.
                                if (GameMenu.itemStates[giftItems[i]] == 0) {
                                    GameMenu.itemStates[giftItems[i]] = 1;
                                }
                                GameMenu.itemStock[giftItems[i]]++;
                                // Marks which item group has something new. For example, id 14
                                // falls in 12 to 15 and sets flag 3. Ids above 40 set no flag.
                                if (giftItems[i] >= 0 && giftItems[i] <= 4) {
                                    GameMenu.newItemFlags[0] = 1;
                                } else if (giftItems[i] >= 5 && giftItems[i] <= 9) {
                                    GameMenu.newItemFlags[1] = 1;
                                } else if (giftItems[i] >= 10 && giftItems[i] <= 11) {
                                    GameMenu.newItemFlags[2] = 1;
                                } else if (giftItems[i] >= 12 && giftItems[i] <= 15) {
                                    GameMenu.newItemFlags[3] = 1;
                                } else if (giftItems[i] >= 16 && giftItems[i] <= 20) {
                                    GameMenu.newItemFlags[4] = 1;
                                } else if (giftItems[i] >= 21 && giftItems[i] <= 22) {
                                    GameMenu.newItemFlags[5] = 1;
                                } else if (giftItems[i] >= 23 && giftItems[i] <= 28) {
                                    GameMenu.newItemFlags[6] = 1;
                                } else if (giftItems[i] >= 29 && giftItems[i] <= 32) {
                                    GameMenu.newItemFlags[7] = 1;
                                } else if (giftItems[i] >= 33 && giftItems[i] <= 40) {
                                    GameMenu.newItemFlags[8] = 1;
                                }
                            }
                            // Saves only when at least one gift entry was announced, even if every
                            // id in it was skipped.
                            if (GameMenu.pendingMessageCount > 0) {
                                Julta.saveSettings();
                            }
                            break;
                        }
                        // Each entry is a 4-byte achievement index. The offset moves on before the
                        // read, so a skipped out-of-range index does not shift the ones after it.
                        // A negative count reads nothing.
                        case 533: {
                            index = 0;
                            int offset = 3;
                            byte count = reader.readByte(offset);
                            offset = offset + 1;
                            for (int i = 0; i < count; ++i) {
                                int entryOffset = offset;
                                offset = offset + 4;
                                index = reader.readInt(entryOffset);
                                if (index < 0 || index >= GameMenu.achievementFlags.length) {
                                    continue;
                                }
                                // Sets the flag to 3, which is the state sendRequest(534) looks
                                // for when it reports achievements.
                                if (GameMenu.achievementFlags[index] != 3) {
                                    GameMenu.achievementFlags[index] = 3;
                                }
                            }
                            if (count > 0) {
                                Julta.saveSettings();
                            }
                            break;
                        }
                        case 771:
                            buyFlag = (byte) msgValue;
                            break;
                        case 1281:
                            checkResult = (byte) msgValue;
                            break;
                        case 1795:
                            lastResult = (byte) msgValue;
                    }
                    // Unknown types also count as received. One call consumes exactly one packet.
                    received = true;
                    break;
                }
                // Reached only while input is null, that is, when no session is open.
                Thread.sleep(200L);
            } catch (Exception e) {
                disconnect();
            }
        }
        return received;
    }

    /**
     * Runs only while GameMenu.connecting is set, the game is not paused and connect succeeds. The
     * first matching state wins, in this order: gift send, purchase screen, screenState 21, 13, 3,
     * then popup 2 or 5. The cleanup at the end always follows a successful connect, even when no
     * branch ran.
     */
    public static final void processTurn() {
        if (GameMenu.connecting && !Julta.paused && connect(30803)) {
            // State 2 means a gift is ready to send. On confirmation the prize's stock drops by
            // one and is saved.
            if (GachaController.giftDialogOpen == 2) {
                sendRequest(528);
                GachaController.giftDialogOpen = 0;
                if (confirmFlag == 1) {
                    GameMenu.itemStock[GachaController.pendingPrize]--;
                    Julta.saveSettings();
                    GachaController.messageType = 7;
                } else {
                    GachaController.messageType = 8;
                }
            } else if (GameCanvas2.screenState == 7) {
                // Buying takes two steps: the game server must grant the purchase (buyFlag 1) and
                // then billing must succeed (checkResult 1). Only then is the price added to
                // tempScore.
                sendRequest(770);
                if (buyFlag == 1) {
                    sendRequest(1280);
                    if (checkResult == 1) {
                        GameMenu.tempScore
                                += GachaController.PRICES[GachaController.priceIndex];
                        // Prices map to slot gains: 2000 gives +1, 3000 gives +2 and 5000 gives
                        // +4. Any other price adds score but no slots.
                        if (GachaController.PRICES[GachaController.priceIndex]
                                == 2000) {
                            ++GameMenu.slotIndex;
                        } else if (GachaController.PRICES[GachaController.priceIndex]
                                == 3000) {
                            GameMenu.slotIndex += 2;
                        } else if (GachaController.PRICES[GachaController.priceIndex]
                                == 5000) {
                            GameMenu.slotIndex += 4;
                        }
                        Julta.saveSettings();
                        GachaController.messageType = 5;
                    } else {
                        GachaController.messageType = 6;
                    }
                } else {
                    GachaController.messageType = 9;
                }
            } else if (GameMenu.screenState == 21) {
                // Clears the 11 dialog lines so that a 527 reply fills a blank page.
                for (int i = 0; i < 11; ++i) {
                    GameCanvas.dialogLines[i] = "";
                }
                GameCanvas2.currentText = "";
                sendRequest(512);
                sendRequest(518);
                sendRequest(520);
                sendRequest(522);
                // With no challenges held, 538 fetches the list without a score, and 532 follows.
                // Otherwise 516 fetches new ones.
                if (GameMenu.challengeCount == 0) {

                    sendRequest(538);
                    sendRequest(532);
                } else {
                    sendRequest(516);
                }
                sendRequest(526);
                sendRequest(530);
                sendRequest(534);
                // The screen stays at 21 if Julta.paused was set or GameMenu.connecting was
                // cleared during the requests.
                if (!Julta.paused && GameMenu.connecting) {
                    GameMenu.screenState = 22;
                }
                GameMenu.updateAchievements(5);
                GameMenu.updateAchievements(3);
                GameMenu.updateAchievements(6);
            } else if (GameMenu.screenState == 13) {
                sendRequest(512);
                sendRequest(514);
                // Runs after the challenge upload and before the declined and beaten lists are
                // sent.
                GameCanvas.collectBeatenChallenges();
                sendRequest(518);
                sendRequest(520);
                sendRequest(522);
                if (GameMenu.challengeCount == 0) {

                    sendRequest(538);
                    sendRequest(532);
                } else {
                    sendRequest(516);
                }
                sendRequest(530);
                sendRequest(534);
                if (GameMenu.connecting) {
                    GameMenu.screenState = 3;
                }
                GameMenu.updateAchievements(2);
                GameMenu.updateAchievements(5);
                GameMenu.updateAchievements(6);
            } else if (GameMenu.screenState == 3) {
                sendRequest(512);
                sendRequest(518);
                sendRequest(520);
                sendRequest(522);
                if (GameMenu.challengeCount == 0) {

                    sendRequest(538);
                    sendRequest(532);
                } else {
                    sendRequest(516);
                }
                sendRequest(530);
                sendRequest(534);
                GameMenu.updateAchievements(5);
                GameMenu.updateAchievements(6);
            } else if (GameMenu.popupState == 2 || GameMenu.popupState == 5) {
                // Asks the game server for a status. -4 starts a billing login, and success then
                // registers with 1792 over the reopened game socket. 1 means the mode is already
                // granted. Any other result leaves popupState unchanged.
                sendRequest(1794);
                if (lastResult == -4) {
                    sendRequest(1280);
                    if (checkResult == 1) {
                        GameMenu.alternateMode = 2;
                        Julta.saveSettings();
                        sendRequest(1792);
                        GameMenu.popupState = 4;
                    } else {
                        GameMenu.popupState = 3;
                    }
                } else if (lastResult == 1) {
                    GameMenu.alternateMode = 2;
                    Julta.saveSettings();
                    GameMenu.popupState = 6;
                }
            }
            // Closes whichever socket is still open, game or billing, and returns input handling
            // to its idle state.
            disconnect();
            GameMenu.inputAccepted = false;
            GameMenu.receiveTicks = 0;
            GameMenu.connecting = false;
            GameCanvas.modalOpen = false;
            GameCanvas2.pendingKey = -9999;
            GameCanvas2.keyState = 0;
        }
    }

    /**
     * Opens the billing socket on port 7781 over the shared fields. The message is a leading byte
     * 1, then "APP_ID", the code and textFileName, each preceded by byte 38, and it ends with two
     * 36 bytes. A reply whose first byte is 49 leads to verifyLogin. The result is true only when
     * that follow-up send returns true.
     */
    public static final boolean login(String code) {
        boolean success = false;
        try {
            connection = (StreamConnection) Connector.open(
                    "socket://" + appProperty("Billing-Host", "203.0.113.20") + ":7781");
            input = new DataInputStream(connection.openInputStream());
            output = new DataOutputStream(connection.openOutputStream());
            writer = new LittleEndianWriter();
            writer.reset();
            writer.writeByte((byte) 1);
            writer.writeByte((byte) 38);
            writer.writeString("APP_ID", 6);
            writer.writeByte((byte) 38);
            // The width is the string's own length, so the code is written without a fixed-width
            // field.
            writer.writeString(code, code.length());
            writer.writeByte((byte) 38);
            writer.writeString(GameCanvas2.textFileName, GameCanvas2.textFileName.length());
            writer.writeByte((byte) 36);
            writer.writeByte((byte) 36);
            sendRaw();
            if (readReply()) {
                if (replyHeader[0] == 49) {
                    if (verifyLogin(code)) {
                        success = true;
                    }
                } else {
                    success = false;
                }
            } else {
                success = false;
            }
        } catch (Exception e) {
            disconnect();
        }
        return success;
    }

    /**
     * Sends the follow-up on the session login opened, using the same fields plus two extra fields
     * each holding byte 49. It sends without reading any reply, so true only means the send
     * completed.
     */
    public static final boolean verifyLogin(String code) {
        writer.writeByte((byte) 6);
        writer.writeByte((byte) 38);
        writer.writeString("APP_ID", 6);
        writer.writeByte((byte) 38);
        writer.writeString(code, code.length());
        writer.writeByte((byte) 38);
        writer.writeString(GameCanvas2.textFileName, GameCanvas2.textFileName.length());
        writer.writeByte((byte) 38);
        writer.writeByte((byte) 49);
        writer.writeByte((byte) 38);
        writer.writeByte((byte) 49);
        writer.writeByte((byte) 36);
        writer.writeByte((byte) 36);
        boolean sent;
        try {
            sendRaw();
            sent = true;
        } catch (Exception e) {
            disconnect();
            sent = false;
        }
        return sent;
    }

    // Sends the pending packet without a length prefix.
    private static void sendRaw() {
        try {
            buffer = writer.toByteArray();
            writer.reset();
            output.write(buffer, 0, buffer.length);
            output.flush();
            buffer = null;
        } catch (Exception e) {
            disconnect();
        }
    }

    /**
     * Makes one read of up to four bytes. The header is zeroed first, so a short or failed read
     * leaves zeros, and those fail login's check for 49. It returns false only when the read
     * throws.
     */
    private static boolean readReply() {
        boolean read = false;
        replyHeader[0] = 0;
        replyHeader[1] = 0;
        replyHeader[2] = 0;
        replyHeader[3] = 0;
        try {
            input.read(replyHeader);
            read = true;
        } catch (Exception e) {
            disconnect();
        }
        return read;
    }

    static {
        totalRank = 0;
        ownRanks = new int[7];
        slotLevels = new byte[7];
        rankCounts = new byte[7];
        itemIds = new int[7][5];
        rankPhones = new String[7][5];
        rankNames = new String[7][5];
        rankScores = new int[7][5];
        challengeCategory = 0;
        challengeScore = 0;
        challengeText = "";
        recipientNumber = "";
        pendingBonus = 0;
        entryCount = 0;
        newEntryCount = 0;
        gainedPoints = 0;
        abandonedCount = 0;
        giftSenders = new String[10];
        giftItems = new int[10];
        buyFlag = 0;
        checkResult = 0;
        confirmFlag = 0;
        lastResult = 0;
        replyHeader = new byte[4];
    }
}
