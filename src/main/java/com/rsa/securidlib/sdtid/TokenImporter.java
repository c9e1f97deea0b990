/*
 * Imports one token from a parsed token file. It first authenticates the file: the password is
 * checked, the header and token MACs are verified with keys derived from the sealed password, and,
 * unless the embedded batch certificate equals the one TokenCrypto holds, an SHA1withRSA signature
 * over the header and token entries is checked. It then reads the token attributes, mostly falling
 * back to a "Def"-prefixed entry when one is absent. It decrypts the seed, seals it in a
 * SealedSecret and hands the built record to the token visitor. Both try blocks map
 * XmlParseException to SdtidFileParseException and EncryptFailException to
 * TokenImportFailureException; other exceptions pass through unchanged.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.crypto2.SealedSecret;
import com.rsa.securidlib.crypto.engine.CryptoProvider;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.exceptions.WrongFormFactorException;
import com.rsa.securidlib.exceptions.XmlParseException;
import com.rsa.securidlib.sdtid.exceptions.SdtidFileParseException;

import codec.base64.Base64Util;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import lombok.SneakyThrows;

/** Token importer for SDTID. */
public final class TokenImporter {
    private com.rsa.securidlib.tokenstorage.TokenVisitor tokenStore = null;
    /**
     * importToken casts this to CipherFactory, so it must be of that type by the time a token is
     * imported.
     */
    private com.rsa.securidlib.crypto.engine.CryptoHandle keyStore = null;
    private com.rsa.securidlib.crypto.engine.CryptoBackend cipherEngine = null;
    /**
     * importToken casts this to RecordSource and uses it as the source of the raw token record.
     */
    private com.rsa.securidlib.xml.XmlCodec context = null;

    /**
     * Only cipherEngine and tokenStore are checked for null here; a null context or keyStore is
     * not rejected by this constructor.
     */
    public TokenImporter(com.rsa.securidlib.xml.XmlCodec context, com.rsa.securidlib.crypto.engine.CryptoHandle keyStore, com.rsa.securidlib.crypto.engine.CryptoBackend cipherEngine, com.rsa.securidlib.tokenstorage.TokenVisitor tokenStore) throws InvalidParameterException {

        if ((cipherEngine == null) || (tokenStore == null)) {
            throw new InvalidParameterException();
        }
        
        this.context = context;
        this.keyStore = keyStore;
        this.cipherEngine = cipherEngine;
        this.tokenStore = tokenStore;
    }

    /** Import an SDTID token. */
    @SneakyThrows
    public com.rsa.securidlib.tokenstorage.TokenRecord importToken(byte[] password, SealedSecret sealedPassword) {
        // Declared outside the first try block so that the second block can read the attributes of
        // the record that was authenticated here.
        TokenRecord rawToken = null;
        TokenCrypto tc = null;
        try {
            // A null or empty password is rejected before any key is derived or any MAC is
            // computed.
            if (password == null || password.length == 0) {
                throw new InvalidParameterException();
            }
            // First we need to compute computeBatchMac
            CipherFactory ch = (CipherFactory) keyStore;
            rawToken = new TokenRecord(password, (RecordSource) context);
            tc = new TokenCrypto(rawToken, ch);
            // The key derived from the sealed password feeds both MAC checks below; the header MAC
            // must pass before the token MAC is tried.
            byte[] seedKey = tc.getDerivedKey(sealedPassword);
            byte[] testMac = tc.computeBatchMac(seedKey);
            byte[] key = TokenCrypto.batchKey;
            // TokenCrypto.batchKey is static, and an empty or missing value stops the import
            // before any comparison is made.
            if (key == null || key.length == 0) throw new InvalidParameterException();
            tc.verifyMac(testMac, key, "TKNHeader", "HeaderMAC");
            testMac = tc.computeTokenMac(seedKey);
            key = TokenCrypto.tokenKey;
            if (key == null || key.length == 0) throw new InvalidParameterException();
            // Now get the TokenMAC and verify against the MAC element
            tc.verifyMac(testMac, key, "TKN", "TokenMAC");
            // A missing certificate is treated like a failed authentication, so the caller sees
            // DecryptFailException for any kind of mismatch.
            String certificateStr = tc.record.source.query("BatchCertificate");
            if (certificateStr == null) {
                throw new DecryptFailException();
            }
            // The batch signature is checked unless the certificate matches the known one
            boolean result = (certificateStr.compareTo(tc.certificate) == 0);
            if (!result) {
                // Verify the certificate
                try {

                    byte[] certificate = null;
                    certificate = Base64Util.decode(certificateStr);
                    ByteArrayInputStream bais = null;
                    bais = new ByteArrayInputStream(certificate);

                    java.security.cert.CertificateFactory cf = null;
                    java.security.cert.Certificate cert = null;
                    // The factory and the signature both come from the named JCA provider; if it
                    // is not installed, NoSuchProviderException ends up as DecryptFailException.
                    cf = java.security.cert.CertificateFactory.getInstance("X.509", "JsafeJCE");
                    cert = cf.generateCertificate(bais);

                    java.security.Signature sig = null;
                    sig = java.security.Signature.getInstance("SHA1withRSA", "JsafeJCE");
                    sig.initVerify(cert);

                    Vector updates = null;
                    String[] sections = {"TKNHeader", "TKN"};
                    // The entries of both sections are fed into the signature in the order this
                    // query returns them, so that order has to match the order used when signing.
                    updates = tc.record.query("", sections, true);
                    for (int ii = 0; ii < updates.size(); ii++) {
                        ConfigEntry entry = (ConfigEntry) updates.get(ii);
                        tc.updateSignature(entry.prefix, entry.name, entry.value, sig);
                    }
                    // A missing signature entry fails the import just as a signature that does not
                    // verify does.
                    String sigStr = tc.record.source.query("BatchSignature");
                    if (sigStr == null) {
                        throw new DecryptFailException();
                    }
                    byte[] sigCompare = Base64Util.decode(sigStr);
                    result = sig.verify(sigCompare, 0, sigCompare.length);
                    if (!result) {
                        throw new DecryptFailException();
                    }
                } catch (java.security.SignatureException se) {
                    throw new DecryptFailException();
                } catch (java.security.cert.CertificateException ce) {
                    throw new DecryptFailException();
                } catch (java.security.InvalidKeyException ike) {
                    throw new DecryptFailException();
                } catch (java.security.NoSuchAlgorithmException nsae) {
                    throw new DecryptFailException();
                } catch (java.security.NoSuchProviderException nspe) {
                    throw new DecryptFailException();
                }


            }

        } catch (XmlParseException xpe) {
            // Parse errors become SdtidFileParseException. After this, EncryptFailException
            // becomes TokenImportFailureException and anything else is rethrown unchanged, which
            // @SneakyThrows allows.
            throw new SdtidFileParseException();
        } catch (Exception e) {
            if (e instanceof EncryptFailException) {
                throw new TokenImportFailureException();
            }
            throw e;
        }
        try {



            String tmp = null;

            String nickName = rawToken.source.query("Nickname");
            // An absent nickname becomes the empty string, so the length check and truncation
            // further down cannot hit null.
            if (nickName == null) nickName = "";
            String serialNum = rawToken.getSerialNumber();

            long expdt = rawToken.getDeathDate();

            int tokenDigits = 0;
            String xmldigits = rawToken.source.query("Digits");
            if (xmldigits == null || xmldigits.length() == 0) {
                // those were not present.
                // try the default ones.
                xmldigits = rawToken.source.query("DefDigits");
            }

            if ((xmldigits != null) && (xmldigits.length() > 0)) {
                // Only 6 or 8 are kept; for example "7" yields 0, and an absent entry also leaves
                // 0. Non-numeric text throws NumberFormatException, which propagates.
                int digitVal = Integer.parseInt(xmldigits);
                if (digitVal != 6 && digitVal != 8) {
                    digitVal = 0;
                }
                tokenDigits = digitVal;
            }
            int interval = 0;
            xmldigits = rawToken.source.query("Interval");
            if (xmldigits == null || xmldigits.length() == 0) {
                // those were not present.
                // try the default ones.
                xmldigits = rawToken.source.query("DefInterval");
            }

            if ((xmldigits != null) && (xmldigits.length() > 0)) {
                int val = Integer.parseInt(xmldigits);
                // Values from 1 to 86400 are kept; for example "60" stays 60, while "0" or "90000"
                // becomes 0.
                if (val > 0 && val <= 86400) {
                    interval = val;
                } else {
                    interval = 0;
                }
            }

            int tokenMode = 0;
            xmldigits = rawToken.source.query("Mode");
            if (xmldigits == null || xmldigits.length() == 0) {
                // those were not present.
                // try the default ones.
                xmldigits = rawToken.source.query("DefMode");
            }

            if ((xmldigits != null) && (xmldigits.length() > 0)) {
                int val = Integer.parseInt(xmldigits);
                // Modes 0 to 3 are kept as they are, and any other number maps to 9.
                switch (val) {
                case 0:
                    tokenMode = 0;
                    break;
                case 1:
                    tokenMode = 1;
                    break;
                case 2:
                    tokenMode = 2;
                    break;
                case 3:
                    tokenMode = 3;
                    break;
                default:
                    tokenMode = 9;
                    break;
                }
            }


            // This default stays in effect whenever AddPIN or PinType (including its default) is
            // absent, because the mapping below runs only when both values were found.
            int tokenPinReqd = 30;

            String addPIN = rawToken.source.query("AddPIN");
            if (addPIN == null || addPIN.length() == 0) {
                // didnt find it.
                // get the default one.
                addPIN = rawToken.source.query("DefAddPIN");
            }

            String pinType = rawToken.source.query("PinType");
            if (pinType == null || pinType.length() == 0) {
                // didnt find it.
                // get the default one.
                pinType = rawToken.source.query("DefPinType");
            }

            if (addPIN != null && pinType != null) {
                // both values defined.
                int addpinVal, pintypeVal;
                if (addPIN.length() > 0) {
                    addpinVal = Integer.parseInt(addPIN);
                } else addpinVal = -1; // dont Know

                if (pinType.length() > 0) {
                    pintypeVal = Integer.parseInt(pinType);
                } else pintypeVal = -1; // dont Know

                // An empty string counts as unknown (-1). Unknown PinType: AddPIN unknown gives
                // 32, 0 gives 31, 1 gives 33, and anything else gives 30. For example, PinType ""
                // with AddPIN "1" gives 33.
                if (pintypeVal == -1) {
                    // if PinType is dont know.
                    // then check for addpin as dont know.
                    if (addpinVal == -1) {
                        // nothing is specified.
                        tokenPinReqd = 32;
                    } else {
                        // addpin is specified
                        // then check for yes or no.
                        if (addpinVal == 0) {
                            tokenPinReqd = 31;
                        } else if (addpinVal == 1) {
                            tokenPinReqd = 33;
                        } else tokenPinReqd = 30;
                    }
                } else if (pintypeVal == 0) {
                    // if addpin is not specified, the value
                    // is derived from pinType
                    if (addpinVal == -1) {
                        tokenPinReqd = 33;
                    } else {
                        // addpin is specified.
                        if (addpinVal == 0) {
                            tokenPinReqd = 31;
                        } else if (addpinVal == 1) {
                            tokenPinReqd = 33;
                        } else tokenPinReqd = 30;
                    }
                } else if (pintypeVal == 1) {
                    // PinType 1 gives 32 whatever AddPIN holds; any other PinType gives 30.
                    tokenPinReqd = 32;
                } else tokenPinReqd = 30;
            }

            int alg = 0;
            xmldigits = rawToken.source.query("Alg");
            if (xmldigits == null || xmldigits.length() == 0) {
                // those were not present.
                // try the default ones.
                xmldigits = rawToken.source.query("DefAlg");
            }

            if ((xmldigits != null) && (xmldigits.length() > 0)) {
                // Values 0, 1 and 4 are kept, and an absent or other value becomes 9. Only 1 and 4
                // pass the later check.
                int i = Integer.parseInt(xmldigits);
                if (i == 0) alg = 0;
                else if (i == 1) alg = 1;
                else if (i == 4) alg = 4;
                else alg = 9;
            } else alg = 9;


            String ff = rawToken.source.query("FormFactor");
            if (ff == null || ff.length() == 0) {
                // those were not present.
                // try the default ones.
                ff = rawToken.source.query("DefFormFactor");
            }
            // Only a value starting with "2" (for example "20") sets 1. Because only 1 is accepted
            // later, an absent form factor fails the import.
            int formFactor = 2;
            if ((ff != null) && (ff.length() > 0)) {
                if (ff.startsWith("2")) formFactor = 1;
            }

            long stt = rawToken.getBirthDate();

            int maxTxCtr = -1;
            // Algorithm 4 requires MaxTxCounter, with no default fallback; for the other
            // algorithms the counter stays -1.
            if (4 == alg) {
                // for algorithm 4, get the maximum transaction counter.
                tmp = rawToken.source.query("MaxTxCounter");
                if (tmp == null) throw new InvalidParameterException();
                maxTxCtr = Integer.parseInt(tmp);
            }

            int compliance = -1;
            xmldigits = rawToken.source.query("DeviceCompliance");
            if (xmldigits == null || xmldigits.length() == 0) {
                // those were not present.
                // try the default ones.
                xmldigits = rawToken.source.query("DefDeviceCompliance");
            }

            if ((xmldigits != null) && (xmldigits.length() > 0)) {
                // Positive values clamp to 1; for example "5" gives 1. Zero or negative values are
                // kept as they are, and an absent entry gives 0.
                int i = Integer.parseInt(xmldigits);
                if (i > 0) i = 1;
                compliance = i;
            } else compliance = 0;

            // The device serial has no default entry; when it is absent, the empty string is used.
            tmp = rawToken.source.query("DeviceSerialNumber");
            if (tmp == null)
                tmp = "";
                
            String deviceSerial = tmp;

            // The Seed entry is read without any default fallback.
            tmp = rawToken.source.query("Seed");

            // The key is derived again here because seedKey from the first try block is out of
            // scope.
            byte[] seedDecryptKey = tc.getDerivedKey(sealedPassword);
            String serNum = tc.record.getSerialNumber();
            byte[] hdrEncryptKey = new byte[16];
            // The 16-byte buffer is passed to computeSeedKey along with the "TokenEncrypt" label,
            // the serial number, the derived key and TokenCrypto.headerKey. It is then used as the
            // key for decrypting the seed.
            tc.computeSeedKey(hdrEncryptKey, "TokenEncrypt", serNum, seedDecryptKey, TokenCrypto.headerKey);

            byte[] seedDecrypted = tc.computeSeededMac(tmp, serialNum, hdrEncryptKey);

            SealedSecret tokenSeed = null;
            CryptoProvider cpi = null;
            cpi = CryptoProvider.getInstance();
            // A backend is installed only when none is set yet, and this must happen before
            // SealedSecret is built. CryptoProvider.encrypt returns null without a backend, which
            // would leave the seed unsealed.
            if (!cpi.isReady()) {
                try {
                    cpi.setBackend(cipherEngine);
                } catch (CryptoInitializationException cie) {
                    // Harmless for another thread trying to inject another crypto handler
                }
            }
            tokenSeed = new SealedSecret(seedDecrypted);
            // The plain seed is wiped as soon as it is sealed. This happens before the algorithm
            // and form-factor checks, so a rejected token never leaves the plain seed in memory.
            SealedSecret.wipeAll(seedDecrypted);

            if (4 != alg && 1 != alg) {
                /* Only algorithms 1 and 4 are supported. */
                throw new UnsupportedTokenFormatException();
            }

            /* Only form factor 1 is supported. */
            if (formFactor != 1) {
                throw new WrongFormFactorException();
            }

            // Nicknames longer than 32 characters are cut to their first 32.
            if (nickName.length() > 32) {
                nickName = nickName.substring(0, 32);
            }

            com.rsa.securidlib.tokenstorage.TokenRecord rec = null;
            // stt is passed twice, in the birth-date slot and in a later slot of the record.
            rec = new com.rsa.securidlib.tokenstorage.TokenRecord(tokenSeed, nickName, serialNum, stt, expdt, tokenDigits, interval, tokenMode, tokenPinReqd, deviceSerial, alg, maxTxCtr, stt, compliance);
            // The record is handed to the token store before it is returned; an exception thrown
            // by accept goes through the same mapping below.
            tokenStore.accept(rec);
            return rec;

        } catch (XmlParseException xpe) {
            // Same exception mapping as the authentication block, applied to attribute parsing,
            // seed handling and storing the record.
            throw new SdtidFileParseException();
        } catch (Exception e) {
            if (e instanceof EncryptFailException) {
                throw new TokenImportFailureException();
            }
            throw e;
        }
    }




}
