package com.rsa.crypto.raw;

import com.rsa.crypto.core.CipherEngine;
import com.rsa.crypto.core.CryptoException2;
import com.rsa.crypto.core.CryptoKey;
import com.rsa.crypto.keys.RsaKey;
import com.rsa.crypto.math.BigNumber;

/**
 * Raw RSA with no padding scheme: computes input^exponent mod modulus by left-to-right
 * square-and-multiply over the exponent words.
 */
public final class RawRsaCipher implements CipherEngine
{
    private boolean usePadding;
    private RsaKey  key;
    private int     padBits;

    /**
     * Computes the size of the buffer needed to hold the next output
     * 
     * @return the size of the buffer in bytes
     */
    @Override
    public final int getOutputSize()
    {
        // Bytes needed for the modulus, rounding up; a 1025-bit modulus gives (1025+7)/8 = 129.
        int modBytes = (key.modulus.bitLength() + 7) / 8;
        // Encrypt mode emits a full modulus-width block; decrypt mode emits one byte less.
        if (usePadding) return modBytes;
        else return modBytes - 1;
    }

    /**
     * Computes the maximum size of block the cipher should decrypt/encrypt
     * 
     * @return returns the maximum input size allowed
     */
    @Override
    public final int getInputLimit()
    {
        // Encrypt accepts one byte less than the modulus width, decrypt accepts the full width,
        // mirroring getOutputSize.
        int max = (key.modulus.bitLength() + 7) / 8;
        return usePadding ? max - 1 : max;
    }

    /**
     * Initializes the cipher
     * 
     * @param encrypt
     *            true for an encrypting cipher, false for a decrypting cipher
     * @param key
     *            the key for the cipher to use
     */
    @Override
    public final void init(boolean encrypt, CryptoKey key)
    {
        // Throws ClassCastException unless the key is an RsaKey.
        this.key = (RsaKey) key;
        // The encrypt flag selects the input and output sizing rules, not a padding scheme.
        usePadding = encrypt;

        // padBits counts the unused high bits in the top byte of the modulus; a 1025-bit modulus
        // gives 1025 % 8 = 1, so padBits = 7.
        padBits = this.key.modulus.bitLength() % 8;
        padBits = padBits == 0 ? 0 : (8 - padBits);
    }

    /**
     * Processes a section of a byte array.
     * 
     * @param datain
     *            the input array
     * @param inOffset
     *            the offset in the input array
     * @param inLength
     *            the length of the data to process
     * @return Returns the processed data
     */
    @Override
    public final byte[] doFinal(byte[] datain, int inOffset, int inLength)
    {
        // Input may run one byte past getInputLimit, but only if its top byte fits under the
        // modulus width.
        if (inLength > getInputLimit() + 1) { throw new CryptoException2("input too large for RSA cipher.\n"); }
        // At that extra length, the top byte's bit just above the modulus width must be clear;
        // with padBits 7 that is 0x80 >> 7 = 0x01.
        if (inLength == getInputLimit() + 1 && (datain[inOffset] & (0x80 >> padBits)) != 0)
            throw new CryptoException2("input too large for RSA cipher.\n");

        // BigNumber takes a whole array, so a subrange is copied out first.
        if (inOffset != 0 || inLength != datain.length) {
            byte[] temp = new byte[inLength];
            System.arraycopy(datain, inOffset, temp, 0, inLength);
            datain = temp;
        }

        // Signum 1 makes the bytes an unsigned magnitude, so a set high bit does not make the
        // value negative.
        BigNumber input = new BigNumber(1, datain);

        BigNumber exp = key.exponent;
        BigNumber mod = key.modulus;

        // perform RSA operation

        int[] curContext = null;
        int[] BTemp = null;
        int[] mTemp = null;

        // see if n is odd or even, use correct modexp algorithm
        boolean isOdd = (mod.mag[mod.mag.length - 1] & 0x01) == 0x01;
        long montConst = 0L;

        if (isOdd) {
            // we're going to use montgomery multiples
            // extract the mont const first
            montConst = mod.montConst;
            // -1 marks a Montgomery constant not yet computed; the result is cached on the modulus
            // for later calls.
            if (montConst == -1) {
                if ((mod.mag[mod.mag.length - 1] & 0x01) == 0) montConst = -1;

                else {
                    // The low word is inverted with bit 0 forced on and kept to 32 unsigned bits
                    // before the inverse is taken.
                    long temp = (~mod.mag[mod.mag.length - 1]) | 0x01;
                    temp = temp & 0x0FFFFFFFFL;

                    // extended Euclids algorithm
                    long[] fp = new long[2];
                    long gcd = BigNumber.extendedGcd(temp, fp);
                    if (gcd != 0x01) { throw new ArithmeticException("Numbers not relatively prime."); }
                    // A negative coefficient is moved into [0, 2^32) by adding 2^32.
                    if (fp[0] < 0) fp[0] += 0x0100000000L;
                    mod.montConst = fp[0];
                    montConst = mod.montConst;
                }
            }

            // convert the base to montgomery form
            BTemp = input.shiftLeft(mod.mag.length * 32).mod(mod).mag;
            // Montgomery multiply writes into mTemp, which needs one more word than the modulus;
            // BTemp is left-padded to exactly the modulus width.
            if (BTemp.length <= mod.mag.length) {
                mTemp = new int[mod.mag.length + 1];
                if (BTemp.length < mod.mag.length) {
                    int[] temp = new int[mod.mag.length];
                    System.arraycopy(BTemp, 0, temp, (temp.length - BTemp.length), BTemp.length);
                    BTemp = temp;
                }
            } else {
                // fall back to the plain algorithm below
                isOdd = false;
            }
        }

        // if we're not using monty stuff, base needs to be smaller than n
        if (isOdd == false) {
            // The plain path reduces the base below n and left-aligns it to the modulus width;
            // mTemp holds double-width products.
            if (input.mag.length > mod.mag.length) {
                BigNumber reduced = input.remainder(mod);

                BTemp = new int[mod.mag.length];
                System.arraycopy(reduced.mag, 0, BTemp, (BTemp.length - reduced.mag.length), reduced.mag.length);
            } else {
                BTemp = new int[mod.mag.length];
                System.arraycopy(input.mag, 0, BTemp, (BTemp.length - input.mag.length), input.mag.length);
            }
            mTemp = new int[mod.mag.length * 2];
        }

        // accumulator for the result
        curContext = new int[mod.mag.length];

        for (int context = 0; context < exp.mag.length; context++) {
            // Exponent words are scanned most significant first, bit 31 down to bit 0.
            int twoBits = exp.mag[context];

            int startbit = 0;
            if (context == 0) {
                // Shifts out leading zeros of the top word until its top bit sits in the sign
                // position; startbit counts the bits used.
                while (twoBits > 0) {
                    twoBits = twoBits << 1;
                    startbit++;
                }
                // discard leading zeros of most sig word, otherwise
                // we waste time doing silly operations.

                // the leading bit is set: start from the base
                System.arraycopy(BTemp, 0, curContext, 0, BTemp.length);

                // The leading one bit is taken by starting from the base, so no multiply is done
                // for it.
                startbit++; // do leading bit
                twoBits = (twoBits << 1);
            }

            // Loops until no set bits remain; trailing zeros in the word are squared in the loop
            // below.
            while (twoBits != 0) {
                if (isOdd) {
                    // square it, mod it
                    BigNumber.montMultiply(mTemp, curContext, curContext, mod.mag, montConst);
                } else {
                    // square it, mod it
                    BigNumber.square(mTemp, curContext);
                    input.reduce(mTemp, mod.mag);
                    // After reduce, the remainder sits in the low words of mTemp, its last
                    // curContext.length words.
                    System.arraycopy(mTemp, (mTemp.length - curContext.length), curContext, 0, curContext.length);
                    BigNumber.clear(mTemp);
                }
                startbit++;
                // A negative int means bit 31 is set, so the current exponent bit is 1.
                if (twoBits < 0) { // check on high bit
                    if (isOdd) {
                        BigNumber.montMultiply(mTemp, curContext, BTemp, mod.mag, montConst);
                    } else {
                        BigNumber.multiply(mTemp, curContext, BTemp);
                        input.reduce(mTemp, mod.mag);
                        System.arraycopy(mTemp, (mTemp.length - curContext.length), curContext, 0,
                                                curContext.length);
                        BigNumber.clear(mTemp);
                    }
                }
                twoBits = (twoBits << 1);
            }

            // Squares once for each remaining zero bit so every word counts as 32 bits; with
            // startbit 30, two squarings follow.
            while (startbit < 32) // now do leading zeros
            {
                if (isOdd) BigNumber.montMultiply(mTemp, curContext, curContext, mod.mag, montConst);
                else {
                    BigNumber.square(mTemp, curContext);
                    input.reduce(mTemp, mod.mag);
                    System.arraycopy(mTemp, (mTemp.length - curContext.length), curContext, 0, curContext.length);
                    BigNumber.clear(mTemp);
                }
                startbit++;
            }
        } // end context loop

        // Montgomery multiplying by 1 removes the R factor, leaving the plain result in
        // curContext.
        if (isOdd) {
            // convert the result back out of montgomery form
            BigNumber.clear(BTemp);
            // BTemp now holds the value 1 in the least significant word.
            BTemp[BTemp.length - 1] = 1;
            BigNumber.montMultiply(mTemp, curContext, BTemp, mod.mag, montConst);
        }

        input = new BigNumber(1, curContext);

        // toByteArray may add a leading zero sign byte or be shorter than the modulus width.
        byte[] result = input.toByteArray();

        if (usePadding) {
            // Encrypt output is normalised to exactly getOutputSize bytes, left-padded with zeros
            // if short.
            if (result[0] == 0 && result.length > getOutputSize()) {
                // drop the leading sign byte
                byte[] temp = new byte[result.length - 1];
                System.arraycopy(result, 1, temp, 0, temp.length);
                return temp;
            } else if (result.length < getOutputSize()) {
                // pad up the left of the byte array
                byte[] temp = new byte[getOutputSize()];
                System.arraycopy(result, 0, temp, temp.length - result.length, result.length);
                return temp;
            }
        } else {
            // Decrypt output only drops a zero sign byte and is not padded to a fixed width.
            if (result[0] == 0) {
                // drop the leading sign byte
                byte[] temp = new byte[result.length - 1];
                System.arraycopy(result, 1, temp, 0, temp.length);
                return temp;
            }
        }
        return result;
    }
}
