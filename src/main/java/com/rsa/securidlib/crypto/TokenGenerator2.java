package com.rsa.securidlib.crypto;

import com.rsa.securidlib.crypto2.SecretSource;

public class TokenGenerator2 {

	public String serialNumber = null;
	public byte[] serialBytes = null;
	private int seedLength = 0;
	private byte[] seed = null;
	private int algorithm = 0;
	public int tcLength = 8;
	public int tcInterval = 60;
	public int mode = 0;
	private boolean addPin = false;
	public SecretSource pin = null;
	public boolean timeDerivedSeeds = false;
	private boolean appDerivedSeeds = false;

	private int pinEntryCount = 0;
	private DateTime isoTime = null;

	private byte[] timeBytes = null;

	private String appId = null;
	private String appSeedId = null;
	private byte[] key = null;
	private byte[] pinBytes = null;
	private int dayMark = 0;
	private int hourMark = 0;
	private int monthMark = 0;
	public int yearMark = 0;
	private byte[] dayKey = null;
	private byte[] hourKey = null;
	private byte[] monthKey = null;
	private byte[] yearKey = null;

	SeededCipher cipher = new SeededCipher();

	public TokenGenerator2() {
	}

	private final static void shiftLeft(byte[] b) {

		int lsb = 0; // bit carried into the current byte
		int msb = 0; // top bit of the current byte

		// the top bit of the first byte is rotated into the last byte
		lsb = (b[0] & 0x80) >> 7;

		for (int i = 7; i >= 0; i--) {
			msb = (b[i] & 0x80) >> 7;
			b[i] = (byte) ((b[i] << 1) | lsb);
			lsb = msb;
		}
	}

	private final static void shiftDecimalDigits(byte[] u, byte[] v) {

		for (int i = 0; i < 16; i++) {

			// each nibble of v gives the number of shifts
			int n = HexUtil.getNibble(v, i);
			for (int j = 0; j < n; j++) {

				int carry = 0;
				int place = 16 - i - 1;

				for (int k = place; k >= 0; k--) {

					int z = HexUtil.getNibble(u, k);
					HexUtil.setNibble(u, k, (carry | ((z << 1) & 0xF)));
					carry = (z & 0x8) >> 3;
				}

				// rotate the bit shifted out of the first nibble into the last one
				HexUtil.setNibble(u, place, (HexUtil.getNibble(u, place) & 0xE) | carry);
			}
		}
	}

	public String getCode(int timeMode) {

		String tokenCode = "";
		DateTime currTime = isoTime.copy();

		// shift time depending on current code mode
		int shiftSeconds = timeMode * tcInterval + 1;

		// set the timeMillis
		// set the years first
		long year = currTime.year;

		// get the years number since 1968
		long yearDiff = year - 1968;
		// solve for the number of leap years since 1968
		long dateTime = (long) (yearDiff / 4);

		// leap year
		if (currTime.year % 4 == 0)
			dateTime--;

		// get the days for years diff
		dateTime += (currTime.year - 1970) * 365;

		// months are zero-based; add the days of the preceding months
		switch (currTime.month) {

			case 11:
				dateTime += 30;
			case 10:
				dateTime += 31;
			case 9:
				dateTime += 30;
			case 8:
				dateTime += 31;
			case 7:
				dateTime += 31;
			case 6:
				dateTime += 30;
			case 5:
					dateTime += 31;
			case 4:
				dateTime += 30;
			case 3:
				dateTime += 31;
			case 2:
				dateTime += 28;
				dateTime += currTime.year % 4 == 0 ? 1 : 0;
			case 1:
				dateTime += 31;
		}

		// days of the month
		dateTime += (int) (currTime.dayOfMonth - 1);
		// Days become milliseconds by multiplying through hours, minutes and seconds, adding each
		// field on the way.
		dateTime *= 24;
		// hours of the day
		dateTime += currTime.hour;
		dateTime *= 60;
		// minutes of the hour
		dateTime += currTime.minute;
		dateTime *= 60;
		// seconds of the minute
		dateTime += currTime.second;
		dateTime *= 1000;
		// milliseconds of the second
		dateTime += currTime.millisecond;
		dateTime += (shiftSeconds * 1000);

		// normalize
		currTime.timeMillis = dateTime;
		currTime.recalculate();

		// get the code
		switch (algorithm) {
			case 0:
				// The epoch seconds become a count of 30-second steps, reduced by a fixed base and
				// kept to 24 bits below.
				int ct = (int) (((currTime.getEpochSecond()) / 30) - 0x100D100);
				ct &= 0x00FFFFFF;

				// index of the code within the block computed in one pass
				int tokenNumber = (ct - (int) (ct / (16 / tcLength * tcInterval / 30))
						* (int) (16 / tcLength * tcInterval / 30))
						/ (int) (tcInterval / 30);

				// Rounds ct down to the start of its block so every code in the block shares one
				// input.
				ct = (int) (ct / (16 / tcLength * tcInterval / 30))
						* (int) (16 / tcLength * tcInterval / 30);

				byte[] u = new byte[8];
				byte[] v = new byte[seed.length];
				System.arraycopy(seed, 0, v, 0, seed.length);
				int num1 = ct;

				for (int i = 2; i >= 0; i--) {
					// The three low bytes of ct fill both halves of u; byte 3 and byte 7 repeat
					// byte 2 and byte 6.
					u[i] = u[i + 4] = (byte) (num1 & 0xFF);
					num1 >>>= 8;
				}
				u[3] = u[2];
				u[7] = u[6];

				shiftDecimalDigits(u, v);

				for (int i = 1; i <= 4; i++) {
					for (int k = 1; k <= 64; k++) {
						// The top bits of key and state decide each of the 64 rounds per pass;
						// both arrays rotate one bit afterwards.
						if (((v[0] ^ u[0]) & 0x80) != 0) {
							byte temp = (byte) 100;
							temp -= u[0] & 0xFF;
							temp = (byte) (temp & 0xFF);
							u[0] = u[4];
							u[4] = (byte) temp;
						} else {
							byte[] zb = new byte[1];
							zb[0] = u[0];
							int z = zb[0] & 0xFF;
							z = (z >>> 1) | ((z & 1) << 7);
							z--;

							byte[] b1 = new byte[1];
							b1[0] = (byte) z;
							int tmp = b1[0] & 0xFF;
							tmp = ((tmp >>> 1) | ((tmp & 1) << 7)) - 1;

							u[0] = (byte) (tmp ^ u[4]);
						}

						shiftLeft(u);
						shiftLeft(v);
					}
					for (int j = 0; j < 8; j++) {
						v[j] ^= u[j];
					}
				}

				shiftDecimalDigits(u, v);

				// running sum of the nibbles of v mod 5, starting from the last one
				int digSum = HexUtil.getNibble(v, 15) % 5;

				// turn nibbles above 9 into decimal digits
				for (int i = 0; i < 16; i++) {
					int t = HexUtil.getNibble(v, i);
					digSum = (digSum + t) % 5;
					t = HexUtil.getNibble(u, i);
					if (t > 9)
						HexUtil.setNibble(u, i, ((t - (2 + (digSum * 2))) % 10));
				}
				// Each block holds 16 nibbles, so tokenNumber times tcLength picks this interval's
				// code from them.
				tokenCode = HexUtil.toHexString(u, (tcLength * (int) tokenNumber), tcLength);
				break;
			case 1:

				// copy of the time truncated to a block of four intervals
				DateTime nextTime = currTime.copy();

				// offset is the interval's index within its four-interval block and chooses which
				// 4 output bytes are used.
				nextTime.truncate(tcInterval * 4);
				int offset = (int) (currTime.getEpochSecond() - nextTime
						.getEpochSecond())
						/ tcInterval;

				if (appDerivedSeeds) {
					// The derived key is recomputed only when appId and appSeedId are equal.
					if (appId.equals(appSeedId)) {

						// APP-derived new Seed calculation
						cipher.init(seed, 0, true);
						key = new byte[16];
						System.arraycopy(serialBytes, 0, key, 8, 4);

						System.arraycopy(HexUtil.hexToBytes(appId, 1, 4), 0, key, 12, 4);

						HexUtil.fillNibbles(key, 0, 0xBB, 8);
						cipher.process(key, key);
						appSeedId = appId;
					}
				}
				else {
					// Seed transfer
					key = this.seed;
				}

				// compute the hourly key
				if (timeDerivedSeeds && algorithm != 0) {

					// chain the partial keys - yearly, monthly, daily, hourly;
					// each one is only recomputed when its time field changes
					timeBytes = nextTime.toBcd(8);

					// year
					if (nextTime.getField(1) != yearMark) {
						// set up the key
						cipher.init(key, 0, true);

						yearKey = new byte[16];
						System.arraycopy(timeBytes, 0, yearKey, 0, 2);
						HexUtil.fillNibbles(yearKey, 2, 0xAA, 6);
						// write the serial number
						System
								.arraycopy(serialBytes, 0, yearKey, 8, 4);

						HexUtil.fillNibbles(yearKey, 12, 0xBB, 4);
						cipher.process(yearKey, yearKey);

						// set the mark
						yearMark = nextTime.getField(1);
						// Resetting the lower marks forces every finer key to be rebuilt from the
						// new coarser one.
						monthMark = -1;
					}

					// month
					if (nextTime.getField(2) + 1 != monthMark) {
						// set up the key
						cipher.init(yearKey, 0, true);

						monthKey = new byte[16];
						System.arraycopy(timeBytes, 0, monthKey, 0, 3);
						HexUtil.fillNibbles(monthKey, 3, 0xAA, 5);
						System.arraycopy(serialBytes, 0, monthKey, 8, 4);
						HexUtil.fillNibbles(monthKey, 12, 0xBB, 4);
						cipher.process(monthKey, monthKey);

						// set the mark
						monthMark = nextTime.getField(2) + 1;
						dayMark = -1;
					}

					// day
					if (nextTime.getField(5) != dayMark) {
						// set up the key
						cipher.init(monthKey, 0, true);

						dayKey = new byte[16];
						System.arraycopy(timeBytes, 0, dayKey, 0, 4);
						HexUtil.fillNibbles(dayKey, 4, 0xAA, 4);
						System
								.arraycopy(serialBytes, 0, dayKey, 8, 4);
						HexUtil.fillNibbles(dayKey, 12, 0xBB, 4);
						cipher.process(dayKey, dayKey);

						// set the mark
						dayMark = nextTime.getField(5);
						hourMark = -1;
					}

					// hour
					if (nextTime.getField(11) != hourMark) {
						// set up the key
						cipher.init(dayKey, 0, true);

						hourKey = new byte[16];
						System.arraycopy(timeBytes, 0, hourKey, 0, 5);
						HexUtil.fillNibbles(hourKey, 5, 0xAA, 3);
						System.arraycopy(serialBytes, 0, hourKey, 8, 4);
						HexUtil.fillNibbles(hourKey, 12, 0xBB, 4);
						cipher.process(hourKey, hourKey);

						// set the mark
						hourMark = nextTime.getField(11);
					}
				}
				else {
					// no time-dependent seeds are to be used
					hourKey = new byte[16];
					System.arraycopy(key, 0, hourKey, 0, 16);
				}

				// encrypt with the final key created above
				cipher.init(hourKey, 0, true);
				byte[] input1 = new byte[16];
				if (this.mode != 1) {

					byte[] ts = nextTime.toBcd(7);
					System.arraycopy(ts, 0, input1, 0, 7);
				}
				else {

					// manual entry
					HexUtil.fillNibbles(input1, 0, 0xAA, 7);
				}

				// Byte 7 carries the PIN entry count; bytes 8 to 11 the serial number; bytes 12 to
				// 15 the PIN or filler.
				input1[7] = (byte) (pinEntryCount & 0xFF);
				System.arraycopy(serialBytes, 0, input1, 8, 4);

				if (mode != 0) {
					System.arraycopy(pinBytes, 0, input1, 12, 4);
				}
				else {
					HexUtil.fillNibbles(input1, 12, 0xBB, 4);
				}

				cipher.process(input1, input1);

				// Clears the cipher's working buffer once the block has been processed.
				SeededCipher.clear(cipher.buffer);

				long binaryCode = 0;
				int mod = 100000000;
				int[] decimalCode = new int[8];

				// reduce the four output bytes of this interval mod 100000000
				for (int i = 0; i < 4; i++) {
					int t = (int) (offset * 4 + i);
					binaryCode <<= 8;
					binaryCode += (int) (input1[t] & 0xFF);
					// Reducing after every byte keeps the value under 100000000, so eight decimal
					// digits always suffice.
					binaryCode %= mod;
				}

				// transform the binary code to decimal
				// this is just getting the mod 10 for the binary code
				for (int i = 7; i >= 0; i--) {
					decimalCode[i] = (int) ((binaryCode % 10) & 0x000F);
					binaryCode /= 10;
				}

				// pack the decimal digits two per byte
				byte tcdh = 0;
				byte[] output = new byte[8 / 2];
				for (int i = 0; i < 4; i++) {
					tcdh = (byte) ((decimalCode[i * 2] << 4) | decimalCode[i * 2 + 1]);
					output[i] = tcdh;
				}

				// get the TC from the computed hex values
				tokenCode = HexUtil.toHexString(output, 8 - tcLength, tcLength);
				break;
		}
		return tokenCode;
	}

	public final void setAlgorithm(int alg) {
		switch (alg) {
			case 0:
			case 1:
				algorithm = alg;
				break;
			default:
				throw new IllegalArgumentException("unsupported algorithm");
		}
	}

	public void setTime(DateTime isot) {
		if (isot == null) {
			throw new IllegalArgumentException("a valid ISOTime instance is required");
		}
		isoTime = isot.copy();
	}

	public void setSeed(byte[] sd) {

		if (sd == null) {
			throw new IllegalArgumentException();
		}

		int len = sd.length * 8;
		// Only 8 to 16 bytes pass; any other length is rejected before the stored seed changes.
		if (len < 64 || 128 < len) {
			// the seed must have at least 64 and at most 128 bits
			throw new IllegalArgumentException();
		}

		seedLength = len;
		seed = new byte[sd.length];
		System.arraycopy(sd, 0, seed, 0, sd.length);

		// force the derived keys to be recomputed
		yearMark = -1;
	}

	public String toString() {
		return (getClass().getName() +
			"[szSerialNumber=" + serialNumber +
			",iSeedLen=" + seedLength +
			",iAlgorithm=" + algorithm +
			",iTCLength=" + tcLength +
			",iTCInterval=" + tcInterval +
			",iMode=" + mode +
			",bAddPIN=" + addPin +
			",szPIN=" + pin +
			",iPINEntryCount=" + pinEntryCount +
			",bTimeDerivedSeeds=" + timeDerivedSeeds +
			",bAppDerivedSeeds=" + appDerivedSeeds +
			",szAppID=" + appId +
			",szAppSeedID=" + appSeedId + "]");
		}

}
