/*
 * Type for the request objects that provision parses; it adds nothing to XmlCodec.
 */
package com.rsa.ctkip.provision;

import com.rsa.securidlib.xml.XmlCodec;

public abstract interface ProvisioningRequest
  extends XmlCodec
{
}
