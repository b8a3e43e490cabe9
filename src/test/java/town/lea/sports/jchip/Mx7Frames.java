package town.lea.sports.jchip;

/** Frames as an MX7 reader builds them: STX, "0", command, "0", data, XOR checksum, ETX. */
class Mx7Frames {
    static String frame(String command, String data) {
        return close("0" + command + "0" + data);
    }

    /** STX, the body, its XOR checksum as two chars, ETX. */
    static String close(String body) {
        char sum = 0;
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        return "\u0002" + body + (char) ((sum >> 4) | 0x30) + (char) ((sum & 0x0f) | 0x30) + "\u0003";
    }

    /** A value in 6-bit chars, most significant first. */
    static String value(int v, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = (char) ((v & 0x3f) | 0x40);
            v >>= 6;
        }
        return new String(chars);
    }

    static String time(int hh, int mm, int ss, int ms) {
        return value(hh, 1) + value(mm, 1) + value(ss, 1) + value(ms, 2);
    }

    /** One record of a lowercase status answer: kind, tag, then the time. */
    static String record(char kind, int tag, int hh, int mm, int ss, int ms) {
        return kind + value(tag, 4) + time(hh, mm, ss, ms);
    }

    /** A status answer with its records, after the address "A". */
    static String records(String... records) {
        return close("0rA" + String.join("", records));
    }
}
