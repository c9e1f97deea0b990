/*
 * Builds hash codes incrementally: each add method multiplies the running value by 11 and adds a
 * value derived from its argument, so callers start from SEED and chain calls in a fixed field
 * order. Arrays, collections and maps are folded by delegating element by element to addObject and
 * addInt. The arithmetic wraps silently on int overflow.
 */
package com.rsa.cryptoj.keys;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class HashCodes {

    public static final int SEED = 7;
    private static final int MULTIPLIER = 11;

    private static int scramble(int partialHashCode)
    {
        return MULTIPLIER * partialHashCode;
    }

    public static int addChar(int partialHashCode, char charVal)
    {
        return scramble(partialHashCode) + charVal;
    }

    public static int addDouble(int partialHashCode, double doubleVal)
    {
        return addLong(partialHashCode, Double.doubleToLongBits(doubleVal));
    }

    public static int addFloat(int partialHashCode, float floatVal)
    {
        return addInt(partialHashCode, Float.floatToIntBits(floatVal));
    }

    public static int addInt(int partialHashCode, int intVal)
    {
        return scramble(partialHashCode) + intVal;
    }

    public static int addLong(int partialHashCode, long longVal)
    {
        // Folds the high 32 bits into the low ones, as Long.hashCode does; doubles and floats
        // reach here or addInt through their raw bit patterns.
        return scramble(partialHashCode) + (int) (longVal ^ (longVal >>> 32));
    }

    public static int addObject(int partialHashCode, Object objectVal)
    {
        // Null adds 0 and so still multiplies the running value, whereas an empty array returns it
        // unchanged; from 7, null gives 77 and an empty array gives 7.
        if(objectVal == null)
            return addInt(partialHashCode, 0);

        int result = partialHashCode;
        if(isArray2(objectVal))
        {
            // Elements, including primitives boxed by Array.get and nested arrays, are added in
            // index order by recursion, so arrays are hashed by content.
            for(int i = 0; i < Array.getLength(objectVal); i++)
            {
                Object arrayItem = Array.get(objectVal, i);

                result = addObject(result, arrayItem);
            }
        } else
        {
            result = addInt(result, objectVal.hashCode());
        }
        return result;
    }
public static int addCollection(int partialHashCode, Collection collection)
    {
        if(collection == null)
            return addInt(partialHashCode, 0);
        int result = partialHashCode;
        Iterator i;
        Object item;
        for(i = collection.iterator(); i.hasNext(); result = addObject(result, item))
            item = i.next();

        return result;
    }

    public static int addMap(int partialHashCode, Map map)
    {
        if(map == null)
            return addInt(partialHashCode, 0);
        // Entries are combined by summation, so the result does not depend on iteration order;
        // each value is hashed afresh from SEED, the key contributes its plain hashCode, and a
        // null key counts as 0.
        int hash = 0;
        for(Iterator i = map.entrySet().iterator(); i.hasNext();)
        {
            java.util.Map.Entry entry = (java.util.Map.Entry)i.next();
            int key = entry.getKey() != null ? entry.getKey().hashCode() : 0;
            int value = addObject(SEED, entry.getValue());
            hash += key ^ value;
        }

        return addInt(partialHashCode, hash);
    }

    public static int addBoolean(int partialHashCode, boolean booleanVal)
    {
        return scramble(partialHashCode) + (booleanVal ? 1 : 0);
    }

    private static boolean isArray2(Object objectVal)
    {
        return objectVal.getClass().isArray();
    }
}
