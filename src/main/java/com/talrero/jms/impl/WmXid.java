/*
 * Holds an XA transaction id as format id, global transaction id and branch qualifier, and
 * converts it to and from the string formatId:gtridHex:bqualHex that the connection uses. Equality
 * is by value against any Xid, so a WmXid works as a map key and matches transaction-manager Xids.
 */
package com.talrero.jms.impl;

import com.talrero.jms.util.HexUtil;

import javax.transaction.xa.Xid;

public class WmXid implements Xid {
	private static final char DELIM = ':';

	private int _formatId;

	private byte[] _globalTransactionId;

	private byte[] _branchQualifier;

	/**
	 * Parses formatId:gtridHex:bqualHex by splitting on the first two colons. A missing colon or
	 * any parse failure, including null input, becomes an IllegalArgumentException carrying the
	 * input.
	 */
	public WmXid(String externalId) {
		try {
			int firstDelim = externalId.indexOf(DELIM);
			int secondDelim = externalId.indexOf(DELIM, firstDelim + 1);
			if (firstDelim < 0 || secondDelim < 0) {
				throw new IllegalArgumentException();
			}

			_formatId = Integer.parseInt(externalId.substring(0, firstDelim));
			_globalTransactionId = HexUtil.convert(externalId.substring(firstDelim + 1, secondDelim));
			_branchQualifier = HexUtil.convert(externalId.substring(secondDelim + 1));
		} catch (Exception ex) {
			throw new IllegalArgumentException(externalId);
		}
	}

	public WmXid(int formatId, byte[] globalTransactionId,
			byte[] branchQualifier) {
		_formatId = formatId;
		// Null arrays become empty ones, so this constructor never stores null.
		if (globalTransactionId != null) {
			_globalTransactionId = new byte[globalTransactionId.length];
			System.arraycopy(globalTransactionId, 0, _globalTransactionId, 0,
					globalTransactionId.length);
		} else {
			_globalTransactionId = new byte[0];
		}

		if (branchQualifier != null) {
			_branchQualifier = new byte[branchQualifier.length];
			System.arraycopy(branchQualifier, 0, _branchQualifier, 0,
					branchQualifier.length);
		} else {
			_branchQualifier = new byte[0];
		}
	}

	public WmXid(Xid xid) {
		// A null Xid yields format id zero and empty arrays.
		if (xid == null) {
			_formatId = 0;
			_globalTransactionId = new byte[0];
			_branchQualifier = new byte[0];
		}

		else {
			_formatId = xid.getFormatId();
			byte[] tmp = xid.getBranchQualifier();
			// The branch qualifier and global id are copied, truncated to Xid.MAXBQUALSIZE and
			// Xid.MAXGTRIDSIZE bytes.
			_branchQualifier = new byte[tmp.length > Xid.MAXBQUALSIZE ? Xid.MAXBQUALSIZE
					: tmp.length];

			System.arraycopy(tmp, 0, _branchQualifier, 0,
					_branchQualifier.length);
			tmp = xid.getGlobalTransactionId();
			_globalTransactionId = new byte[tmp.length > Xid.MAXGTRIDSIZE ? Xid.MAXGTRIDSIZE
					: tmp.length];

			System.arraycopy(tmp, 0, _globalTransactionId, 0,
					_globalTransactionId.length);
		}
	}

	public byte[] getBranchQualifier() {
		return _branchQualifier;
	}

	public int getFormatId() {
		return _formatId;
	}

	public byte[] getGlobalTransactionId() {
		return _globalTransactionId;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(_formatId);
		buffer.append(DELIM);
		buffer.append(HexUtil.convert(_globalTransactionId));
		buffer.append(DELIM);
		buffer.append(HexUtil.convert(_branchQualifier));

		return buffer.toString();
	}

	/**
	 * Mixes the first and last bytes of each array into separate byte positions; gtrid {1, 2} with
	 * an empty qualifier gives 1 + (2 << 8) = 513. Bytes are signed, so negative values carry sign
	 * bits into higher positions.
	 */
	public int hashCode() {
		int hash = 0;
		int glen = _globalTransactionId.length;
		int blen = _branchQualifier.length;

		if (glen > 0) {
			hash += _globalTransactionId[0];
		}

		if (glen > 1) {
			hash += (_globalTransactionId[glen - 1] << 8);
		}

		if (blen > 0) {
			hash += (_branchQualifier[0] << 16);
		}

		if (blen > 1) {
			hash += (_branchQualifier[blen - 1] << 24);
		}

		return hash;
	}

	/**
	 * Compares the format id and both arrays byte by byte against any Xid implementation.
	 */
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof Xid) {
			Xid xid = (Xid) obj;

			return ((_formatId == xid.getFormatId())
					&& byteArrayEquals(_globalTransactionId, xid.getGlobalTransactionId())
					&& byteArrayEquals(_branchQualifier, xid.getBranchQualifier()));
		}

		return false;
	}

	private boolean byteArrayEquals(byte[] b1, byte[] b2) {
		if ((b1 == null && b2 != null) || (b2 == null && b1 != null)) {
			return false;
		}

		if (b1.length != b2.length) {
			return false;
		}

		for (int i = 0; i < b1.length; i++) {
			if (b1[i] != b2[i]) {
				return false;
			}
		}

		return true;
	}
}
