/*
 * Stand-in for a transit CPU card (a device): its public file, its electronic purse and the APDUs
 * the app sends. The load key is shared with the backend stand-in, which computes MAC2 with it.
 */
package reader;

import com.welrator.yixing.utils.ByteUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TransitCard {

    /** The issuer's load key, which the backend stand-in holds too. */
    public static final String ISSUER_KEY = "stand-in-load-key";
    private static final String OK = "9000";

    public final String uid;
    public final String cardNo;
    private final String type;
    public int balance;
    /** The card's load key; a card of another issuer refuses the server's MAC2. */
    public String key = ISSUER_KEY;
    public int serial;
    public String pin = "123456";
    private boolean pinVerified;
    private int pendingAmount = -1;
    private String pendingRandom;

    /**
     * @param uid    8 hex digits
     * @param cardNo 20 hex digits
     * @param type   main + sub type, 4 hex digits (e.g. "0100")
     */
    public TransitCard(String uid, String cardNo, String type, int balance) {
        this.uid = uid;
        this.cardNo = cardNo;
        this.type = type;
        this.balance = balance;
    }

    /** 8 hex digits keyed by the load key over the load's fields; MAC2 and TAC both use it. */
    public static String loadMac(String key, String cardNo, String random, int serial, int amount, String dateTime) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] out = mac.doFinal((cardNo + "|" + random.toUpperCase() + "|" + serial + "|" + amount + "|" + dateTime)
                    .getBytes(StandardCharsets.UTF_8));
            return ByteUtil.byte2HexStr(Arrays.copyOf(out, 4));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(long value, int digits) {
        return ByteUtil.appendLengthForMessage(Long.toHexString(value).toUpperCase(), digits);
    }

    /** Runs one APDU (hex) and answers its response with the status word. */
    public synchronized String apdu(String command) {
        command = command.toUpperCase();
        if (command.startsWith("00B08500") && command.length() == 10) {
            // public file, its first Le bytes: issuer, city, card number, version, deposit, main
            // and sub type, zeros
            String file = "0001" + "2140" + cardNo + "01" + "14" + type;
            return file + repeat("00", Integer.parseInt(command.substring(8), 16) - file.length() / 2) + OK;
        }
        if (command.equals("00A40000023F01")) {
            return OK;
        }
        if (command.equals("805C000204")) {
            return hex(balance, 8) + OK;
        }
        if (command.startsWith("0020000003")) {
            pinVerified = command.substring(10).equals(pin);
            return pinVerified ? OK : "63C2";
        }
        if (command.startsWith("805000020B01") && command.length() == 34) {
            if (!pinVerified) {
                return "6982";
            }
            pendingAmount = (int) ByteUtil.pasLong(command.substring(12, 20));
            pendingRandom = hex(new java.util.Random().nextInt() & 0xFFFFFFFFL, 8);
            String mac1 = loadMac(key, cardNo, pendingRandom, serial, pendingAmount, command.substring(20, 32));
            return hex(balance, 8) + hex(serial, 4) + "01" + "00" + pendingRandom + mac1 + OK;
        }
        if (command.startsWith("805200000B") && command.length() == 34) {
            if (pendingAmount < 0) {
                return "6901";
            }
            String dateTime = command.substring(10, 24);
            if (!command.substring(24, 32).equals(loadMac(key, cardNo, pendingRandom, serial, pendingAmount, dateTime))) {
                pendingAmount = -1;
                return "9302";
            }
            balance += pendingAmount;
            serial++;
            String tac = loadMac(key, cardNo, pendingRandom, serial, balance, dateTime);
            pendingAmount = -1;
            return tac + OK;
        }
        return "6D00";
    }

    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }
}
