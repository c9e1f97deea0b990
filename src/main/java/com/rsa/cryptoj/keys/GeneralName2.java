/*
 * Wraps one decoded ASN.1 GeneralName choice, keeping its value node and a type number derived
 * from its tag, and answers name-constraint questions about it. satisfies treats this name as the
 * constraint and the argument as the candidate, dispatching by type to one matcher per supported
 * type; matchesPrincipal applies the directory or mailbox rule to an X500Principal. getValue and
 * toString render the node per type, going through X500Principal for directory names and Asn1Util
 * re-encoding for composite types. Both fields are final and set only in the constructor.
 */
package com.rsa.cryptoj.keys;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import support.text.format.util.MessageUtils;

public class GeneralName2
{
  public static final int TYPE_OTHER_NAME = 0;
  public static final int TYPE_RFC822_NAME = 1;
  public static final int TYPE_DNS_NAME = 2;
  public static final int TYPE_X400_ADDRESS = 3;
  public static final int TYPE_DIRECTORY_NAME = 4;
  public static final int TYPE_EDI_PARTY_NAME = 5;
  public static final int TYPE_URI = 6;
  public static final int TYPE_IP_ADDRESS = 7;
  public static final int TYPE_REGISTERED_ID = 8;
  private final static byte ALL_BITS = -1;
  private final static Pattern URI_PATTERN = Pattern.compile("^(\\p{Alpha}+://)?([^:/]*)(.*)");
  static final public List SUPPORTED_TYPES = createSupportedTypes();
  private final int type;
  private final Asn1Value node;

  public GeneralName2(Asn1Value value) {
    this.type = Asn1Util.toNameType(value.getTagValue().getTag());
    this.node = value;
  }
  
  private boolean matchesRfc822(String value) {
    String str = node.toString();
    if (str.indexOf("@") >= 0) return str.equals(value);
    if (str.startsWith(".")) return value.endsWith(str);
    return value.endsWith("@"+str);
  }
  
  private String extractHost(String name) {
    Matcher match = URI_PATTERN.matcher(name);
    if (match.matches()) return match.group(2);
    return null;
  }
  
  /**
   * The canonical form lets differences that X500Principal normalizes, such as letter case, still
   * compare equal.
   */
  private boolean matchesDirectory(GeneralName2 dName) {
    String wantedDir = getDirectoryName().getName("CANONICAL");
    String testDir = dName.getDirectoryName().getName("CANONICAL");
    return isDirectorySubtree(testDir, wantedDir);
  }

  /**
   * Accepts when wantedDir is empty, equals testDir, or is the trailing RDNs of testDir after a
   * comma. For wanted "o=acme,c=us" (11 chars) and test "cn=bob,o=acme,c=us" (18), sep is 18-11-1
   * = 6, the comma after "cn=bob", so the test passes.
   */
  private static boolean isDirectorySubtree(String testDir, String wantedDir) {
    if (wantedDir.length() == 0 || testDir.equals(wantedDir)) return true;
    int sep = testDir.length() - wantedDir.length() - 1;
    if (sep < 0 || testDir.charAt(sep) != ',' || !testDir.endsWith(wantedDir)) return false;
    int backslashes = 0;
    // An odd run of backslashes escapes the comma inside an attribute value, so cn=a\,o=acme,c=us
    // is not under o=acme,c=us.
    for (int i = sep - 1; i >= 0 && testDir.charAt(i) == '\\'; i--) backslashes++;
    return backslashes % 2 == 0;
  }

  private boolean matchesRfc822Name(GeneralName2 gName) {
    return matchesRfc822(gName.node.toString());
  }
    
  private boolean matchesDnsName(GeneralName2 gName) {
    String wantedName = node.toString().toLowerCase();
    String testName = gName.node.toString().toLowerCase();
    String domain = wantedName.startsWith(".") ? wantedName : MessageUtils.concat(".", wantedName);
    boolean matchAnyHost = testName.endsWith(domain);
    return testName.equals(wantedName) || matchAnyHost;
  }
    
  /**
   * Only the hosts are compared, so scheme, port and path never matter; a leading '.' on the
   * wanted host accepts any test host ending in it, otherwise the hosts must be equal, case
   * included.
   */
  private boolean matchesUri(GeneralName2 uri) {
    String wantedHost = extractHost(node.toString());
    String testHost = extractHost(uri.node.toString());
    if (wantedHost == null || testHost == null) return false;
    if (wantedHost.startsWith(".")) return testHost.endsWith(wantedHost);
    return wantedHost.equals(testHost);
  }
    
  private boolean matchesIpAddress(GeneralName2 ipAddress) {
    if (equals(ipAddress)) return true;
    byte[] wanted = ((Asn1OctetString)node).getBytes();
    byte[] test = ((Asn1OctetString)ipAddress.node).getBytes();
    int useBits1 = 0;
    int useBits2 = 0;
    byte[] inverse1 = new byte[16];
    byte[] inverse2 = new byte[16];
    // Accepted lengths are 4 or 16 address bytes, optionally followed by an equal-length mask; any
    // other length returns false. inverse1 holds the wanted mask inverted, marking the free host
    // bits; a bare wanted address leaves it all 0s, so every bit must be equal.
    switch (wanted.length) {
      case 32: // IPv6 address followed by its mask
      case 8:  // IPv4 address followed by its mask
        int half1 = wanted.length/2;
        for (int i = 0; i < half1; i++) {
          inverse1[i] = (byte)~(wanted[half1+i]);
        }
        useBits1 = half1;
        break;
      case 16: // use all of the IPv6
        useBits1 = wanted.length;
        break;
      case 4:  // use the entire IPv4
        useBits1 = wanted.length;
        break;
      default: return false;
    }
    // inverse2 holds the test mask as it is; a bare test address counts as a full mask of 1s, a
    // single host. Unequal useBits, IPv4 against IPv6, never match.
    switch (test.length) {
      case 32: // IPv6 address followed by its mask: take the mask half
      case 8:  // IPv4 address followed by its mask: take the mask half
        int half2 = test.length/2;
        System.arraycopy(test, half2, inverse2, 0, half2);
        useBits2 = half2;
        break;
      case 16: // use all of the IPv6
      case 4:  // use the entire IPv4
        // set all of the mask bits to 1s.
        useBits2 = test.length;
        for (int i = 0; i < useBits2; i++) {
          inverse2[i] = ALL_BITS;
        }
        break;
      default: return false;
    }
    if (useBits1 != useBits2) return false;
    byte[] range1 = inverse2;
    byte[] range2 = inverse1;
    byte[] network1 = test;
    byte[] network2 = wanted;
    int useBits = useBits1;
    for (int i = 0; i < useBits; i++) {
      if ((network1[i] & ~range2[i]) != (network2[i] & ~range2[i])) return false;
      if ((range1[i] | range2[i]) != ALL_BITS) return false;
    }
    return true;
  }
  
  /**
   * Lists the same five types that satisfies handles; for any other type satisfies throws.
   */
  private static List createSupportedTypes() {
    return Collections.unmodifiableList(
      Arrays.asList(new Integer[]
        {
          new Integer(TYPE_RFC822_NAME),
          new Integer(TYPE_DNS_NAME),
          new Integer(TYPE_DIRECTORY_NAME),
          new Integer(TYPE_URI),
          new Integer(TYPE_IP_ADDRESS),
        }
      )
    );
  }

  public int getType() {
    return type;
  }
  
  /**
   * The attempt's own type is not checked here; each matcher reads the attempt's node as the same
   * kind of name as this one.
   */
  public boolean satisfies(GeneralName2 attempt) {
    switch (type) {
      case TYPE_RFC822_NAME: return matchesRfc822Name(attempt);
      case TYPE_DNS_NAME: return matchesDnsName(attempt);
      case TYPE_DIRECTORY_NAME: return matchesDirectory(attempt);
      case TYPE_URI: return matchesUri(attempt);
      case TYPE_IP_ADDRESS: return matchesIpAddress(attempt);
      default: throw new ExtensionException("Name type is not supported for constraint checking");
    }
  }
  
  /**
   * For any non-directory type, the principal's DER is decoded as a Name and its attributes are
   * searched for an emailAddress, whose IA5 text goes through the mailbox rule; with no such
   * attribute the result is false.
   */
  public boolean matchesPrincipal(X500Principal principal) {
    if (type == TYPE_DIRECTORY_NAME) {
      String wantedDir = getDirectoryName().getName("CANONICAL");
      String testDir = principal.getName("CANONICAL");
      return isDirectorySubtree(testDir, wantedDir);
    } else {
      Asn1Value value;
      value = Asn1Util.decode(
        "Name",
        principal.getEncoded(),
        0
      );
      // look for an e-mail attribute in the principal's relative distinguished names
      for (int i1 = 0; i1 < value.size(); i1++) {
        Asn1Value value2;
        value2 = value.elementAt(i1);
        for (int i2 = 0; i2 < value2.size(); i2++) {
          Asn1Value value3;
          value3 = value2.elementAt(i2);
          ObjectIdentifier2 type = (ObjectIdentifier2)value3.withName("type");
          if (type.equals(ObjectIdentifier.EMAIL_ADDRESS.getContentType())) {
            AnyValue value4;
            value4 = (AnyValue)value3.withName("value");
            Asn1Value value5;
            value5 = Asn1Util.decode(
              CharacterStringType.IA5,
              value4.getEncodedCopy(),
              0
            );
            String str = value5.toString();
            // Only the first email attribute found is tested; later ones are never examined.
            return matchesRfc822(str);
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Re-encoded on every call; X500Principal throws IllegalArgumentException if the remaining bytes
   * are not a valid Name encoding.
   */
  public X500Principal getDirectoryName() {
    ByteBuffer buf = ByteBuffer.wrap(Asn1Util.encode(node));
    // drop the outer tag so only the Name encoding remains
    Asn1Util.skipHeader(buf);
    byte[] rawName = new byte[buf.remaining()];
    buf.get(rawName);
    return new X500Principal(rawName);
  }

  /**
   * RFC 822, DNS, URI, registered ID, directory and IP types return a String, the other three
   * return DER bytes, and an ExtensionException, such as a bad IP length, surfaces as an
   * Asn1Exception with the same message.
   */
  public Object getValue() {
    try {
      switch (type) {
        case TYPE_RFC822_NAME:
        case TYPE_DNS_NAME:
        case TYPE_URI:
        case TYPE_REGISTERED_ID: return node.toString();
        case TYPE_DIRECTORY_NAME: return getDirectoryName().getName("RFC2253");
        case TYPE_IP_ADDRESS: return formatIpAddress();
        case TYPE_OTHER_NAME: return encodeOtherName();
        case TYPE_X400_ADDRESS: return encodeX400Address();
        case TYPE_EDI_PARTY_NAME: return encodeEdiPartyName();
        default: throw new Asn1Exception("Invalid General Name");
      }
    } catch (ExtensionException x) {
      throw new Asn1Exception(x.getMessage());
    }
  }
  
  /**
   * Builds a fresh AnotherName from the node's two named parts and returns its encoding; the
   * x400Address and ediPartyName encoders follow the same pattern.
   */
  public byte[] encodeOtherName() {
    return Asn1Util.encode(Asn1Util.build(
      "AnotherName",
      new Object[]
      {
        node.withName("type-id"),
        node.withName("value"),
      }
    ));
  }

  public byte[] encodeX400Address() {
    return Asn1Util.encode(Asn1Util.build(
      "ORAddress",
      new Object[]
      {
        node.withName("built-in-standard-attributes"),
        node.withName("built-in-domain-defined-attributes"),
        node.withName("extension-attributes"),
      }
    ));
  }
  
  /**
   * Directory names compare as X500Principal objects, so equal names with different encodings are
   * equal.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof GeneralName2)) return false;
    GeneralName2 name = (GeneralName2) o;
    if (type != name.type) return false;
    if (type == GeneralName2.TYPE_DIRECTORY_NAME) {
      return getDirectoryName().equals(name.getDirectoryName());
    }
    return node.equals(name.node);
  }

  public byte[] encodeEdiPartyName() {
    return Asn1Util.encode(Asn1Util.build(
      "EDIPartyName",
      new Object[]
      {
        node.withName("nameAssigner"),
        node.withName("partyName"),
      }
    ));
  }

  /**
   * Bytes are masked with 0xff so a stored -64 prints as 192; IPv6 prints eight two-byte hex
   * groups with no zero compression, and any other length, masked forms included, throws.
   */
  public String formatIpAddress() {
    byte[] data = ((Asn1OctetString)node).getBytesCopy();
    StringBuffer sb = new StringBuffer();
    if (data.length == 4) {
      sb.append(data[0]&0xff);
      sb.append(".");
      sb.append(data[1]&0xff);
      sb.append(".");
      sb.append(data[2]&0xff);
      sb.append(".");
      sb.append(data[3]&0xff);
    } else if (data.length == 16) {
      for (int i = 0; i < 16; i+=2) {
        sb.append(ByteUtil.toHex(data, i, 2));
        if (i != 14) {
          sb.append(":");
        }
      }
    } else {
      throw new ExtensionException("Invalid IPAddress");
    }
    return sb.toString();
  }

  public boolean isSupported() {
    return SUPPORTED_TYPES.contains(type);
  }

  @Override
  public int hashCode() {
    return node.hashCode()^type;
  }
  
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    String rhs;
    switch (type) {
      case TYPE_RFC822_NAME:
        sb.append(node.toString());
        rhs = " (rfc822)";
        break;
      case TYPE_DNS_NAME: 
        sb.append(node.toString());
        rhs = " (dNSName)";
        break;
      case TYPE_URI: 
        sb.append(node.toString());
        rhs = " (uri)";
        break;
      case TYPE_REGISTERED_ID:
        sb.append(node.toString());
        rhs = " (registeredID)";
        break;
      case TYPE_DIRECTORY_NAME:
        sb.append(getDirectoryName().getName("RFC2253"));
        rhs = " (directoryName)";
        break;
      case TYPE_IP_ADDRESS: 
        // a malformed address is reported as text instead of failing
        rhs = "Invalid IP Address";
        try {
          sb.append(formatIpAddress());
          sb.append(" (ipAddress)");
          return sb.toString();
        } catch (ExtensionException x) {
          // Leaves sb empty, so the result is just "Invalid IP Address" with no type suffix.
          break;
        }
      case TYPE_OTHER_NAME:
        sb.append(ByteUtil.toHexString(encodeOtherName()));
        rhs = " (otherName)";
        break;
      case TYPE_X400_ADDRESS:
        sb.append(ByteUtil.toHexString(encodeX400Address()));
        rhs = " (x400Address)";
        break;
      case TYPE_EDI_PARTY_NAME:
        sb.append(ByteUtil.toHexString(encodeEdiPartyName()));
        rhs = " (ediPartyName)";
        break;
      default:
        return null;
    }
    sb.append(rhs);
    return sb.toString();
  }    
}
