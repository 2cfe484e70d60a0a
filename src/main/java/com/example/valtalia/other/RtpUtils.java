/*
 * Static readers for fixed fields of a packet: an 8-byte big-endian sequence number at offset 2,
 * an 8-byte timestamp at 10, a byte at 18 whose top two bits give the reference type and low six
 * bits the NALU number, the NAL header at 19 and the fragment header at 20. None of them checks
 * the array length, so callers must guard it, as MyVideoHandler.process does.
 */
package com.example.valtalia.other;

public class RtpUtils {

	public static final int RTP_HEADER_LEN = 19;
	public static final int FU_A = 0x1c;
	public static final int NALU_NUM_OFFSET = 18;
	public static final int SEQUENCE_OFFSET = 2;// 包序
	public static final int TIMESTAMP_OFFSET = 10;
	public static final int NALU_TYPE_OFFSET = 19;
	public static final int NALU_TYPE_SPS = 0x07;
	public static final int NALU_TYPE_PPS = 0x08;
	public static final int NALU_TYPE_SEI = 0x06;	// 补充消息(Supplemental enhancement information)
	
	/**
	 * Takes the low five bits at offset 19; when they equal FU_A (28), the real type is in the
	 * fragment header at 20: bytes 0x7C, 0x85 give 28, then 5.
	 */
	public static int getNaluType(byte[] data) {
		
		int type = data[NALU_TYPE_OFFSET] & 0x1f;
		
		if (type == FU_A) {
			
			type = data[NALU_TYPE_OFFSET+1];
			
			type = type & 0x1f;
		}
		
		return type;
	}
	
	/**
	 * Big-endian over bytes 2..9: ending 0x01 0x02 with zeros before gives 258; a top byte of 0x80
	 * or more makes the result negative.
	 */
	public static long getPackNum(byte[] arr) {
		int offset = SEQUENCE_OFFSET;
		long len1 = arr[offset + 0] & 0xFF;
		long len2 = arr[offset + 1] & 0xFF;
		long len3 = arr[offset + 2] & 0xFF;
		long len4 = arr[offset + 3] & 0xFF;
		long len5 = arr[offset + 4] & 0xFF;
		long len6 = arr[offset + 5] & 0xFF;
		long len7 = arr[offset + 6] & 0xFF;
		long len8 = arr[offset + 7] & 0xFF;

		return (len1 << 56) 
				+ (len2 << 48) 
				+ (len3 << 40) 
				+ (len4 << 32) 
				+ (len5 << 24) 
				+ (len6 << 16) 
				+ (len7 << 8) 
				+ len8;
	}
	
	/**
	 * Same big-endian read as getPackNum, over bytes 10..17.
	 */
	public static long getTimeStamp(byte[] arr) {
		int offset = TIMESTAMP_OFFSET;
		long len1 = arr[offset + 0] & 0xFF;
		long len2 = arr[offset + 1] & 0xFF;
		long len3 = arr[offset + 2] & 0xFF;
		long len4 = arr[offset + 3] & 0xFF;
		long len5 = arr[offset + 4] & 0xFF;
		long len6 = arr[offset + 5] & 0xFF;
		long len7 = arr[offset + 6] & 0xFF;
		long len8 = arr[offset + 7] & 0xFF;

		return (len1 << 56) 
				+ (len2 << 48) 
				+ (len3 << 40) 
				+ (len4 << 32) 
				+ (len5 << 24) 
				+ (len6 << 16) 
				+ (len7 << 8) 
				+ len8;
	}

	/**
	 * Prefixes the payload after the 19-byte header with the start code 00 00 00 01, so nalu needs
	 * size - 15 bytes: size 100 copies 81 bytes and returns 85.
	 */
	public static int makeSingleNalu(byte[] data, int size, byte[] nalu) {
		nalu[0] = 0x00;
		nalu[1] = 0x00;
		nalu[2] = 0x00;
		nalu[3] = 0x01;
		int len = size - RTP_HEADER_LEN;
		System.arraycopy(data, RtpUtils.RTP_HEADER_LEN, nalu, 4 , len);
		return len + 4;
	}

	public static boolean isSingleNalu(byte[] data) {
		return (data[RTP_HEADER_LEN] & 0x1f) != FU_A;
	}

	/**
	 * Start and end flags are bits 0x80 and 0x40 of the fragment header at offset 20.
	 */
	public static boolean isNaluStart(byte[] data) {
		return (data[NALU_NUM_OFFSET + 2] & 0x80) > 0;
	}

	public static boolean isNaluEnd(byte[] data) {
		return (data[NALU_NUM_OFFSET + 2] & 0x40) > 0;
	}

	/**
	 * Rebuilds the original NAL header from the F and NRI bits of the indicator and the type bits
	 * of the header: 0x7C and 0x85 give 0x60 | 0x05 = 0x65.
	 */
	public static byte getFragNaluType(byte[] data) {
		int fuIndicator = data[RTP_HEADER_LEN] & 0xFF;
		int fuHeader = data[RTP_HEADER_LEN + 1] & 0xFF;

		return (byte) ((fuIndicator & 0xE0) | (fuHeader & 0x1F));
	}
	
	public static boolean isSPS(byte[] data) {
		return (getNaluType(data) == NALU_TYPE_SPS);
	}

	public static boolean isPPS(byte[] data) {
		return (getNaluType(data) == NALU_TYPE_PPS);
	}

	public static boolean isSEI(byte[] data) {
		return (getNaluType(data) == NALU_TYPE_SEI);
	}

	public static byte getNaluNum(byte[] data) {
		return (byte) (data[NALU_NUM_OFFSET] & 0x3F);
	}

	public static int getVSeqNum(byte[] data) {
		return data[1] & 0xFF;
	}

	public static FrameType getRefType(byte[] data) {
		FrameType ft = FrameType.TYPE_NULL;
		// The top two bits of byte 18 can only be 0 to 3, so every case maps to a type and
		// TYPE_NULL is never returned.
		int on = ((data[NALU_NUM_OFFSET] & 0xFF) & 0xC0) >> 6;

		switch (on) {
		case 0:
			ft = FrameType.TYPE_IDR;
			break;
		case 1:
			ft = FrameType.TYPE_0X;
			break;
		case 2:
			ft = FrameType.TYPE_2X;
			break;
		case 3:
			ft = FrameType.TYPE_4X;
			break;
		default:
			break;
		}

		return ft;
	}
	
}
