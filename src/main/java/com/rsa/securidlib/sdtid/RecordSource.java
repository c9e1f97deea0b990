package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.xml.XmlCodec;

import java.util.Vector;

/**
 * A parsed token file that values can be looked up in.
 */
public interface RecordSource extends XmlCodec {

    /**
     * Collects a {@link ConfigEntry} for every leaf element under the named
     * elements; MAC elements are left out unless all is set.
     */
    public Vector query(String prefix, String[] names, boolean all) throws InvalidParameterException;

    /**
     * The trimmed text of the first element with the given name, or null.
     */
    public default String query(String name) {
        // This default delegates to encode from XmlCodec, so the implementation's encode decides
        // the result for every single-name lookup.
        return encode(name);
    }
}
