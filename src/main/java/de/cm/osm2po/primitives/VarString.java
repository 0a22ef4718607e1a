/*
 * Holds a string as a mutable UTF-8 byte array, with equality, hash and ordering defined on those
 * bytes so instances can act as VarHashSet keys. Serialization has two forms: a VarLong length
 * prefix followed by the bytes, or the bytes followed by a 0 terminator. concat, replaceAsciiByte
 * and quote replace the array in place rather than returning a new instance.
 */
package de.cm.osm2po.primitives;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A wrapper for Strings of variant length, kept as UTF-8 bytes.
 */
public class VarString implements Var, Comparable<VarString> {

	private final static Charset CHARSET_UTF8 = Charset.forName("UTF-8");
	/**
	 * Shared scratch space for readZeroDelimeted, grown by doubling; that method is synchronized
	 * because of this sharing.
	 */
	private static byte[] buffer = new byte[1024];
	private byte[] bytes;

	public static final VarString EMPTY = new VarString();

	public VarString() {
		bytes = new byte[0];
	}

	public VarString copy() {
		VarString copy = new VarString();
		copy.bytes = Arrays.copyOf(bytes, bytes.length);
		return copy;
	}

	/**
	 * Keeps the given array itself, so later changes to it show in this instance.
	 */
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public VarString(String s) {
		if (null == s) {
			bytes = new byte[0];
		} else {
			bytes = s.getBytes(CHARSET_UTF8);
		}
	}

	public int length() {
		return bytes.length;
	}

	/**
	 * A null that leaves this unchanged, and a null delim means no delimiter. An empty this drops
	 * the delimiter, e.g. "a" + "," + "b" gives "a,b" but "" + "," + "b" gives "b".
	 */
	public void concat(VarString that, VarString delim) {

		if (null == that) {
			return;
		}
		int thisLength = bytes.length;
		if (0 == thisLength) {
			delim = null;
		}
		int delimLength = null == delim ? 0 : delim.bytes.length;
		int thatLength = that.bytes.length;
		byte[] buf = new byte[thisLength + delimLength + thatLength];
		System.arraycopy(bytes, 0, buf, 0, thisLength);
		if (delimLength > 0) {
			System.arraycopy(delim.bytes, 0, buf, thisLength, delimLength);
		}
		System.arraycopy(that.bytes, 0, buf, thisLength + delimLength, thatLength);
		bytes = buf;
	}

	/**
	 * c must be ASCII; UTF-8 bytes of non-ASCII characters are all ≥0x80 and therefore negative as
	 * Java bytes, so only real ASCII characters match. The output array is allocated at the first
	 * match, sized so each byte can grow to r.length bytes, and the untouched prefix is copied; n
	 * counts output bytes. E.g. "a.b" with '.' → "--" allocates 6 bytes and yields "a--b" (n=4).
	 * Without a match the array is kept as is, and an empty r deletes each match.
	 */
	public VarString replaceAsciiByte(char c, byte[] r) {
		if (c > 0x7F) {
			throw new IllegalArgumentException("Cannot replace Bytes > 0x7F");
		}
		byte b = (byte) c;
		byte[] bs = bytes;
		byte[] bt = null;
		int n = 0;
		for (int i = 0; i < bs.length; i++) {
			if (bs[i] >= 0 && bs[i] == b) {
				if (null == bt) {
					bt = new byte[bs.length * Math.max(1, r.length)];
					System.arraycopy(bs, 0, bt, 0, i);
				}
				System.arraycopy(r, 0, bt, n, r.length);
				n += r.length;
			} else {
				if (bt != null) {
					bt[n] = bs[i];
				}
				n++;
			}
		}
		if (bt != null) {
			bytes = Arrays.copyOf(bt, n);
		}
		return this;
	}

	/**
	 * Only the low byte of c is written at each end, e.g. abc quoted with '"' becomes "abc" in
	 * quotes.
	 */
	public VarString quote(char c) {
		int len = bytes.length;
		byte[] bs = new byte[len + 2];
		System.arraycopy(bytes, 0, bs, 1, len);
		bs[0] = (byte) c;
		bs[len + 1] = (byte) c;
		bytes = bs;
		return this;
	}

	public byte[] getUTF8Bytes() {
		return bytes;
	}

	@Override
	public String toString() {
		// bytes can be null only through setBytes.
		if (null == bytes) {
			return "";
		}
		return new String(bytes, CHARSET_UTF8);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof VarString)) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		VarString that = (VarString) obj;
		return Arrays.equals(bytes, that.bytes);
	}

	public Var readFromStream(InStream in) {
		int len = (int) VarLong.readUnsigned(in);
		bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			bytes[i] = in.readByte();
		}
		return this;
	}

	public void writeToStream(OutStream out) {
		int len = bytes.length;
		VarLong.writeUnsigned(len, out);
		for (int i = 0; i < len; i++) {
			out.writeByte(bytes[i]);
		}
	}

	/**
	 * Reads up to the first 0 byte, consumes that terminator and does not store it.
	 */
	public synchronized static void readZeroDelimeted(VarString varString, InStream in) {
		int n = 0;
		byte b = in.readByte();
		while (b != 0) {
			if (buffer.length == n) {
				buffer = Arrays.copyOf(buffer, buffer.length * 2);
			}
			buffer[n++] = b;
			b = in.readByte();
		}
		varString.bytes = Arrays.copyOf(buffer, n);
	}

	/**
	 * Writes the raw bytes, then a single 0 terminator as readZeroDelimeted expects.
	 */
	public static void writeZeroDelimeted(VarString varString, OutStream out) {
		for (int n = 0; n < varString.bytes.length; n++) {
			out.writeByte(varString.bytes[n]);
		}
		out.writeByte((byte) 0);
	}

    /**
     * Bytes compare as signed values, so bytes ≥0x80 of non-ASCII characters order before ASCII
     * ones; when one array is a prefix of the other, the shorter orders first.
     */
    public int compareTo(VarString that) {
        int thisLength = this.bytes.length;
        int thatLength = that.bytes.length;
        int n = thisLength < thatLength ? thisLength : thatLength;
        for (int i = 0; i < n; i++) {
            if (this.bytes[i] < that.bytes[i]) {
                return -1;
            } else if (this.bytes[i] > that.bytes[i]) {
                return 1;
            }
        }
        if (thisLength == thatLength) {
            return 0;
        }
        return thisLength < thatLength ? -1 : 1;
    }
}
