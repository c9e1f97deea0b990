/*
 * Defines the callback that decodes one request control's value into a ControlsSpec; CrmfCodec
 * chooses the callback by object identifier.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.crmf.ControlsSpec;

abstract interface ControlHandler
{
  public abstract void applyControl(AnyValue paramAnyValue, ControlsSpec paramControlsSpec, SecurityContext paramSecurityContext)
    throws CertRequestException;
}
