/*
 * Builds five static lookup maps once, at class load, each mapping an identifier's content type to
 * a shared constant, and stores them in a list whose position is the registry index. find and
 * findByName look a type up in one chosen map and fall back to a fresh identifier on a miss.
 * Registry 3 is filled partly through register, which also records the constant in
 * registeredTypes, the only collection isRegistered consults. Several constants appear in more
 * than one registry, so the same type can resolve through different indexes.
 */
package com.rsa.cryptoj.keys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The registry maps content types to well-known ObjectIdentifier2 constants, grouped into numbered
 * registries.
 */
public class NameTypeRegistry
{
  /**
   * Each index is a position in registries; REGISTRY_INDEX_MAX is the last valid index, 4, not a
   * count.
   */
  public final static int REGISTRY_INDEX_0 = 0;
  public final static int REGISTRY_INDEX_1 = 1;
  public final static int REGISTRY_INDEX_2 = 2;
  public final static int REGISTRY_INDEX_3 = 3;
  public final static int REGISTRY_INDEX_4 = 4;
  public final static int REGISTRY_INDEX_MAX = 4;
  /**
   * These maps are keyed by ObjectIdentifier2, so lookups depend on that class's equals and hashCode.
   * The shown code fills them only during static initialization.
   */
  private final static Map registryA = new HashMap();
  private final static Map registryB = new HashMap();
  private final static Map registryC = new HashMap();
  private final static Map registryD = new HashMap();
  private final static Map registryE = new HashMap();
  /**
   * Holds only the constants passed to register, in call order, and is searched linearly with
   * equals.
   */
  private final static List registeredTypes = new ArrayList();
  /**
   * 5 is only the initial capacity; the list's size grows from 0 as each init method adds its map.
   */
  private final static List registries = new ArrayList(5);

  static {
    // The order is required: each init method calls registries.add(index, map), which accepts an
    // index only up to the current size, so running initRegistry2 before initRegistry1 would throw
    // IndexOutOfBoundsException. The block also relies on the map fields above being initialized
    // first, which their textual position guarantees.
    initRegistry0();
    initRegistry1();
    initRegistry2();
    initRegistry3();
    initRegistry4();
  }

  /**
   * An unknown type yields a fresh ObjectIdentifier2 built from the type with the flag true. It is
   * not stored, so repeated misses return distinct instances. An index outside
   * 0..REGISTRY_INDEX_MAX throws IndexOutOfBoundsException.
   */
  public static ObjectIdentifier2 find(int registryIndex, ObjectIdentifier2 type) {
    // The cast holds because every element added to registries is one of the five maps.
    Map registry = (Map)registries.get(registryIndex);
    // Keys are content types while values are the constants, so find(0, C.getContentType())
    // returns the constant C itself when C is in registry 0.
    ObjectIdentifier2 result = (ObjectIdentifier2)registry.get(type);
    if (result == null)
    {
      result = new ObjectIdentifier2(type, true);
    }
    return result;
  }

  /**
   * A name is wrapped as an ObjectIdentifier2 and looked up with the same fallback as find().
   */
  public static ObjectIdentifier2 findByName(int registryIndex, String name)
  {
    return find(registryIndex, new ObjectIdentifier2(name));
  }

  private static void initRegistry0()
  {
    // Registry 0 ends with 20 distinct constants plus seven alias keys, 27 keys in all if the
    // content types differ.
    registryA.put(ObjectIdentifier.REGISTRY0_OID_1.getContentType(), ObjectIdentifier.REGISTRY0_OID_1);
    registryA.put(ObjectIdentifier.REGISTRY0_OID_2.getContentType(), ObjectIdentifier.REGISTRY0_OID_2);
    registryA.put(ObjectIdentifier.REGISTRY0_OID_3.getContentType(), ObjectIdentifier.REGISTRY0_OID_3);
    registryA.put(ObjectIdentifier.REGISTRY0_OID_4.getContentType(), ObjectIdentifier.REGISTRY0_OID_4);
    registryA.put(ObjectIdentifier.REGISTRY0_OID_5.getContentType(), ObjectIdentifier.REGISTRY0_OID_5);
    registryA.put(ObjectIdentifier.REGISTRY0_OID_6.getContentType(), ObjectIdentifier.REGISTRY0_OID_6);
    registryA.put(ObjectIdentifier.REGISTRY0_OID_7.getContentType(), ObjectIdentifier.REGISTRY0_OID_7);
    registryA.put(ObjectIdentifier.REGISTRY0_OID_8.getContentType(), ObjectIdentifier.REGISTRY0_OID_8);
    registryA.put(ObjectIdentifier.REGISTRY0_OID_9.getContentType(), ObjectIdentifier.REGISTRY0_OID_9);
    registryA.put(ObjectIdentifier.REGISTRY0_OID_10.getContentType(), ObjectIdentifier.REGISTRY0_OID_10);
    registryA.put(ObjectIdentifier.REGISTRY0_OID_11.getContentType(), ObjectIdentifier.REGISTRY0_OID_11);
    registryA.put(ObjectIdentifier.REGISTRY0_OID_12.getContentType(), ObjectIdentifier.REGISTRY0_OID_12);
    registryA.put(ObjectIdentifier.REGISTRY0_OID_13.getContentType(), ObjectIdentifier.REGISTRY0_OID_13);
    registryA.put(ObjectIdentifier.REGISTRY0_OID_14.getContentType(), ObjectIdentifier.REGISTRY0_OID_14);
    registryA.put(ObjectIdentifier.REGISTRY0_OID_15.getContentType(), ObjectIdentifier.REGISTRY0_OID_15);
    registryA.put(ObjectIdentifier.REGISTRY0_OID_16.getContentType(), ObjectIdentifier.REGISTRY0_OID_16);
    registryA.put(ObjectIdentifier.REGISTRY0_OID_17.getContentType(), ObjectIdentifier.REGISTRY0_OID_17);
    registryA.put(ObjectIdentifier.REGISTRY0_OID_18.getContentType(), ObjectIdentifier.REGISTRY0_OID_18);
    registryA.put(ObjectIdentifier.REGISTRY0_OID_19.getContentType(), ObjectIdentifier.REGISTRY0_OID_19);
    // these identifiers all resolve to the same entry
    registryA.put(ObjectIdentifier.REGISTRY0_ALIAS_1.getContentType(), ObjectIdentifier.REGISTRY0_OID_19);
    registryA.put(ObjectIdentifier.REGISTRY0_ALIAS_2.getContentType(), ObjectIdentifier.REGISTRY0_OID_19);
    registryA.put(ObjectIdentifier.REGISTRY0_ALIAS_3.getContentType(), ObjectIdentifier.REGISTRY0_OID_19);
    registryA.put(ObjectIdentifier.REGISTRY0_ALIAS_4.getContentType(), ObjectIdentifier.REGISTRY0_OID_19);
    registryA.put(ObjectIdentifier.REGISTRY0_ALIAS_5.getContentType(), ObjectIdentifier.REGISTRY0_OID_19);
    registryA.put(ObjectIdentifier.REGISTRY0_ALIAS_6.getContentType(), ObjectIdentifier.REGISTRY0_OID_19);
    registryA.put(ObjectIdentifier.REGISTRY0_ALIAS_7.getContentType(), ObjectIdentifier.REGISTRY0_OID_19);
    // Put order matters only for equal keys: a later put replaces the earlier value for that key.
    registryA.put(ObjectIdentifier.REGISTRY0_OID_20.getContentType(), ObjectIdentifier.REGISTRY0_OID_20);
    // Adding at index 0 works only while the list is empty, so this method must run first.
    registries.add(REGISTRY_INDEX_0, registryA);
  }

  /**
   * Compares against the constants themselves rather than their content types, so a constant put
   * directly into registry 3 without register gives false here, though find(3, ...) still resolves
   * it.
   */
  public static boolean isRegistered(ObjectIdentifier2 objid) {
    return registeredTypes.contains(objid);
  }

  /**
   * Registry 1 reuses REGISTRY0_OID_1 and REGISTRY0_OID_8 beside its own two, so those types
   * resolve to the same instances through index 0 or 1.
   */
  private static void initRegistry1()
  {
    registryB.put(ObjectIdentifier.REGISTRY0_OID_1.getContentType(), ObjectIdentifier.REGISTRY0_OID_1);
    registryB.put(ObjectIdentifier.REGISTRY0_OID_8.getContentType(), ObjectIdentifier.REGISTRY0_OID_8);
    registryB.put(ObjectIdentifier.REGISTRY1_OID_1.getContentType(), ObjectIdentifier.REGISTRY1_OID_1);
    registryB.put(ObjectIdentifier.REGISTRY1_OID_2.getContentType(), ObjectIdentifier.REGISTRY1_OID_2);
    // Requires registry 0 already at index 0.
    registries.add(REGISTRY_INDEX_1, registryB);
  }

  /**
   * Each call updates both registryD and registeredTypes; a second call with the same constant
   * would leave one map entry but two list entries.
   */
  private static void register(ObjectIdentifier2 objid)
  {
    registryD.put(objid.getContentType(), objid);
    registeredTypes.add(objid);
  }

  /**
   * The same four constants are also put into registry 4, so both index 2 and index 4 resolve
   * them.
   */
  private static void initRegistry2()
  {
    registryC.put(ObjectIdentifier.REGISTRY2_OID_1.getContentType(), ObjectIdentifier.REGISTRY2_OID_1);
    registryC.put(ObjectIdentifier.REGISTRY2_OID_2.getContentType(), ObjectIdentifier.REGISTRY2_OID_2);
    registryC.put(ObjectIdentifier.REGISTRY2_OID_3.getContentType(), ObjectIdentifier.REGISTRY2_OID_3);
    registryC.put(ObjectIdentifier.REGISTRY2_OID_4.getContentType(), ObjectIdentifier.REGISTRY2_OID_4);
    // Index 2 needs the list size to be exactly 2 at this point.
    registries.add(REGISTRY_INDEX_2, registryC);
  }

  /**
   * Registry 3 gets 18 constants through register, then 52 content-type entries that bypass
   * registeredTypes.
   */
  private static void initRegistry3()
  {
    register(ObjectIdentifier.REGISTRY3_REGISTERED_1);
    register(ObjectIdentifier.REGISTRY3_REGISTERED_2);
    register(ObjectIdentifier.REGISTRY3_REGISTERED_3);
    register(ObjectIdentifier.REGISTRY3_REGISTERED_4);
    register(ObjectIdentifier.REGISTRY3_REGISTERED_5);
    register(ObjectIdentifier.REGISTRY3_REGISTERED_6);
    register(ObjectIdentifier.REGISTRY3_REGISTERED_7);
    register(ObjectIdentifier.REGISTRY3_REGISTERED_8);
    register(ObjectIdentifier.REGISTRY3_REGISTERED_9);
    register(ObjectIdentifier.REGISTRY3_REGISTERED_10);
    register(ObjectIdentifier.REGISTRY3_REGISTERED_11);
    register(ObjectIdentifier.REGISTRY3_REGISTERED_12);
    register(ObjectIdentifier.REGISTRY3_REGISTERED_13);
    register(ObjectIdentifier.REGISTRY3_REGISTERED_14);
    register(ObjectIdentifier.REGISTRY3_REGISTERED_15);
    register(ObjectIdentifier.REGISTRY3_REGISTERED_16);
    register(ObjectIdentifier.REGISTRY3_REGISTERED_17);
    register(ObjectIdentifier.REGISTRY3_REGISTERED_18);
    // If a content type below equaled one registered above, this put would replace that map value
    // while registeredTypes kept the earlier constant.
    registryD.put(ObjectIdentifier.REGISTRY3_OID_1.getContentType(), ObjectIdentifier.REGISTRY3_OID_1);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_2.getContentType(), ObjectIdentifier.REGISTRY3_OID_2);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_3.getContentType(), ObjectIdentifier.REGISTRY3_OID_3);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_4.getContentType(), ObjectIdentifier.REGISTRY3_OID_4);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_5.getContentType(), ObjectIdentifier.REGISTRY3_OID_5);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_6.getContentType(), ObjectIdentifier.REGISTRY3_OID_6);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_7.getContentType(), ObjectIdentifier.REGISTRY3_OID_7);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_8.getContentType(), ObjectIdentifier.REGISTRY3_OID_8);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_9.getContentType(), ObjectIdentifier.REGISTRY3_OID_9);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_10.getContentType(), ObjectIdentifier.REGISTRY3_OID_10);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_11.getContentType(), ObjectIdentifier.REGISTRY3_OID_11);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_12.getContentType(), ObjectIdentifier.REGISTRY3_OID_12);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_13.getContentType(), ObjectIdentifier.REGISTRY3_OID_13);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_14.getContentType(), ObjectIdentifier.REGISTRY3_OID_14);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_15.getContentType(), ObjectIdentifier.REGISTRY3_OID_15);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_16.getContentType(), ObjectIdentifier.REGISTRY3_OID_16);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_17.getContentType(), ObjectIdentifier.REGISTRY3_OID_17);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_18.getContentType(), ObjectIdentifier.REGISTRY3_OID_18);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_19.getContentType(), ObjectIdentifier.REGISTRY3_OID_19);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_20.getContentType(), ObjectIdentifier.REGISTRY3_OID_20);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_21.getContentType(), ObjectIdentifier.REGISTRY3_OID_21);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_22.getContentType(), ObjectIdentifier.REGISTRY3_OID_22);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_23.getContentType(), ObjectIdentifier.REGISTRY3_OID_23);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_24.getContentType(), ObjectIdentifier.REGISTRY3_OID_24);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_25.getContentType(), ObjectIdentifier.REGISTRY3_OID_25);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_26.getContentType(), ObjectIdentifier.REGISTRY3_OID_26);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_27.getContentType(), ObjectIdentifier.REGISTRY3_OID_27);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_28.getContentType(), ObjectIdentifier.REGISTRY3_OID_28);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_29.getContentType(), ObjectIdentifier.REGISTRY3_OID_29);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_30.getContentType(), ObjectIdentifier.REGISTRY3_OID_30);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_31.getContentType(), ObjectIdentifier.REGISTRY3_OID_31);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_32.getContentType(), ObjectIdentifier.REGISTRY3_OID_32);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_33.getContentType(), ObjectIdentifier.REGISTRY3_OID_33);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_34.getContentType(), ObjectIdentifier.REGISTRY3_OID_34);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_35.getContentType(), ObjectIdentifier.REGISTRY3_OID_35);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_36.getContentType(), ObjectIdentifier.REGISTRY3_OID_36);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_37.getContentType(), ObjectIdentifier.REGISTRY3_OID_37);

    registryD.put(ObjectIdentifier.REGISTRY3_OID_38.getContentType(), ObjectIdentifier.REGISTRY3_OID_38);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_39.getContentType(), ObjectIdentifier.REGISTRY3_OID_39);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_40.getContentType(), ObjectIdentifier.REGISTRY3_OID_40);
    // Repeating the same key and value leaves the map as it was.
    registryD.put(ObjectIdentifier.REGISTRY3_OID_40.getContentType(), ObjectIdentifier.REGISTRY3_OID_40);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_41.getContentType(), ObjectIdentifier.REGISTRY3_OID_41);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_42.getContentType(), ObjectIdentifier.REGISTRY3_OID_42);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_43.getContentType(), ObjectIdentifier.REGISTRY3_OID_43);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_44.getContentType(), ObjectIdentifier.REGISTRY3_OID_44);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_45.getContentType(), ObjectIdentifier.REGISTRY3_OID_45);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_46.getContentType(), ObjectIdentifier.REGISTRY3_OID_46);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_47.getContentType(), ObjectIdentifier.REGISTRY3_OID_47);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_48.getContentType(), ObjectIdentifier.REGISTRY3_OID_48);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_49.getContentType(), ObjectIdentifier.REGISTRY3_OID_49);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_50.getContentType(), ObjectIdentifier.REGISTRY3_OID_50);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_51.getContentType(), ObjectIdentifier.REGISTRY3_OID_51);
    registryD.put(ObjectIdentifier.REGISTRY3_OID_52.getContentType(), ObjectIdentifier.REGISTRY3_OID_52);
    // Index 3 requires registries 0 to 2 in place; the register calls above write to registryD
    // directly, so they do not depend on this add.
    registries.add(REGISTRY_INDEX_3, registryD);
  }

  /**
   * Registry 4 holds its five own constants plus the four of registry 2.
   */
  private static void initRegistry4()
  {
    registryE.put(ObjectIdentifier.REGISTRY4_OID_1.getContentType(), ObjectIdentifier.REGISTRY4_OID_1);
    registryE.put(ObjectIdentifier.REGISTRY4_OID_2.getContentType(), ObjectIdentifier.REGISTRY4_OID_2);
    registryE.put(ObjectIdentifier.REGISTRY4_OID_3.getContentType(), ObjectIdentifier.REGISTRY4_OID_3);
    registryE.put(ObjectIdentifier.REGISTRY4_OID_4.getContentType(), ObjectIdentifier.REGISTRY4_OID_4);
    registryE.put(ObjectIdentifier.REGISTRY4_OID_5.getContentType(), ObjectIdentifier.REGISTRY4_OID_5);
    registryE.put(ObjectIdentifier.REGISTRY2_OID_1.getContentType(), ObjectIdentifier.REGISTRY2_OID_1);
    registryE.put(ObjectIdentifier.REGISTRY2_OID_2.getContentType(), ObjectIdentifier.REGISTRY2_OID_2);
    registryE.put(ObjectIdentifier.REGISTRY2_OID_3.getContentType(), ObjectIdentifier.REGISTRY2_OID_3);
    registryE.put(ObjectIdentifier.REGISTRY2_OID_4.getContentType(), ObjectIdentifier.REGISTRY2_OID_4);
    // After this add the list holds five maps, at indexes 0 to REGISTRY_INDEX_MAX.
    registries.add(REGISTRY_INDEX_4, registryE);
  }
}
