package mx.com.elrorel.axphone.util;

/**
 * The bit operations TunnelHelper applies to an elrorel key. The carrier's table is not part of
 * this tree, and the tunnel stays off (AxphoneManager.isTunnelAvailable), so the table is empty:
 * swizzle leaves a key as it is and no key is decoded.
 */
final class DecodeTable {

	static final int[] TABLE = {};

	private DecodeTable() {
	}
}
