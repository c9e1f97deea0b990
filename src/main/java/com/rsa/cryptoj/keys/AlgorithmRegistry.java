/*
 * Builds the catalogue of cryptographic services as lists of AlgorithmEntry objects, each tying a
 * service type string such as MessageDigest or Cipher and a name, with optional alias names, to a
 * creator object. When the class is initialised, the DRBG creator map is filled first. The default
 * list is built next and reads that map, keyed by FipsModuleLoader.getDefaultRandomConfig(), to
 * choose the creator behind its DefaultRandom SecureRandom entry. getEntries returns that one
 * cached list. buildCertificateEntries and buildDigestAndSignatureEntries are separate public
 * builders that make a fresh, smaller list on each call; many of their type and name pairs also
 * appear in the default list, but with other creator classes. Nothing here changes the map or the
 * cached list after they are built.
 */
package com.rsa.cryptoj.keys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static and no constructor is declared, so Java supplies a public no-argument
 * one; creating an instance gives access to nothing that the class itself does not already offer.
 */
public class AlgorithmRegistry
{
  /**
   * These are the service type strings, one for each kind of entry. Their values equal the first
   * argument of the AlgorithmEntry calls below, but those calls pass string literals rather than
   * these constants. Editing a constant here therefore changes no entry, and every matching
   * literal has to be edited by hand as well.
   */
  public static final String messageDigestName = "MessageDigest";
  public static final String macName = "Mac";
  public static final String signatureName = "Signature";
  public static final String keyPairGeneratorName = "KeyPairGenerator";
  public static final String keyFactoryName = "KeyFactory";
  public static final String keyGeneratorName = "KeyGenerator";
  public static final String secretKeyFactoryName = "SecretKeyFactory";
  public static final String cipherName = "Cipher";
  public static final String keyStoreName = "KeyStore";
  public static final String certificateFactoryName = "CertificateFactory";
  public static final String certStoreName = "CertStore";
  public static final String certPathValidatorName = "CertPathValidator";
  public static final String certPathBuilderName = "CertPathBuilder";
  public static final String secureRandomName = "SecureRandom";
  /**
   * DefaultRandom is not used as a type in any entry. It appears as the alias of the SecureRandom
   * entry whose name starts with "DefaultRandom: ", which is built both in
   * buildDigestAndSignatureEntries and in the default list.
   */
  public static final String defaultRandomName = "DefaultRandom";
  public static final String keyAgreementName = "KeyAgreement";
  public static final String algorithmParametersName = "AlgorithmParameters";
  /**
   * Only the PKCS11 entry in buildDigestAndSignatureEntries uses HardwareStore as its type; the
   * default list contains no entry of this type.
   */
  public static final String hardwareStoreName = "HardwareStore";
  public static final String algorithmParameterGeneratorName = "AlgorithmParameterGenerator";

  // Built first: the default entry list looks up its default random creator here.
  private static final Map drbgFactories = buildDrbgFactories();
  /**
   * Java runs static initialisers in the order they are written. If this line moved above
   * drbgFactories, the map would still be null while buildDefaultEntries runs, its get call would
   * throw NullPointerException, and class loading would fail with ExceptionInInitializerError.
   */
  private static final List entries = buildDefaultEntries();

  /**
   * Returns the same ArrayList on every call, not a copy, so a caller that adds or removes
   * elements changes what every later caller sees. The list is a raw type, so its elements come
   * back as Object and must be cast to AlgorithmEntry. The lists built by the two public build
   * methods are not part of it.
   */
  public static List getEntries()
  {
    return entries;
  }

  /**
   * Makes a new list with new creator instances on every call, so two calls never share an entry
   * or a creator. It covers the same KeyStore, CertificateFactory, CertStore, CertPathValidator
   * and CertPathBuilder names and aliases that close the default list, but with a different set of
   * creator classes and with no PKCS11 entries.
   */
  public static List buildCertificateEntries()
  {
    List services = new ArrayList();

    // The trailing array lists alternative names for the entry, here the single alias P12 beside
    // PKCS12. The next two entries use the three-argument constructor and pass no aliases at all.
    services.add(new AlgorithmEntry("KeyStore", "PKCS12", new ServiceFactory252(), new String[] {
      "P12" }));
    services.add(new AlgorithmEntry("KeyStore", "PKCS12Compat", new ServiceFactory253()));
    services.add(new AlgorithmEntry("KeyStore", "CaseExactPKCS12", new ServiceFactory254()));
    // The alias drops the dot, so X.509 and X509 are both listed as names for this certificate
    // factory.
    services.add(new AlgorithmEntry("CertificateFactory", "X.509", new ServiceFactory255(), new String[] {
      "X509" }));

    // Collection and LDAP cert stores each get a creator class of their own, and neither is given
    // an alias.
    services.add(new AlgorithmEntry("CertStore", "Collection", new ServiceFactory256()));
    services.add(new AlgorithmEntry("CertStore", "LDAP", new ServiceFactory258()));

    // Each validator name has its own creator class, even where two names differ only in a suffix
    // such as -SuiteB against -SuiteBTLS. The builder block that follows repeats the same four
    // names with the same X509V1 alias.
    services.add(new AlgorithmEntry("CertPathValidator", "PKIX", new ServiceFactory259()));
    services.add(new AlgorithmEntry("CertPathValidator", "PKIX-SuiteB", new ServiceFactory260()));
    services.add(new AlgorithmEntry("CertPathValidator", "PKIX-SuiteBTLS", new ServiceFactory261()));
    services.add(new AlgorithmEntry("CertPathValidator", "X.509V1", new ServiceFactory262(), new String[] {
      "X509V1" }));

    services.add(new AlgorithmEntry("CertPathBuilder", "PKIX", new ServiceFactory263()));
    services.add(new AlgorithmEntry("CertPathBuilder", "PKIX-SuiteB", new ServiceFactory264()));
    services.add(new AlgorithmEntry("CertPathBuilder", "PKIX-SuiteBTLS", new ServiceFactory265()));
    services.add(new AlgorithmEntry("CertPathBuilder", "X.509V1", new ServiceFactory266(), new String[] {
      "X509V1" }));
    // The list keeps insertion order, so a caller walking it meets the key stores first and the
    // X.509V1 path builder last.
    return services;
  }

  /**
   * Like buildCertificateEntries, builds a fresh list with new creators on each call. It spans
   * digests, RSA, DSA and ECDSA signatures, key pair generators and key factories, three key
   * generators, two secret key factories, three ciphers, two Macs, two SecureRandom entries and
   * three PKCS11 entries. Many of its type and name pairs also appear in the default list, where
   * they point at different creator classes.
   */
  public static List buildDigestAndSignatureEntries()
  {
    List services = new ArrayList();

    // Digest aliases give each dotted object identifier twice, once bare and once with an OID.
    // prefix, so both spellings are separate strings in the array.
    services.add(new AlgorithmEntry("MessageDigest", "MD2", new ServiceFactory267(), new String[] {
      "1.2.840.113549.2.2", 
      "OID.1.2.840.113549.2.2"
    }));
    services.add(new AlgorithmEntry("MessageDigest", "MD5", new ServiceFactory269(), new String[] {
      "1.2.840.113549.2.5", 
      "OID.1.2.840.113549.2.5"
    }));
    // SHA1 takes the hyphenated SHA-1 and the short SHA as aliases, in addition to the identifier
    // in both of its spellings.
    services.add(new AlgorithmEntry("MessageDigest", "SHA1", new ServiceFactory270(), new String[] {
      "SHA-1", 
      "SHA", 
      "1.3.14.3.2.26", 
      "OID.1.3.14.3.2.26"
    }));
    services.add(new AlgorithmEntry("MessageDigest", "SHA256", new ServiceFactory271(), new String[] {
      "SHA-256", 
      "2.16.840.1.101.3.4.2.1", 
      "OID.2.16.840.1.101.3.4.2.1"
    }));
    services.add(new AlgorithmEntry("MessageDigest", "SHA384", new ServiceFactory272(), new String[] {
      "SHA-384", 
      "2.16.840.1.101.3.4.2.2", 
      "OID.2.16.840.1.101.3.4.2.2"
    }));
    services.add(new AlgorithmEntry("MessageDigest", "SHA512", new ServiceFactory273(), new String[] {
      "SHA-512", 
      "2.16.840.1.101.3.4.2.3", 
      "OID.2.16.840.1.101.3.4.2.3"
    }));

    // NONEwithRSA is passed with no aliases, while every hashed RSA signature below carries
    // slash-form and identifier aliases.
    services.add(new AlgorithmEntry("Signature", "NONEwithRSA", new ServiceFactory274()));

    services.add(new AlgorithmEntry("Signature", "MD5withRSA", new ServiceFactory275(), new String[] {
      "MD5/RSA", 
      "1.2.840.113549.1.1.4", 
      "OID.1.2.840.113549.1.1.4"
    }));
    // SHA/RSA, SHA-1/RSA and SHA1/RSA are listed side by side because each alias is a separate
    // literal; nothing in this file folds hyphens or case, so every spelling that should be listed
    // must be written out.
    services.add(new AlgorithmEntry("Signature", "SHA1withRSA", new ServiceFactory276(), new String[] {
      "SHA/RSA", 
      "SHA-1/RSA", 
      "SHA1/RSA", 
      "1.2.840.113549.1.1.5", 
      "OID.1.2.840.113549.1.1.5"
    }));
    services.add(new AlgorithmEntry("Signature", "SHA256withRSA", new ServiceFactory277(), new String[] {
      "SHA-256/RSA", 
      "SHA256/RSA", 
      "1.2.840.113549.1.1.11", 
      "OID.1.2.840.113549.1.1.11"
    }));
    services.add(new AlgorithmEntry("Signature", "SHA384withRSA", new ServiceFactory278(), new String[] {
      "SHA-384/RSA", 
      "SHA384/RSA", 
      "1.2.840.113549.1.1.12", 
      "OID.1.2.840.113549.1.1.12"
    }));
    services.add(new AlgorithmEntry("Signature", "SHA512withRSA", new ServiceFactory280(), new String[] {
      "SHA-512/RSA", 
      "SHA512/RSA", 
      "1.2.840.113549.1.1.13", 
      "OID.1.2.840.113549.1.1.13"
    }));

    services.add(new AlgorithmEntry("Signature", "NONEwithDSA", new ServiceFactory281()));

    // The bare alias DSA is given to this Signature entry, while DSA is also the main name of the
    // DSA KeyPairGenerator and KeyFactory entries below; those entries differ only in their type
    // string. This entry also carries two different identifiers, each in both spellings.
    services.add(new AlgorithmEntry("Signature", "SHA1withDSA", new ServiceFactory282(), new String[] {
      "SHA/DSA", 
      "SHA1/DSA", 
      "DSA", 
      "1.2.840.10040.4.3", 
      "OID.1.2.840.10040.4.3", 
      "1.3.14.3.2.27", 
      "OID.1.3.14.3.2.27"
    }));

    // ECDSA is likewise an alias here and also an alias of the EC KeyPairGenerator and KeyFactory
    // entries. The lower-case ecdsa-with-SHA1 spelling is listed beside the slash forms.
    services.add(new AlgorithmEntry("Signature", "SHA1withECDSA", new ServiceFactory283(), new String[] {
      "ECDSA", 
      "SHA-1/ECDSA", 
      "SHA/ECDSA", 
      "SHA1/ECDSA", 
      "ecdsa-with-SHA1", 
      "1.2.840.10045.4.1", 
      "OID.1.2.840.10045.4.1"
    }));
    services.add(new AlgorithmEntry("Signature", "SHA224withECDSA", new ServiceFactory284(), new String[] {
      "SHA-224/ECDSA", 
      "SHA224/ECDSA", 
      "1.2.840.10045.4.3.1", 
      "OID.1.2.840.10045.4.3.1"
    }));
    services.add(new AlgorithmEntry("Signature", "SHA256withECDSA", new ServiceFactory285(), new String[] {
      "SHA-256/ECDSA", 
      "SHA256/ECDSA", 
      "1.2.840.10045.4.3.2", 
      "OID.1.2.840.10045.4.3.2"
    }));
    services.add(new AlgorithmEntry("Signature", "SHA384withECDSA", new ServiceFactory286(), new String[] {
      "SHA-384/ECDSA", 
      "SHA384/ECDSA", 
      "1.2.840.10045.4.3.3", 
      "OID.1.2.840.10045.4.3.3"
    }));
    services.add(new AlgorithmEntry("Signature", "SHA512withECDSA", new ServiceFactory287(), new String[] {
      "SHA-512/ECDSA", 
      "SHA512/ECDSA", 
      "1.2.840.10045.4.3.4", 
      "OID.1.2.840.10045.4.3.4"
    }));

    // The RSA key pair generator is passed with no aliases, unlike the DSA and EC generators that
    // follow.
    services.add(new AlgorithmEntry("KeyPairGenerator", "RSA", new ServiceFactory288()));
    services.add(new AlgorithmEntry("KeyPairGenerator", "DSA", new ServiceFactory289(), new String[] {
      "1.2.840.10040.4.1", 
      "OID.1.2.840.10040.4.1", 
      "1.3.14.3.2.12", 
      "OID.1.3.14.3.2.12"
    }));
    // The EC generator answers to the names of several EC-based schemes, ECDSA, ECDH, ECDHC and
    // ECIES, as well as two identifiers, each in both spellings.
    services.add(new AlgorithmEntry("KeyPairGenerator", "EC", new ServiceFactory291(), new String[] {
      "ECDSA", 
      "ECDH", 
      "ECDHC", 
      "ECIES", 
      "1.2.840.10045.2.1", 
      "OID.1.2.840.10045.2.1", 
      "OID.1.2.840.10045.2.2", 
      "1.2.840.10045.2.2"
    }));

    // The RSA key factory's aliases are its identifier in both spellings, matching the pattern
    // used by the digests.
    services.add(new AlgorithmEntry("KeyFactory", "RSA", new ServiceFactory292(), new String[] {
      "1.2.840.113549.1.1.1", 
      "OID.1.2.840.113549.1.1.1"
    }));
    // The DSA key factory carries the same four identifier aliases as the DSA key pair generator
    // above.
    services.add(new AlgorithmEntry("KeyFactory", "DSA", new ServiceFactory293(), new String[] {
      "1.2.840.10040.4.1", 
      "OID.1.2.840.10040.4.1", 
      "1.3.14.3.2.12", 
      "OID.1.3.14.3.2.12"
    }));

    // Besides the scheme names, the EC key factory lists curve names: for each curve a short
    // upper-case name, a lower-case hyphenated name, an EC-prefixed name and the identifier in
    // both spellings, for example P256, p-256, ECsecp256r1, 1.2.840.10045.3.1.7 and
    // OID.1.2.840.10045.3.1.7. The default list's EC key factory repeats this block as separate
    // literals, so a change to one block has to be copied to the other by hand.
    services.add(new AlgorithmEntry("KeyFactory", "EC", new ServiceFactory294(), new String[] {
      "ECDSA", 
      "ECDH", 
      "ECDHC", 
      "ECIES", 
      "1.2.840.10045.2.1", 
      "OID.1.2.840.10045.2.1", 
      "OID.1.2.840.10045.2.2", 
      "1.2.840.10045.2.2", 
      "P192", 
      "p-192", 
      "ECsecp192r1", 
      "1.2.840.10045.3.1.1", 
      "OID.1.2.840.10045.3.1.1", 
      "P256", 
      "p-256", 
      "ECsecp256r1", 
      "1.2.840.10045.3.1.7", 
      "OID.1.2.840.10045.3.1.7", 
      "P224", 
      "p-224", 
      "ECsecp224r1", 
      "1.3.132.0.33", 
      "OID.1.3.132.0.33", 
      "P384", 
      "p-384", 
      "ECsecp384r1", 
      "1.3.132.0.34", 
      "OID.1.3.132.0.34", 
      "P521", 
      "p-521", 
      "ECsecp521r1", 
      "1.3.132.0.35", 
      "OID.1.3.132.0.35", 
      "K163", 
      "k-163", 
      "ECsect163k1", 
      "1.3.132.0.1", 
      "OID.1.3.132.0.1", 
      "B163", 
      "b-163", 
      "ECsect163r2", 
      "1.3.132.0.15", 
      "OID.1.3.132.0.15", 
      "K233", 
      "k-233", 
      "ECsect233k1", 
      "1.3.132.0.26", 
      "OID.1.3.132.0.26", 
      "B233", 
      "b-233", 
      "ECsect233r1", 
      "1.3.132.0.27", 
      "OID.1.3.132.0.27", 
      "K283", 
      "k-283", 
      "ECsect283k1", 
      "1.3.132.0.16", 
      "OID.1.3.132.0.16", 
      "B283", 
      "b-283", 
      "ECsect283r1", 
      "1.3.132.0.17", 
      "OID.1.3.132.0.17", 
      "K409", 
      "k-409", 
      "ECsect409k1", 
      "1.3.132.0.36", 
      "OID.1.3.132.0.36", 
      "B409", 
      "b-409", 
      "ECsect409r1", 
      "1.3.132.0.37", 
      "OID.1.3.132.0.37", 
      "K571", 
      "k-571", 
      "ECsect571r1", 
      "1.3.132.0.38", 
      "OID.1.3.132.0.38", 
      "B571", 
      "b-571", 
      "ECsect571r1", 
      "1.3.132.0.39", 
      "OID.1.3.132.0.39"
    }));

    // Rijndael is the only alias given to the AES key generator.
    services.add(new AlgorithmEntry("KeyGenerator", "AES", new ServiceFactory295(), new String[] {
      "Rijndael" }));
    services.add(new AlgorithmEntry("KeyGenerator", "HmacMD5", new ServiceFactory296(), new String[] {
      "HMacWithMD5" }));
    // The plain name Hmac is an alias of the HmacSHA1 key generator here, while the
    // SecretKeyFactory entry just below uses Hmac as its main name; the two differ only in type.
    services.add(new AlgorithmEntry("KeyGenerator", "HmacSHA1", new ServiceFactory297(), new String[] {
      "HMacWithSHA1", 
      "Hmac"
    }));

    // Neither secret key factory in this list is given an alias.
    services.add(new AlgorithmEntry("SecretKeyFactory", "AES", new ServiceFactory298()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "Hmac", new ServiceFactory299()));

    // Here the two transformation strings are aliases of one RSAWithNoPad cipher. The default list
    // instead registers RSA/NONE/NoPadding and RSA/ECB/NoPadding as the main names of entries of
    // their own.
    services.add(new AlgorithmEntry("Cipher", "RSAWithNoPad", new CreatorFactory300(), 
      new String[] { "RSA/NONE/NoPadding", "RSA/ECB/NoPadding" }));
    // This RSA cipher carries a PKCS1 padding transformation as an alias, whereas the default
    // list's RSA cipher entry has no aliases.
    services.add(new AlgorithmEntry("Cipher", "RSA", new CreatorFactory302(), new String[] { "RSA/NONE/PKCS1Padding", 
      "RSA/NONE/PKCS1Padding" }));
    services.add(new AlgorithmEntry("Cipher", "AES", new CreatorFactory303()));
    // The two Macs each have their own creator; only HmacSHA1 takes identifier aliases.
    services.add(new AlgorithmEntry("Mac", "HmacMD5", new CreatorFactory304()));
    services.add(new AlgorithmEntry("Mac", "HmacSHA1", new CreatorFactory305(), new String[] {
      "1.3.6.1.5.5.8.1.2", 
      "OID.1.3.6.1.5.5.8.1.2"
    }));

    // The entry name is built from the configured random name. If getDefaultRandomConfig returns
    // HMACDRBG, the entry is named "DefaultRandom: HMACDRBG" and its creator is the
    // ServiceFactory238 stored under that key in drbgFactories. The map is already filled when
    // this public method runs, because class initialisation finishes first. A config string that
    // is not a key in the map makes get return null, and that null is passed as the creator.
    services.add(new AlgorithmEntry("SecureRandom", new StringBuilder().append("DefaultRandom: ").append(
      FipsModuleLoader.getDefaultRandomConfig()).toString(), 
      (SpiCreator)drbgFactories.get(FipsModuleLoader.getDefaultRandomConfig()), new String[] { 
      "DefaultRandom"
    }));

    // RNG appears only in this list; the default list has no SecureRandom entry of that name.
    services.add(new AlgorithmEntry("SecureRandom", "RNG", new CreatorFactory306()));

    // Three entries share the name PKCS11 and the alias P11 and differ only in type, each with its
    // own creator class.
    services.add(new AlgorithmEntry("KeyStore", "PKCS11", new CreatorFactory307(), new String[] {
      "P11" }));
    services.add(new AlgorithmEntry("CertStore", "PKCS11", new CreatorFactory308(), new String[] {
      "P11" }));
    // This is the only entry anywhere in the class whose type is HardwareStore.
    services.add(new AlgorithmEntry("HardwareStore", "PKCS11", new CreatorFactory309(), new String[] {
      "P11" }));
    return services;
  }

  /**
   * Runs once, from the entries field initialiser, and produces the list getEntries returns.
   * Entries are appended in groups by type: digests, key agreements, key factories, key pair and
   * key generators, secret key factories, algorithm parameters and their generators, ciphers,
   * Macs, signatures, secure randoms, PKCS11 services, then key stores and certificate services.
   * The ArrayList keeps that order.
   */
  private static List buildDefaultEntries()
  {
    List services = new ArrayList();

    // MD5 is passed with only its identifier aliases; unlike SHA1, it gets no hyphenated or short
    // name.
    services.add(new AlgorithmEntry("MessageDigest", "MD5", new ServiceFactory1(), new String[] {
      "1.2.840.113549.2.5", 
      "OID.1.2.840.113549.2.5"
    }));

    services.add(new AlgorithmEntry("MessageDigest", "MD2", new CreatorFactory112(), new String[] {
      "1.2.840.113549.2.2", 
      "OID.1.2.840.113549.2.2"
    }));
    // RIPEMD160 appears only in this list and gets identifier aliases from a different arc from
    // the SHA family's.
    services.add(new AlgorithmEntry("MessageDigest", "RIPEMD160", new CreatorFactory223(), new String[] {
      "1.3.36.3.2.1", 
      "OID.1.3.36.3.2.1"
    }));
    services.add(new AlgorithmEntry("MessageDigest", "SHA1", new CreatorFactory312(), new String[] {
      "SHA-1", 
      "SHA", 
      "1.3.14.3.2.26", 
      "OID.1.3.14.3.2.26"
    }));
    services.add(new AlgorithmEntry("MessageDigest", "SHA224", new CreatorFactory323(), new String[] {
      "SHA-224", 
      "2.16.840.1.101.3.4.2.4", 
      "OID.2.16.840.1.101.3.4.2.4"
    }));
    services.add(new AlgorithmEntry("MessageDigest", "SHA256", new CreatorFactory334(), new String[] {
      "SHA-256", 
      "2.16.840.1.101.3.4.2.1", 
      "OID.2.16.840.1.101.3.4.2.1"
    }));
    services.add(new AlgorithmEntry("MessageDigest", "SHA384", new CreatorFactory345(), new String[] {
      "SHA-384", 
      "2.16.840.1.101.3.4.2.2", 
      "OID.2.16.840.1.101.3.4.2.2"
    }));
    services.add(new AlgorithmEntry("MessageDigest", "SHA512", new CreatorFactory356(), new String[] {
      "SHA-512", 
      "2.16.840.1.101.3.4.2.3", 
      "OID.2.16.840.1.101.3.4.2.3"
    }));
    // The main name uses a hyphen (SHA512-224) and the alias a slash (SHA-512/224); both strings
    // are needed since neither form is derived from the other.
    services.add(new AlgorithmEntry("MessageDigest", "SHA512-224", new CreatorFactory367(), new String[] {
      "SHA-512/224", 
      "2.16.840.1.101.3.4.2.5", 
      "OID.2.16.840.1.101.3.4.2.5"
    }));
    services.add(new AlgorithmEntry("MessageDigest", "SHA512-256", new MacEngineFactory2(), new String[] {
      "SHA-512/256", 
      "2.16.840.1.101.3.4.2.6", 
      "OID.2.16.840.1.101.3.4.2.6"
    }));
    // The SHA3 aliases drop the hyphen, so SHA3-224 is also listed as SHA3224; the identifiers
    // continue the same arc as the SHA-2 digests above.
    services.add(new AlgorithmEntry("MessageDigest", "SHA3-224", new ServiceFactory13(), new String[] {
      "SHA3224", 
      "2.16.840.1.101.3.4.2.7", 
      "OID.2.16.840.1.101.3.4.2.7"
    }));
    services.add(new AlgorithmEntry("MessageDigest", "SHA3-256", new ServiceFactory24(), new String[] {
      "SHA3256", 
      "2.16.840.1.101.3.4.2.8", 
      "OID.2.16.840.1.101.3.4.2.8"
    }));
    services.add(new AlgorithmEntry("MessageDigest", "SHA3-384", new ServiceFactory35(), new String[] {
      "SHA3384", 
      "2.16.840.1.101.3.4.2.9", 
      "OID.2.16.840.1.101.3.4.2.9"
    }));
    services.add(new AlgorithmEntry("MessageDigest", "SHA3-512", new ServiceFactory46(), new String[] {
      "SHA3512", 
      "2.16.840.1.101.3.4.2.10", 
      "OID.2.16.840.1.101.3.4.2.10"
    }));
    // The SHAKE aliases add a hyphen instead, so SHAKE128 is also listed as SHAKE-128.
    services.add(new AlgorithmEntry("MessageDigest", "SHAKE128", new ServiceFactory57(), new String[] {
      "SHAKE-128", 
      "2.16.840.1.101.3.4.2.11", 
      "OID.2.16.840.1.101.3.4.2.11"
    }));
    services.add(new AlgorithmEntry("MessageDigest", "SHAKE256", new ServiceFactory68(), new String[] {
      "SHAKE-256", 
      "2.16.840.1.101.3.4.2.12", 
      "OID.2.16.840.1.101.3.4.2.12"
    }));

    // DH and Diffie-Hellman recur as aliases on the DiffieHellman KeyFactory, KeyPairGenerator,
    // AlgorithmParameters and AlgorithmParameterGenerator entries, and the last two also add X942
    // forms.
    services.add(new AlgorithmEntry("KeyAgreement", "DiffieHellman", new ServiceFactory79(), new String[] {
      "DH", 
      "Diffie-Hellman", 
      "1.2.840.113549.1.3.1", 
      "OID.1.2.840.113549.1.3.1"
    }));
    // EC is an alias of this key agreement and also the main name of the EC KeyFactory,
    // KeyPairGenerator and AlgorithmParameters entries; they differ only in type.
    services.add(new AlgorithmEntry("KeyAgreement", "ECDH", new ServiceFactory90(), new String[] {
      "EC", 
      "OID.1.2.840.10045.2.2", 
      "1.2.840.10045.2.2"
    }));
    // ECDHC has no aliases of its own, although ECDHC appears as an alias on the EC key factory
    // and key pair generator.
    services.add(new AlgorithmEntry("KeyAgreement", "ECDHC", new ServiceFactory101()));

    // The RSA and DSA key factories repeat the aliases used in buildDigestAndSignatureEntries but
    // are passed different creator classes.
    services.add(new AlgorithmEntry("KeyFactory", "RSA", new ServiceFactory113(), new String[] {
      "1.2.840.113549.1.1.1", 
      "OID.1.2.840.113549.1.1.1"
    }));
    services.add(new AlgorithmEntry("KeyFactory", "DSA", new ServiceFactory124(), new String[] {
      "1.2.840.10040.4.1", 
      "OID.1.2.840.10040.4.1", 
      "1.3.14.3.2.12", 
      "OID.1.3.14.3.2.12"
    }));
    services.add(new AlgorithmEntry("KeyFactory", "DiffieHellman", new ServiceFactory135(), new String[] {
      "DH", 
      "Diffie-Hellman" }));
    // This curve alias block is a second literal copy of the one on the other list's EC key
    // factory; the two must be kept in step by hand.
    services.add(new AlgorithmEntry("KeyFactory", "EC", new ServiceFactory146(), new String[] {
      "ECDSA", 
      "ECDH", 
      "ECDHC", 
      "ECIES", 
      "1.2.840.10045.2.1", 
      "OID.1.2.840.10045.2.1", 
      "OID.1.2.840.10045.2.2", 
      "1.2.840.10045.2.2", 
      "P192", 
      "p-192", 
      "ECsecp192r1", 
      "1.2.840.10045.3.1.1", 
      "OID.1.2.840.10045.3.1.1", 
      "P256", 
      "p-256", 
      "ECsecp256r1", 
      "1.2.840.10045.3.1.7", 
      "OID.1.2.840.10045.3.1.7", 
      "P224", 
      "p-224", 
      "ECsecp224r1", 
      "1.3.132.0.33", 
      "OID.1.3.132.0.33", 
      "P384", 
      "p-384", 
      "ECsecp384r1", 
      "1.3.132.0.34", 
      "OID.1.3.132.0.34", 
      "P521", 
      "p-521", 
      "ECsecp521r1", 
      "1.3.132.0.35", 
      "OID.1.3.132.0.35", 
      "K163", 
      "k-163", 
      "ECsect163k1", 
      "1.3.132.0.1", 
      "OID.1.3.132.0.1", 
      "B163", 
      "b-163", 
      "ECsect163r2", 
      "1.3.132.0.15", 
      "OID.1.3.132.0.15", 
      "K233", 
      "k-233", 
      "ECsect233k1", 
      "1.3.132.0.26", 
      "OID.1.3.132.0.26", 
      "B233", 
      "b-233", 
      "ECsect233r1", 
      "1.3.132.0.27", 
      "OID.1.3.132.0.27", 
      "K283", 
      "k-283", 
      "ECsect283k1", 
      "1.3.132.0.16", 
      "OID.1.3.132.0.16", 
      "B283", 
      "b-283", 
      "ECsect283r1", 
      "1.3.132.0.17", 
      "OID.1.3.132.0.17", 
      "K409", 
      "k-409", 
      "ECsect409k1", 
      "1.3.132.0.36", 
      "OID.1.3.132.0.36", 
      "B409", 
      "b-409", 
      "ECsect409r1", 
      "1.3.132.0.37", 
      "OID.1.3.132.0.37", 
      "K571", 
      "k-571", 
      "ECsect571r1", 
      "1.3.132.0.38", 
      "OID.1.3.132.0.38", 
      "B571", 
      "b-571", 
      "ECsect571r1", 
      "1.3.132.0.39", 
      "OID.1.3.132.0.39"
    }));

    // As in the other list, the RSA key pair generator is passed with no aliases.
    services.add(new AlgorithmEntry("KeyPairGenerator", "RSA", new ServiceFactory157()));

    services.add(new AlgorithmEntry("KeyPairGenerator", "DiffieHellman", new ServiceFactory168(), new String[] {
      "DH", 
      "Diffie-Hellman" }));

    services.add(new AlgorithmEntry("KeyPairGenerator", "DSA", new ServiceFactory179(), new String[] {
      "1.2.840.10040.4.1", 
      "OID.1.2.840.10040.4.1", 
      "1.3.14.3.2.12", 
      "OID.1.3.14.3.2.12"
    }));
    services.add(new AlgorithmEntry("KeyPairGenerator", "EC", new ServiceFactory190(), new String[] {
      "ECDSA", 
      "ECDH", 
      "ECDHC", 
      "ECIES", 
      "1.2.840.10045.2.1", 
      "OID.1.2.840.10045.2.1", 
      "OID.1.2.840.10045.2.2", 
      "1.2.840.10045.2.2"
    }));

    // The key generators that follow cover block, stream and Mac keys, each with its own creator
    // instance.
    services.add(new AlgorithmEntry("KeyGenerator", "AES", new ServiceFactory201(), new String[] {
      "Rijndael" }));
    services.add(new AlgorithmEntry("KeyGenerator", "ChaCha20", new ServiceFactory212()));
    services.add(new AlgorithmEntry("KeyGenerator", "DES", new ServiceFactory224()));
    services.add(new AlgorithmEntry("KeyGenerator", "DESX", new ServiceFactory235()));
    // TripleDES and 3DES are the aliases of DESede here, and the same pair is repeated on the
    // DESede SecretKeyFactory and Cipher entries.
    services.add(new AlgorithmEntry("KeyGenerator", "DESede", new ServiceFactory246(), new String[] { "TripleDES", 
      "3DES" }));
    services.add(new AlgorithmEntry("KeyGenerator", "HmacMD5", new ServiceFactory257(), new String[] {
      "HMacWithMD5" }));
    services.add(new AlgorithmEntry("KeyGenerator", "HmacSHA1", new ServiceFactory268(), new String[] {
      "HMacWithSHA1", 
      "Hmac"
    }));
    // Each remaining Hmac key generator has one alias in the HMacWith form, for example
    // HMacWithSHA224 for HmacSHA224; the SHA3 entries keep the hyphen in the alias as well.
    services.add(new AlgorithmEntry("KeyGenerator", "HmacSHA224", new ServiceFactory279(), new String[] {
      "HMacWithSHA224" }));
    services.add(new AlgorithmEntry("KeyGenerator", "HmacSHA256", new ServiceFactory290(), new String[] {
      "HMacWithSHA256" }));
    services.add(new AlgorithmEntry("KeyGenerator", "HmacSHA384", new ServiceFactory301(), new String[] {
      "HMacWithSHA384" }));
    services.add(new AlgorithmEntry("KeyGenerator", "HmacSHA512", new CreatorFactory310(), new String[] {
      "HMacWithSHA512" }));
    services.add(new AlgorithmEntry("KeyGenerator", "HmacSHA3-224", new CreatorFactory311(), new String[] {
      "HMacWithSHA3-224" }));
    services.add(new AlgorithmEntry("KeyGenerator", "HmacSHA3-256", new CreatorFactory313(), new String[] {
      "HMacWithSHA3-256" }));
    services.add(new AlgorithmEntry("KeyGenerator", "HmacSHA3-384", new CreatorFactory314(), new String[] {
      "HMacWithSHA3-384" }));
    services.add(new AlgorithmEntry("KeyGenerator", "HmacSHA3-512", new CreatorFactory315(), new String[] {
      "HMacWithSHA3-512" }));
    // Cmac, Poly1305, RC2, RC5 and SSS are passed with no aliases; only RC4 below gets one.
    services.add(new AlgorithmEntry("KeyGenerator", "Cmac", new CreatorFactory316()));
    services.add(new AlgorithmEntry("KeyGenerator", "Poly1305", new CreatorFactory317()));
    services.add(new AlgorithmEntry("KeyGenerator", "RC2", new CreatorFactory318()));
    services.add(new AlgorithmEntry("KeyGenerator", "RC4", new CreatorFactory319(), new String[] {
      "ARCFOUR" }));
    services.add(new AlgorithmEntry("KeyGenerator", "RC5", new CreatorFactory320()));
    services.add(new AlgorithmEntry("KeyGenerator", "SSS", new CreatorFactory321()));
    // Each TLS key generator carries an alias with a different prefix, and the premaster-secret
    // and key-material entries also carry a 12 spelling. SunTls12Prf is registered as an entry of
    // its own rather than as an alias.
    services.add(new AlgorithmEntry("KeyGenerator", "SunTlsPrf", new CreatorFactory322(), new String[] {
      "IbmTlsPrf" }));
    services.add(new AlgorithmEntry("KeyGenerator", "SunTls12Prf", new CreatorFactory324()));
    services.add(new AlgorithmEntry("KeyGenerator", "SunTlsRsaPremasterSecret", new CreatorFactory325(), new String[] {
      "IbmTlsRsaPremasterSecret", 
      "SunTls12RsaPremasterSecret"
    }));
    services.add(new AlgorithmEntry("KeyGenerator", "SunTlsKeyMaterial", new CreatorFactory327(), new String[] {
      "IbmTlsKeyMaterial", 
      "SunTls12KeyMaterial"
    }));

    // The secret key factories pass no aliases unless listed, so HmacSHA256 here, for example, has
    // no HMacWith alias, unlike its key generator.
    services.add(new AlgorithmEntry("SecretKeyFactory", "AES", new CreatorFactory328()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "ChaCha20", new CreatorFactory329()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "DES", new CreatorFactory330()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "DESX", new CreatorFactory331()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "DESede", new CreatorFactory332(), new String[] {
      "TripleDES", 
      "3DES" }));
    services.add(new AlgorithmEntry("SecretKeyFactory", "HmacMD5", new CreatorFactory333()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "HmacSHA1", new CreatorFactory335()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "HmacSHA224", new CreatorFactory336()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "HmacSHA256", new CreatorFactory337()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "HmacSHA384", new CreatorFactory338()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "HmacSHA512", new CreatorFactory339()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "HmacSHA3-224", new CreatorFactory340()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "HmacSHA3-256", new CreatorFactory341()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "HmacSHA3-384", new CreatorFactory342()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "HmacSHA3-512", new CreatorFactory343()));
    // Hmac is the main name of this secret key factory, whereas in the KeyGenerator type it is an
    // alias of HmacSHA1.
    services.add(new AlgorithmEntry("SecretKeyFactory", "Hmac", new CreatorFactory344()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "Cmac", new CreatorFactory346()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "Poly1305", new CreatorFactory347()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "RC2", new CreatorFactory348()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "RC4", new CreatorFactory349()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "RC5", new CreatorFactory350()));
    // The PBE secret key factories use the identifier spellings in the opposite order (OID. form
    // first); the order inside an alias array carries no meaning in this file.
    services.add(new AlgorithmEntry("SecretKeyFactory", "PBEWithMD5AndDES", new CreatorFactory351(), new String[] {
      "OID.1.2.840.113549.1.5.3", 
      "1.2.840.113549.1.5.3"
    }));
    services.add(new AlgorithmEntry("SecretKeyFactory", "PBLAcmkDLZ4OzmGX7", new CreatorFactory352(), new String[] {
      "OID.1.2.840.113549.1.5.11", 
      "1.2.840.113549.1.5.11", 
      "PBEWithSHAAndRC2"
    }));
    // One PKCS12PBE entry gathers aliases for several PKCS12 variants, the identifiers ending
    // 12.1.1 to 12.1.6 in both spellings, a Mac name and a short PBE name, all passed with the
    // single CreatorFactory353. The Cipher type instead gives each of those six variants an entry
    // of its own.
    services.add(new AlgorithmEntry("SecretKeyFactory", "PKCS12PBE", new CreatorFactory353(), new String[] {
      "PKCS12PBEWithSHA1AndDESede", 
      "PKCS12PBEWithSHA1And3keyDESede", 
      "OID.1.2.840.113549.1.12.1.3", 
      "1.2.840.113549.1.12.1.3", 
      "PKCS12PBEWithSHA1And2keyDESede", 
      "OID.1.2.840.113549.1.12.1.4", 
      "1.2.840.113549.1.12.1.4", 
      "PKCS12PBLAcmkDLZ4OzmGX7_128", 
      "OID.1.2.840.113549.1.12.1.5", 
      "1.2.840.113549.1.12.1.5", 
      "PKCS12PBLAcmkDLZ4OzmGX7_40", 
      "OID.1.2.840.113549.1.12.1.6", 
      "1.2.840.113549.1.12.1.6", 
      "PKCS12PBEWithSHA1AndRC4_40", 
      "OID.1.2.840.113549.1.12.1.2", 
      "1.2.840.113549.1.12.1.2", 
      "PKCS12PBEWithSHA1AndRC4_128", 
      "OID.1.2.840.113549.1.12.1.1", 
      "1.2.840.113549.1.12.1.1", 
      "HmacPKCS12PBESHA1", 
      "PBEWithSHA1AndDESede"
    }));
    // PBM is the main name and PBMHmacSHA1 an alias here, while the Mac type has PBMHmacSHA1 as a
    // main name.
    services.add(new AlgorithmEntry("SecretKeyFactory", "PBM", new CreatorFactory354(), new String[] {
      "PBMHmacSHA1", 
      "OID.1.2.840.113533.7.66.13", 
      "1.2.840.113533.7.66.13"
    }));
    services.add(new AlgorithmEntry("SecretKeyFactory", "PKCS12PBLAcmkDLZ4OzmGX7", new CreatorFactory355()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "PBEWithSHA1AndDES", new CreatorFactory357(), new String[] {
      "OID.1.2.840.113549.1.5.10", 
      "1.2.840.113549.1.5.10", 
      "PBEWithSHAAndDES"
    }));

    // The alias PBEWithSHAAnd3KeyTripleDES points at this entry in the SecretKeyFactory type, but
    // in the AlgorithmParameters and Cipher types the same string is an alias of the PKCS12 DESede
    // entries.
    services.add(new AlgorithmEntry("SecretKeyFactory", "PBEWithHmacSHA1AndDESede", new CreatorFactory358(), new String[] { "PBEWithSHAAnd3KeyTripleDES" }));

    services.add(new AlgorithmEntry("SecretKeyFactory", "PBRLmqtGxqhETP0PrsXPV_864", new CreatorFactory359()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "PBUMevqRnbjNWA3JtrEJA_884", new CreatorFactory360()));
    // The PBEWithHmac AES secret key factories come in two key lengths for each hash, and none of
    // them is given an alias.
    services.add(new AlgorithmEntry("SecretKeyFactory", "PBEWithHmacSHA224AndAES_128", new CreatorFactory361()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "PBEWithHmacSHA224AndAES_256", new CreatorFactory362()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "PBEWithHmacSHA256AndAES_128", new CreatorFactory363()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "PBEWithHmacSHA256AndAES_256", new CreatorFactory364()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "PBEWithHmacSHA384AndAES_128", new CreatorFactory365()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "PBEWithHmacSHA384AndAES_256", new CreatorFactory366()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "PBEWithHmacSHA512AndAES_128", new CreatorFactory368()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "PBEWithHmacSHA512AndAES_256", new CreatorFactory369()));
    // The PBKDF2 main names leave out Hmac and the aliases put it in, so PBKDF2WithSHA256 and
    // PBKDF2WithHmacSHA256 name the same entry.
    services.add(new AlgorithmEntry("SecretKeyFactory", "PBKDF2WithSHA1", new CreatorFactory370(), new String[] { "PBKDF2WithHmacSHA1" }));
    services.add(new AlgorithmEntry("SecretKeyFactory", "PBKDF2WithSHA224", new CreatorFactory371(), new String[] { "PBKDF2WithHmacSHA224" }));
    services.add(new AlgorithmEntry("SecretKeyFactory", "PBKDF2WithSHA256", new CreatorFactory372(), new String[] { "PBKDF2WithHmacSHA256" }));
    services.add(new AlgorithmEntry("SecretKeyFactory", "PBKDF2WithSHA384", new CreatorFactory373(), new String[] { "PBKDF2WithHmacSHA384" }));
    services.add(new AlgorithmEntry("SecretKeyFactory", "PBKDF2WithSHA512", new CreatorFactory374(), new String[] { "PBKDF2WithHmacSHA512" }));
    services.add(new AlgorithmEntry("SecretKeyFactory", "PBKDF2WithSHA512-224", new CreatorFactory375(), new String[] { 
      "PBKDF2WithHmacSHA512-224" }));
    services.add(new AlgorithmEntry("SecretKeyFactory", "PBKDF2WithSHA512-256", new CreatorFactory376(), new String[] { 
      "PBKDF2WithHmacSHA512-256" }));
    // scrypt is registered in lower case, while SSS and the KDF names that follow are in upper
    // case.
    services.add(new AlgorithmEntry("SecretKeyFactory", "scrypt", new CreatorFactory377()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "SSS", new ServiceFactory3()));
    // Only the TLS 1.0 KDF has an alias, naming both of its hashes; the TLS 1.2 KDFs have one
    // entry per hash and no alias.
    services.add(new AlgorithmEntry("SecretKeyFactory", "KDFTLS10", new ServiceFactory4(), new String[] { "KDFTLS10WithSHA1andMD5" }));
    services.add(new AlgorithmEntry("SecretKeyFactory", "KDFTLS12WithSHA256", new ServiceFactory5()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "KDFTLS12WithSHA384", new ServiceFactory6()));
    services.add(new AlgorithmEntry("SecretKeyFactory", "KDFTLS12WithSHA512", new ServiceFactory7()));
    // The HKDF entries follow the PBKDF2 pattern, with an alias that adds Hmac to the main name.
    services.add(new AlgorithmEntry("SecretKeyFactory", "HKDFWithSHA1", new ServiceFactory8(), new String[] { "HKDFWithHmacSHA1" }));
    services.add(new AlgorithmEntry("SecretKeyFactory", "HKDFWithSHA224", new ServiceFactory9(), new String[] { "HKDFWithHmacSHA224" }));
    services.add(new AlgorithmEntry("SecretKeyFactory", "HKDFWithSHA256", new ServiceFactory10(), new String[] { "HKDFWithHmacSHA256" }));
    services.add(new AlgorithmEntry("SecretKeyFactory", "HKDFWithSHA384", new ServiceFactory11(), new String[] { "HKDFWithHmacSHA384" }));
    services.add(new AlgorithmEntry("SecretKeyFactory", "HKDFWithSHA512", new ServiceFactory12(), new String[] { "HKDFWithHmacSHA512" }));
    services.add(new AlgorithmEntry("SecretKeyFactory", "HKDFWithSHA512-224", new ServiceFactory14(), new String[] { 
      "HKDFWithHmacSHA512-224" }));
    services.add(new AlgorithmEntry("SecretKeyFactory", "HKDFWithSHA512-256", new ServiceFactory15(), new String[] { 
      "HKDFWithHmacSHA512-256" }));

    // The AES parameters carry the same identifier aliases as the AES Cipher entry further down.
    services.add(new AlgorithmEntry("AlgorithmParameters", "AES", new SimpleEngineFactory22(), new String[] {
      "OID.2.16.840.1.101.3.4.1", 
      "2.16.840.1.101.3.4.1"
    }));
    // ChaCha20-Poly1305 is an alias of the ChaCha20 parameters here, while the Cipher type has a
    // separate ChaCha20WithPoly1305 entry.
    services.add(new AlgorithmEntry("AlgorithmParameters", "ChaCha20", new SimpleEngineFactory23(), new String[] { 
      "ChaCha20-Poly1305" }));
    services.add(new AlgorithmEntry("AlgorithmParameters", "RC2", new ServiceFactory25(), new String[] {
      "OID.1.2.840.113549.3.2", 
      "1.2.840.113549.3.2"
    }));
    services.add(new AlgorithmEntry("AlgorithmParameters", "RC5", new ServiceFactory26(), new String[] {
      "OID.1.2.840.113549.3.9", 
      "1.2.840.113549.3.9"
    }));
    // A single instance serves all six PBE parameter entries that follow, so they all hold the
    // same creator object instead of one each.
    ServiceFactory27 pbeEngineFactory = new ServiceFactory27();
    services.add(new AlgorithmEntry("AlgorithmParameters", "PBE", pbeEngineFactory));
    services.add(new AlgorithmEntry("AlgorithmParameters", "PBEWithMD5AndDES", pbeEngineFactory, new String[] {
      "OID.1.2.840.113549.1.5.3", 
      "1.2.840.113549.1.5.3"
    }));
    services.add(new AlgorithmEntry("AlgorithmParameters", "PBEWithSHA1AndDES", pbeEngineFactory, new String[] {
      "OID.1.2.840.113549.1.5.10", 
      "1.2.840.113549.1.5.10", 
      "PBEWithSHAAndDES"
    }));
    services.add(new AlgorithmEntry("AlgorithmParameters", "PBLAcmkDLZ4OzmGX7", pbeEngineFactory, new String[] {
      "OID.1.2.840.113549.1.5.11", 
      "1.2.840.113549.1.5.11", 
      "PBEWithSHAAndRC2"
    }));
    services.add(new AlgorithmEntry("AlgorithmParameters", "PKCS12PBEWithSHA1AndDESede", pbeEngineFactory, new String[] { 
      "PKCS12PBEWithSHA1And3keyDESede", 
      "PBEWithSHA1AndDESede", 
      "PBEWithSHAAnd3KeyTripleDES", 
      "OID.1.2.840.113549.1.12.1.3", 
      "1.2.840.113549.1.12.1.3"
    }));
    services.add(new AlgorithmEntry("AlgorithmParameters", "PKCS12PBEWithSHA1And2keyDESede", pbeEngineFactory, new String[] { 
      "OID.1.2.840.113549.1.12.1.4", 
      "1.2.840.113549.1.12.1.4"
    }));
    // PSS and the mode parameters IV, GCM, CCM and XTS are passed with no aliases.
    services.add(new AlgorithmEntry("AlgorithmParameters", "PSS", new ServiceFactory29()));
    services.add(new AlgorithmEntry("AlgorithmParameters", "IV", new CreatorFactory30()));
    services.add(new AlgorithmEntry("AlgorithmParameters", "GCM", new CreatorFactory31()));
    services.add(new AlgorithmEntry("AlgorithmParameters", "CCM", new CreatorFactory32()));
    services.add(new AlgorithmEntry("AlgorithmParameters", "XTS", new CreatorFactory33()));
    services.add(new AlgorithmEntry("AlgorithmParameters", "DiffieHellman", new CreatorFactory36(), new String[] {
      "DH", 
      "Diffie-Hellman", 
      "X942DH"
    }));
    services.add(new AlgorithmEntry("AlgorithmParameters", "DSA", new CreatorFactory38()));
    // The EC parameters list 1.2.840.10045.4.1 as an alias; in the Signature type that same string
    // is an alias of SHA1withECDSA.
    services.add(new AlgorithmEntry("AlgorithmParameters", "EC", new CreatorFactory39(), new String[] {
      "ECDSA", 
      "1.2.840.10045.4.1", 
      "OID.1.2.840.10045.4.1", 
      "ECDH", 
      "ECDHC", 
      "1.2.840.10045.2.2", 
      "OID.1.2.840.10045.2.2"
    }));
    services.add(new AlgorithmEntry("AlgorithmParameters", "OAEP", new CreatorFactory40()));

    // The parameter generator for DiffieHellman accepts the widest set of DH spellings in the
    // class, including three X942 forms; the DSA generator that follows has none.
    services.add(new AlgorithmEntry("AlgorithmParameterGenerator", "DiffieHellman", new CreatorFactory41(), new String[] { 
      "DH", 
      "Diffie-Hellman", 
      "X942DiffieHellman", 
      "X942DH", 
      "X942Diffie-Hellman" }));
    services.add(new AlgorithmEntry("AlgorithmParameterGenerator", "DSA", new CreatorFactory42()));

    // The Cipher AES entry and the AES parameters use the same identifier strings as aliases.
    services.add(new AlgorithmEntry("Cipher", "AES", new CreatorFactory43(), new String[] { 
      "OID.2.16.840.1.101.3.4.1", 
      "2.16.840.1.101.3.4.1"
    }));
    // Each key-wrap cipher takes three identifiers, each in both spellings, giving six aliases;
    // RFC3394 uses the ones ending .5, .25 and .45, and RFC5649 the ones ending .8, .28 and .48.
    services.add(new AlgorithmEntry("Cipher", "AESKeyWrapRFC3394", new CreatorFactory44(), new String[] { 
      "OID.2.16.840.1.101.3.4.1.5", 
      "2.16.840.1.101.3.4.1.5", 
      "OID.2.16.840.1.101.3.4.1.25", 
      "2.16.840.1.101.3.4.1.25", 
      "OID.2.16.840.1.101.3.4.1.45", 
      "2.16.840.1.101.3.4.1.45"
    }));
    services.add(new AlgorithmEntry("Cipher", "AESKeyWrapRFC5649", new CreatorFactory45(), new String[] { 
      "OID.2.16.840.1.101.3.4.1.8", 
      "2.16.840.1.101.3.4.1.8", 
      "OID.2.16.840.1.101.3.4.1.28", 
      "2.16.840.1.101.3.4.1.28", 
      "OID.2.16.840.1.101.3.4.1.48", 
      "2.16.840.1.101.3.4.1.48"
    }));
    // ChaCha20 and ChaCha20WithPoly1305 are separate cipher entries with separate creators.
    services.add(new AlgorithmEntry("Cipher", "ChaCha20", new CreatorFactory47()));
    services.add(new AlgorithmEntry("Cipher", "ChaCha20WithPoly1305", new CreatorFactory48()));
    services.add(new AlgorithmEntry("Cipher", "DES", new CreatorFactory49()));
    services.add(new AlgorithmEntry("Cipher", "DESX", new CreatorFactory50()));
    services.add(new AlgorithmEntry("Cipher", "DESede", new CreatorFactory51(), new String[] { "TripleDES", 
      "3DES" }));
    services.add(new AlgorithmEntry("Cipher", "RC2", new CreatorFactory52(), new String[] {
      "OID.1.2.840.113549.3.2", 
      "1.2.840.113549.3.2"
    }));
    services.add(new AlgorithmEntry("Cipher", "RC4", new CreatorFactory53()));
    services.add(new AlgorithmEntry("Cipher", "RC5", new CreatorFactory54(), new String[] {
      "OID.1.2.840.113549.3.9", 
      "1.2.840.113549.3.9"
    }));
    // The PBE ciphers reuse the identifier aliases of the matching SecretKeyFactory and
    // AlgorithmParameters entries, but each is passed its own creator.
    services.add(new AlgorithmEntry("Cipher", "PBEWithMD5AndDES", new CreatorFactory55(), new String[] {
      "OID.1.2.840.113549.1.5.3", 
      "1.2.840.113549.1.5.3"
    }));
    services.add(new AlgorithmEntry("Cipher", "PBEWithSHA1AndDES", new CreatorFactory56(), new String[] {
      "OID.1.2.840.113549.1.5.10", 
      "1.2.840.113549.1.5.10", 
      "PBEWithSHAAndDES"
    }));
    services.add(new AlgorithmEntry("Cipher", "PBLAcmkDLZ4OzmGX7", new CreatorFactory58(), new String[] {
      "OID.1.2.840.113549.1.5.11", 
      "1.2.840.113549.1.5.11", 
      "PBEWithSHAAndRC2"
    }));
    services.add(new AlgorithmEntry("Cipher", "PBEWithHmacSHA1AndDESede", new CreatorFactory59(), new String[] { 
      "OID.1.2.840.113549.1.5.14", 
      "1.2.840.113549.1.5.14" }));
    services.add(new AlgorithmEntry("Cipher", "PBRLmqtGxqhETP0PrsXPV_864", new CreatorFactory60()));
    services.add(new AlgorithmEntry("Cipher", "PBUMevqRnbjNWA3JtrEJA_884", new CreatorFactory61()));
    services.add(new AlgorithmEntry("Cipher", "PBEWithHmacSHA224AndAES_128", new CreatorFactory62()));
    services.add(new AlgorithmEntry("Cipher", "PBEWithHmacSHA224AndAES_256", new CreatorFactory63()));
    services.add(new AlgorithmEntry("Cipher", "PBEWithHmacSHA256AndAES_128", new CreatorFactory64()));
    services.add(new AlgorithmEntry("Cipher", "PBEWithHmacSHA256AndAES_256", new CreatorFactory65()));
    services.add(new AlgorithmEntry("Cipher", "PBEWithHmacSHA384AndAES_128", new CreatorFactory66()));
    services.add(new AlgorithmEntry("Cipher", "PBEWithHmacSHA384AndAES_256", new CreatorFactory67()));
    services.add(new AlgorithmEntry("Cipher", "PBEWithHmacSHA512AndAES_128", new CreatorFactory69()));
    services.add(new AlgorithmEntry("Cipher", "PBEWithHmacSHA512AndAES_256", new CreatorFactory70()));
    services.add(new AlgorithmEntry("Cipher", "PKCS12PBLAcmkDLZ4OzmGX7", new CreatorFactory71()));
    // Unlike the single PKCS12PBE secret key factory, each PKCS12 cipher variant below has its own
    // entry and its own identifier aliases.
    services.add(new AlgorithmEntry("Cipher", "PKCS12PBEWithSHA1And2keyDESede", new CreatorFactory72(), new String[] { 
      "OID.1.2.840.113549.1.12.1.4", 
      "1.2.840.113549.1.12.1.4", 
      "PBEWithSHAAnd2KeyTripleDES" }));
    services.add(new AlgorithmEntry("Cipher", "PKCS12PBEWithSHA1And3keyDESede", new CreatorFactory73(), new String[] { 
      "PKCS12PBEWithSHA1AndDESede", 
      "PBEWithSHA1AndDESede", 
      "PBEWithSHAAnd3KeyTripleDES", 
      "OID.1.2.840.113549.1.12.1.3", 
      "1.2.840.113549.1.12.1.3" }));
    services.add(new AlgorithmEntry("Cipher", "PKCS12PBLAcmkDLZ4OzmGX7_128", new CreatorFactory74(), new String[] {
      "OID.1.2.840.113549.1.12.1.5", 
      "1.2.840.113549.1.12.1.5" }));
    services.add(new AlgorithmEntry("Cipher", "PKCS12PBLAcmkDLZ4OzmGX7_40", new CreatorFactory75(), new String[] {
      "OID.1.2.840.113549.1.12.1.6", 
      "1.2.840.113549.1.12.1.6" }));
    services.add(new AlgorithmEntry("Cipher", "PKCS12PBEWithSHA1AndRC4_128", new CreatorFactory76(), new String[] {
      "OID.1.2.840.113549.1.12.1.1", 
      "1.2.840.113549.1.12.1.1" }));
    services.add(new AlgorithmEntry("Cipher", "PKCS12PBEWithSHA1AndRC4_40", new CreatorFactory77(), new String[] {
      "OID.1.2.840.113549.1.12.1.2", 
      "1.2.840.113549.1.12.1.2" }));
    // The OAEP SHA1 transformation is registered under both SHA1 and SHA-1 spellings as two
    // entries with two creators, rather than as one entry with an alias.
    services.add(new AlgorithmEntry("Cipher", "RSA/ECB/OAEPWithSHA1AndMGF1Padding", new CreatorFactory78()));
    services.add(new AlgorithmEntry("Cipher", "RSA/ECB/OAEPWithSHA-1AndMGF1Padding", new CreatorFactory80()));
    services.add(new AlgorithmEntry("Cipher", "RSA/ECB/OAEPWithSHA224AndMGF1Padding", new CreatorFactory81()));
    services.add(new AlgorithmEntry("Cipher", "RSA/ECB/OAEPWithSHA256AndMGF1Padding", new CreatorFactory82()));
    services.add(new AlgorithmEntry("Cipher", "RSA/ECB/OAEPWithSHA384AndMGF1Padding", new CreatorFactory83()));
    services.add(new AlgorithmEntry("Cipher", "RSA/ECB/OAEPWithSHA512AndMGF1Padding", new CreatorFactory84()));
    services.add(new AlgorithmEntry("Cipher", "RSA/ECB/OAEPWithSHA512-224AndMGF1Padding", new CreatorFactory85()));
    services.add(new AlgorithmEntry("Cipher", "RSA/ECB/OAEPWithSHA512-256AndMGF1Padding", new CreatorFactory86()));
    services.add(new AlgorithmEntry("Cipher", "RSA/ECB/OAEPPadding", new CreatorFactory87()));
    // This RSA cipher has no aliases; the transformation strings for no padding and PKCS1 padding
    // get entries of their own below.
    services.add(new AlgorithmEntry("Cipher", "RSA", new CreatorFactory88()));
    services.add(new AlgorithmEntry("Cipher", "RSAWithNoPad", new CreatorFactory89()));
    services.add(new AlgorithmEntry("Cipher", "RSAWithPKCS1BlockSSLPad", new CreatorFactory91()));
    services.add(new AlgorithmEntry("Cipher", "RSA/NONE/NoPadding", new CreatorFactory92()));
    // RSA/ECB is an alias of RSA/ECB/NoPadding only; the PKCS1 transformations get no short form.
    services.add(new AlgorithmEntry("Cipher", "RSA/ECB/NoPadding", new CreatorFactory93(), new String[] { "RSA/ECB" }));
    services.add(new AlgorithmEntry("Cipher", "RSA/NONE/PKCS1Padding", new CreatorFactory94()));
    services.add(new AlgorithmEntry("Cipher", "RSA/ECB/PKCS1Padding", new CreatorFactory95()));
    services.add(new AlgorithmEntry("Cipher", "ECIESwithXOR", new SpiFactoryE()));
    // Only the AES128 variant takes the short names ECIES, ECIESwithAES and ECIESwithAES-CBC; the
    // 192, 256 and DESede variants below have no aliases.
    services.add(new AlgorithmEntry("Cipher", "ECIESwithAES128", new CreatorFactory100(), new String[] { "ECIESwithAES", 
      "ECIES", "ECIESwithAES-CBC" }));

    services.add(new AlgorithmEntry("Cipher", "ECIESwithAES192", new CreatorFactory102()));
    services.add(new AlgorithmEntry("Cipher", "ECIESwithAES256", new CreatorFactory103()));
    services.add(new AlgorithmEntry("Cipher", "ECIESwithDESede", new CreatorFactory104()));

    // HmacSHA1 takes identifier aliases from one arc, while the SHA-2 Macs below use identifiers
    // ending .8 to .13 in another, each in both spellings.
    services.add(new AlgorithmEntry("Mac", "HmacMD5", new CreatorFactory105()));
    services.add(new AlgorithmEntry("Mac", "HmacSHA1", new CreatorFactory106(), new String[] {
      "1.3.6.1.5.5.8.1.2", 
      "OID.1.3.6.1.5.5.8.1.2"
    }));
    services.add(new AlgorithmEntry("Mac", "HmacSHA224", new CreatorFactory107(), new String[] {
      "1.2.840.113549.2.8", 
      "OID.1.2.840.113549.2.8"
    }));
    services.add(new AlgorithmEntry("Mac", "HmacSHA256", new CreatorFactory108(), new String[] {
      "1.2.840.113549.2.9", 
      "OID.1.2.840.113549.2.9"
    }));
    services.add(new AlgorithmEntry("Mac", "HmacSHA384", new CreatorFactory109(), new String[] {
      "1.2.840.113549.2.10", 
      "OID.1.2.840.113549.2.10"
    }));
    services.add(new AlgorithmEntry("Mac", "HmacSHA512", new CreatorFactory110(), new String[] {
      "1.2.840.113549.2.11", 
      "OID.1.2.840.113549.2.11"
    }));
    services.add(new AlgorithmEntry("Mac", "HmacSHA512-224", new CreatorFactory111(), new String[] {
      "1.2.840.113549.2.12", 
      "OID.1.2.840.113549.2.12"
    }));
    services.add(new AlgorithmEntry("Mac", "HmacSHA512-256", new CreatorFactory114(), new String[] {
      "1.2.840.113549.2.13", 
      "OID.1.2.840.113549.2.13"
    }));
    // The SHA3 and RIPEMD160 Macs have no identifier aliases.
    services.add(new AlgorithmEntry("Mac", "HmacSHA3-224", new CreatorFactory115()));
    services.add(new AlgorithmEntry("Mac", "HmacSHA3-256", new CreatorFactory116()));
    services.add(new AlgorithmEntry("Mac", "HmacSHA3-384", new CreatorFactory117()));
    services.add(new AlgorithmEntry("Mac", "HmacSHA3-512", new CreatorFactory118()));
    services.add(new AlgorithmEntry("Mac", "HmacRIPEMD160", new CreatorFactory119()));
    // The PKCS12 PBE Macs come in one entry per hash; HmacPKCS12PBESHA1 is also an alias of the
    // PKCS12PBE secret key factory.
    services.add(new AlgorithmEntry("Mac", "HmacPKCS12PBESHA1", new CreatorFactory120()));
    services.add(new AlgorithmEntry("Mac", "HmacPKCS12PBESHA224", new CreatorFactory121()));
    services.add(new AlgorithmEntry("Mac", "HmacPKCS12PBESHA256", new CreatorFactory122()));
    services.add(new AlgorithmEntry("Mac", "HmacPKCS12PBESHA384", new CreatorFactory123()));
    services.add(new AlgorithmEntry("Mac", "HmacPKCS12PBESHA512", new CreatorFactory125()));
    services.add(new AlgorithmEntry("Mac", "PBMHmacSHA1", new CreatorFactory126()));
    services.add(new AlgorithmEntry("Mac", "Cmac", new CreatorFactory127()));
    services.add(new AlgorithmEntry("Mac", "Poly1305", new CreatorFactory128()));

    // The SSL Macs are the last Mac entries and have no aliases.
    services.add(new AlgorithmEntry("Mac", "SslMacMD5", new CreatorFactory129()));
    services.add(new AlgorithmEntry("Mac", "SslMacSHA1", new CreatorFactory130()));

    // NONEwithRSA here uses a different creator class from the entry of the same name in
    // buildDigestAndSignatureEntries.
    services.add(new AlgorithmEntry("Signature", "NONEwithRSA", new CreatorFactory131()));

    services.add(new AlgorithmEntry("Signature", "MD2withRSA", new CreatorFactory132(), new String[] {
      "MD2/RSA", 
      "1.2.840.113549.1.1.2", 
      "OID.1.2.840.113549.1.1.2"
    }));
    services.add(new AlgorithmEntry("Signature", "MD5withRSA", new CreatorFactory133(), new String[] {
      "MD5/RSA", 
      "1.2.840.113549.1.1.4", 
      "OID.1.2.840.113549.1.1.4"
    }));
    services.add(new AlgorithmEntry("Signature", "SHA1withRSA", new CreatorFactory134(), new String[] {
      "SHA/RSA", 
      "SHA-1/RSA", 
      "SHA1/RSA", 
      "1.2.840.113549.1.1.5", 
      "OID.1.2.840.113549.1.1.5"
    }));
    // The X931 signatures come in two forms, hash-then-sign names and NONEwith names that carry
    // the hash as a suffix, and neither form is given an alias.
    services.add(new AlgorithmEntry("Signature", "SHA1withX931RSA", new CreatorFactory136()));
    services.add(new AlgorithmEntry("Signature", "SHA224withX931RSA", new CreatorFactory137()));
    services.add(new AlgorithmEntry("Signature", "SHA256withX931RSA", new CreatorFactory138()));
    services.add(new AlgorithmEntry("Signature", "SHA384withX931RSA", new CreatorFactory139()));
    services.add(new AlgorithmEntry("Signature", "SHA512withX931RSA", new CreatorFactory140()));
    services.add(new AlgorithmEntry("Signature", "SHA512-224withX931RSA", new CreatorFactory141()));
    services.add(new AlgorithmEntry("Signature", "SHA512-256withX931RSA", new CreatorFactory142()));
    services.add(new AlgorithmEntry("Signature", "NONEwithX931RSAwithSHA1", new CreatorFactory143()));
    services.add(new AlgorithmEntry("Signature", "NONEwithX931RSAwithSHA224", new CreatorFactory144()));
    services.add(new AlgorithmEntry("Signature", "NONEwithX931RSAwithSHA256", new CreatorFactory145()));
    services.add(new AlgorithmEntry("Signature", "NONEwithX931RSAwithSHA384", new CreatorFactory147()));
    services.add(new AlgorithmEntry("Signature", "NONEwithX931RSAwithSHA512", new CreatorFactory148()));
    services.add(new AlgorithmEntry("Signature", "MD5andSHA1withRSA", new CreatorFactory149()));

    // Each RSA-and-MGF1 signature takes one alias in the RSAPSS form, for example SHA256withRSAPSS
    // for SHA256withRSAandMGF1.
    services.add(new AlgorithmEntry("Signature", "SHA1withRSAandMGF1", new CreatorFactory150(), new String[] { 
      "SHA1withRSAPSS" }));
    services.add(new AlgorithmEntry("Signature", "SHA224withRSAandMGF1", new CreatorFactory151(), new String[] { 
      "SHA224withRSAPSS" }));
    services.add(new AlgorithmEntry("Signature", "SHA256withRSAandMGF1", new CreatorFactory152(), new String[] { 
      "SHA256withRSAPSS" }));
    services.add(new AlgorithmEntry("Signature", "SHA384withRSAandMGF1", new CreatorFactory153(), new String[] { 
      "SHA384withRSAPSS" }));
    services.add(new AlgorithmEntry("Signature", "SHA512withRSAandMGF1", new CreatorFactory154(), new String[] { 
      "SHA512withRSAPSS" }));
    services.add(new AlgorithmEntry("Signature", "SHA512-224withRSAandMGF1", new CreatorFactory155(), new String[] {
      "SHA512-224withRSAPSS" }));
    services.add(new AlgorithmEntry("Signature", "SHA512-256withRSAandMGF1", new CreatorFactory156(), new String[] {
      "SHA512-256withRSAPSS" }));
    // The NONEwithRSAPSS signatures have no aliases.
    services.add(new AlgorithmEntry("Signature", "NONEwithRSAPSSwithSHA1", new CreatorFactory158()));
    services.add(new AlgorithmEntry("Signature", "NONEwithRSAPSSwithSHA224", new CreatorFactory159()));
    services.add(new AlgorithmEntry("Signature", "NONEwithRSAPSSwithSHA256", new CreatorFactory160()));
    services.add(new AlgorithmEntry("Signature", "NONEwithRSAPSSwithSHA384", new CreatorFactory161()));
    services.add(new AlgorithmEntry("Signature", "NONEwithRSAPSSwithSHA512", new CreatorFactory162()));
    services.add(new AlgorithmEntry("Signature", "NONEwithRSAPSSwithSHA512-224", new CreatorFactory163()));
    services.add(new AlgorithmEntry("Signature", "NONEwithRSAPSSwithSHA512-256", new CreatorFactory164()));

    // Each hashed RSA signature here has four aliases: two slash forms and one identifier in both
    // spellings, with the identifiers ending 1.1.14, 1.1.11, 1.1.12, 1.1.13, 1.1.15 and 1.1.16 in
    // the order listed.
    services.add(new AlgorithmEntry("Signature", "SHA224withRSA", new CreatorFactory165(), new String[] { 
      "SHA-224/RSA", "SHA224/RSA", "1.2.840.113549.1.1.14", "OID.1.2.840.113549.1.1.14" }));
    services.add(new AlgorithmEntry("Signature", "SHA256withRSA", new CreatorFactory166(), new String[] { 
      "SHA-256/RSA", "SHA256/RSA", "1.2.840.113549.1.1.11", "OID.1.2.840.113549.1.1.11" }));
    services.add(new AlgorithmEntry("Signature", "SHA384withRSA", new CreatorFactory167(), new String[] { 
      "SHA-384/RSA", "SHA384/RSA", "1.2.840.113549.1.1.12", "OID.1.2.840.113549.1.1.12" }));
    services.add(new AlgorithmEntry("Signature", "SHA512withRSA", new CreatorFactory169(), new String[] { 
      "SHA-512/RSA", "SHA512/RSA", "1.2.840.113549.1.1.13", "OID.1.2.840.113549.1.1.13" }));
    services.add(new AlgorithmEntry("Signature", "SHA512-224withRSA", new CreatorFactory170(), new String[] { 
      "SHA-512-224/RSA", "SHA512-224/RSA", "1.2.840.113549.1.1.15", "OID.1.2.840.113549.1.1.15" }));
    services.add(new AlgorithmEntry("Signature", "SHA512-256withRSA", new CreatorFactory171(), new String[] { 
      "SHA-512-256/RSA", "SHA512-256/RSA", "1.2.840.113549.1.1.16", "OID.1.2.840.113549.1.1.16" }));

    services.add(new AlgorithmEntry("Signature", "NONEwithDSA", new CreatorFactory172()));
    services.add(new AlgorithmEntry("Signature", "SHA1withDSA", new CreatorFactory173(), new String[] { 
      "SHA/DSA", 
      "SHA1/DSA", 
      "DSA", 
      "1.2.840.10040.4.3", 
      "OID.1.2.840.10040.4.3", 
      "1.3.14.3.2.27", 
      "OID.1.3.14.3.2.27"
    }));

    // SHA224withDSA and SHA256withDSA carry identifier aliases, while the SHA384 and longer DSA
    // entries below carry only slash spellings.
    services.add(new AlgorithmEntry("Signature", "SHA224withDSA", new CreatorFactory174(), new String[] { 
      "SHA224/DSA", 
      "SHA224/DSA", 
      "2.16.840.1.101.3.4.3.1", 
      "OID.2.16.840.1.101.3.4.3.1"
    }));
    services.add(new AlgorithmEntry("Signature", "SHA256withDSA", new CreatorFactory175(), new String[] { 
      "SHA256/DSA", 
      "SHA256/DSA", 
      "2.16.840.1.101.3.4.3.2", 
      "OID.2.16.840.1.101.3.4.3.2"
    }));
    services.add(new AlgorithmEntry("Signature", "SHA384withDSA", new CreatorFactory176(), new String[] { 
      "SHA384/DSA", 
      "SHA384/DSA"
    }));
    services.add(new AlgorithmEntry("Signature", "SHA512withDSA", new CreatorFactory177(), new String[] { 
      "SHA512/DSA", 
      "SHA512/DSA"
    }));
    services.add(new AlgorithmEntry("Signature", "SHA512-224withDSA", new CreatorFactory178(), new String[] { 
      "SHA512-224/DSA", 
      "SHA512-224/DSA"
    }));
    services.add(new AlgorithmEntry("Signature", "SHA512-256withDSA", new CreatorFactory180(), new String[] { 
      "SHA512-256/DSA", 
      "SHA512-256/DSA"
    }));
    // NONEwithECDSA and RawWithECDSA are separate entries with separate creators and no aliases.
    services.add(new AlgorithmEntry("Signature", "NONEwithECDSA", new CreatorFactory181()));
    services.add(new AlgorithmEntry("Signature", "RawWithECDSA", new CreatorFactory182()));
    services.add(new AlgorithmEntry("Signature", "SHA1withECDSA", new CreatorFactory183(), new String[] { 
      "ECDSA", 
      "SHA-1/ECDSA", 
      "SHA/ECDSA", 
      "SHA1/ECDSA", 
      "ecdsa-with-SHA1", 
      "1.2.840.10045.4.1", 
      "OID.1.2.840.10045.4.1"
    }));
    services.add(new AlgorithmEntry("Signature", "SHA224withECDSA", new CreatorFactory184(), new String[] {
      "SHA-224/ECDSA", 
      "SHA224/ECDSA", 
      "1.2.840.10045.4.3.1", 
      "OID.1.2.840.10045.4.3.1"
    }));
    services.add(new AlgorithmEntry("Signature", "SHA256withECDSA", new CreatorFactory185(), new String[] {
      "SHA-256/ECDSA", 
      "SHA256/ECDSA", 
      "1.2.840.10045.4.3.2", 
      "OID.1.2.840.10045.4.3.2"
    }));
    services.add(new AlgorithmEntry("Signature", "SHA384withECDSA", new CreatorFactory186(), new String[] {
      "SHA-384/ECDSA", 
      "SHA384/ECDSA", 
      "1.2.840.10045.4.3.3", 
      "OID.1.2.840.10045.4.3.3"
    }));
    services.add(new AlgorithmEntry("Signature", "SHA512withECDSA", new CreatorFactory187(), new String[] {
      "SHA-512/ECDSA", 
      "SHA512/ECDSA", 
      "1.2.840.10045.4.3.4", 
      "OID.1.2.840.10045.4.3.4"
    }));
    // The SHA512-224 and SHA512-256 ECDSA entries have slash aliases only, with no identifier.
    services.add(new AlgorithmEntry("Signature", "SHA512-224withECDSA", new CreatorFactory188(), new String[] {
      "SHA-512-224/ECDSA", 
      "SHA512-224/ECDSA"
    }));
    services.add(new AlgorithmEntry("Signature", "SHA512-256withECDSA", new CreatorFactory189(), new String[] {
      "SHA-512-256/ECDSA", 
      "SHA512-256/ECDSA"
    }));

    // Held in a local because it is used twice: by the DefaultRandom entry below and, on Android,
    // by the SeederPRNG entry. The cast relies on every value in drbgFactories being a SpiCreator.
    SpiCreator digestRandomFactory = (SpiCreator)drbgFactories.get(FipsModuleLoader.getDefaultRandomConfig());
    // The name follows the same pattern as in the other list, so with a config of CTRDRBG the
    // entry is named "DefaultRandom: CTRDRBG". The creator comes from the map, which makes it a
    // different object from the one passed to the CTRDRBG entry below.
    services.add(new AlgorithmEntry("SecureRandom", new StringBuilder().append("DefaultRandom: ").append(
      FipsModuleLoader.getDefaultRandomConfig()).toString(), digestRandomFactory, new String[] { 
      "DefaultRandom"
    }));

    // The named SecureRandom entries each get their own creator, separate from the map's. For
    // example, HMACDRBG here uses CreatorFactory198, while a DefaultRandom configured as HMACDRBG
    // uses ServiceFactory238. FIPS186PRNG is both a map key and a named entry; FIPS186Random is
    // only a map key.
    services.add(new AlgorithmEntry("SecureRandom", "FIPS186PRNG", new CreatorFactory191()));
    services.add(new AlgorithmEntry("SecureRandom", "FIPS186PRNGXChangeNotice", new CreatorFactory192()));
    services.add(new AlgorithmEntry("SecureRandom", "FIPS186PRNGXChangeNoticeGeneral", new CreatorFactory193()));
    services.add(new AlgorithmEntry("SecureRandom", "FIPS186_PRNG", new CreatorFactory194()));
    services.add(new AlgorithmEntry("SecureRandom", "MD5PRNG", new CreatorFactory195()));
    services.add(new AlgorithmEntry("SecureRandom", "SHA1PRNG", new CreatorFactory196()));
    services.add(new AlgorithmEntry("SecureRandom", "OBFPRNG", new CreatorFactory197()));
    services.add(new AlgorithmEntry("SecureRandom", "HMACDRBG", new CreatorFactory198()));
    services.add(new AlgorithmEntry("SecureRandom", "HMACDRBG128", new CreatorFactory199()));
    services.add(new AlgorithmEntry("SecureRandom", "HMACDRBG192", new CreatorFactory200()));
    services.add(new AlgorithmEntry("SecureRandom", "HMACDRBG256", new CreatorFactory202()));
    services.add(new AlgorithmEntry("SecureRandom", "HASHDRBG", new CreatorFactory203()));
    services.add(new AlgorithmEntry("SecureRandom", "HASHDRBG128", new CreatorFactory204()));
    services.add(new AlgorithmEntry("SecureRandom", "HASHDRBG192", new CreatorFactory205()));
    services.add(new AlgorithmEntry("SecureRandom", "HASHDRBG256", new CreatorFactory206()));
    services.add(new AlgorithmEntry("SecureRandom", "CTRDRBG", new CreatorFactory207()));
    services.add(new AlgorithmEntry("SecureRandom", "CTRDRBG128", new CreatorFactory208()));
    services.add(new AlgorithmEntry("SecureRandom", "CTRDRBG192", new CreatorFactory209()));
    services.add(new AlgorithmEntry("SecureRandom", "CTRDRBG256", new CreatorFactory210()));

    // When FipsModuleLoader.isAndroid() is true, SeederPRNG reuses the DefaultRandom creator, so
    // both entries hold one object, and a null from the map lookup would reach this entry too;
    // otherwise it gets its own SecureRandomFactory211.
    SpiCreator seederRandomCreator = FipsModuleLoader.isAndroid() ? digestRandomFactory : new SecureRandomFactory211();

    services.add(new AlgorithmEntry("SecureRandom", "SeederPRNG", seederRandomCreator));

    // The default list holds the PKCS11 key pair generators, cipher and signatures, but no PKCS11
    // key store, cert store or hardware store; those appear only in
    // buildDigestAndSignatureEntries.
    services.add(new AlgorithmEntry("KeyPairGenerator", "DSAWithPKCS11", new CreatorFactory213()));

    services.add(new AlgorithmEntry("KeyPairGenerator", "RSAWithPKCS11", new CreatorFactory214()));

    services.add(new AlgorithmEntry("Cipher", "RSAWithPKCS11", new CreatorFactory215()));

    services.add(new AlgorithmEntry("Signature", "SHA1withRSAandPKCS11", new CreatorFactory216()));

    services.add(new AlgorithmEntry("Signature", "NONEwithRSAandPKCS11", new CreatorFactory217()));

    services.add(new AlgorithmEntry("Signature", "SHA1withDSAandPKCS11", new CreatorFactory218()));

    // From here to the end, the entries repeat the names and aliases of buildCertificateEntries,
    // but with another set of creator classes.
    services.add(new AlgorithmEntry("KeyStore", "PKCS12", new CreatorFactory219(), new String[] {
      "P12" }));

    services.add(new AlgorithmEntry("KeyStore", "PKCS12Compat", new CreatorFactory220()));

    services.add(new AlgorithmEntry("KeyStore", "CaseExactPKCS12", new CreatorFactory221()));


    services.add(new AlgorithmEntry("CertificateFactory", "X.509", new CreatorFactory225(), new String[] { 
      "X509", "X.509" }));

    // The two cert stores use creator classes of their own, different from those in
    // buildCertificateEntries.
    services.add(new AlgorithmEntry("CertStore", "Collection", new CertStoreFactory226()));

    services.add(new AlgorithmEntry("CertStore", "LDAP", new CertStoreCollectionFactory227()));

    services.add(new AlgorithmEntry("CertPathValidator", "PKIX", new ServiceFactory228()));
    services.add(new AlgorithmEntry("CertPathValidator", "PKIX-SuiteB", new ServiceFactory229()));
    services.add(new AlgorithmEntry("CertPathValidator", "PKIX-SuiteBTLS", new ServiceFactory230()));
    services.add(new AlgorithmEntry("CertPathValidator", "X.509V1", new ServiceFactory231(), new String[] { 
      "X509V1" }));

    // The four path builder entries mirror the four validator entries above, with the same names
    // and the same X509V1 alias.
    services.add(new AlgorithmEntry("CertPathBuilder", "PKIX", new ProviderFactory232()));
    services.add(new AlgorithmEntry("CertPathBuilder", "PKIX-SuiteB", new ServiceFactory233()));
    services.add(new AlgorithmEntry("CertPathBuilder", "PKIX-SuiteBTLS", new ServiceFactory234()));
    services.add(new AlgorithmEntry("CertPathBuilder", "X.509V1", new ServiceFactory236(), new String[] { 
      "X509V1" }));

    // The returned list is stored in the entries field and handed out unchanged by getEntries.
    return services;
  }

  /**
   * Maps each configuration string that has a DefaultRandom creator to that creator. Keys are
   * exact and case-sensitive, since HashMap compares String keys with equals, so a config of
   * hmacdrbg finds nothing. Both lookups cast the result to SpiCreator, so a value of any other
   * type would throw ClassCastException there.
   */
  private static Map buildDrbgFactories()
  {
    // A raw HashMap has no defined iteration order; this class only calls get on it, so the order
    // of the put calls below has no effect.
    Map map = new HashMap();
    map.put("HMACDRBG256", new ServiceFactory237());
    map.put("HMACDRBG", new ServiceFactory238());
    map.put("HMACDRBG128", new ServiceFactory239());
    map.put("HMACDRBG192", new ServiceFactory240());
    map.put("HASHDRBG", new ServiceFactory241());
    map.put("HASHDRBG128", new ServiceFactory242());
    map.put("HASHDRBG192", new ServiceFactory243());
    map.put("HASHDRBG256", new ServiceFactory244());
    map.put("CTRDRBG", new ServiceFactory245());
    map.put("CTRDRBG128", new ServiceFactory247());
    map.put("CTRDRBG192", new ServiceFactory248());
    map.put("CTRDRBG256", new ServiceFactory249());
    // FIPS186Random has a creator here but no named SecureRandom entry, so it is reachable only
    // through the DefaultRandom configuration.
    map.put("FIPS186Random", new ServiceFactory250());
    map.put("FIPS186PRNG", new ServiceFactory251());
    // The map is built once, during class initialisation, and no method in this class changes it
    // afterwards.
    return map;
  }
}
