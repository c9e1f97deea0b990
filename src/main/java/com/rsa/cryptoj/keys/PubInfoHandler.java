/*
 * Decodes the publication-information control. Action 0 clears publication with no list, action 1
 * enables it with an optional list of methods and locations, and any other action is rejected.
 * Method numbers index CrmfCodec.pubMethods after a range check.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.crmf.ControlsSpec;

import java.util.ArrayList;
import java.util.List;

final class PubInfoHandler
  implements ControlHandler
{
  @Override
  public void applyControl(AnyValue attributeValue, ControlsSpec controlsSpec, SecurityContext secCtx)
    throws CertRequestException
  {
    try
    {
      Asn1Value pubInfoValue =Asn1Util.decode(
              "PKIPublicationInfo", attributeValue.getEncodedCopy());

      int pubInfoAction = 
        ((Asn1Integer)pubInfoValue.elementAt(0)).intValue();

      List pubInfos = null;

      // Action 0 ignores any info sequence that follows.
      if (pubInfoAction == 0) {
        controlsSpec.setPublicationInformation(false, null);
      }
      else
      {
        if (((Asn1Integer)pubInfoValue.elementAt(0)).intValue() != 1)
        {
          throw new CertRequestException("Invalid CRMF Publication Information Control encoding.");
        }

        Asn1Value infoSequence = pubInfoValue.elementAt(1);

        // An absent sequence leaves pubInfos null, so the spec receives true with no list; this
        // matches what encodeControls writes for a null list.
        if (infoSequence != null)
        {
          pubInfos = new ArrayList();

          for (int i = 0; i < infoSequence.size(); i++)
          {
            Asn1Value pubInfoSeq = infoSequence.elementAt(i);
            Asn1Integer pubMethodInt = (Asn1Integer)pubInfoSeq.elementAt(0);
            Asn1Value pubLocSeq = pubInfoSeq.elementAt(1);

            int pubMethodNum = pubMethodInt.intValue();

            // The range comes from PubMethod.values(). If that holds four entries, 4 and -1 are
            // rejected here while 3 selects the last table entry.
            if ((pubMethodNum < 0) || (pubMethodNum >= ControlsSpec.PubMethod.values().length))
            {
              throw new CertRequestException("Invalid CRMF Publication Information Control encoding.");
            }

            // A location is optional; when present, its element is re-encoded to build a
            // GeneralName.
            if (pubLocSeq == null) {
              pubInfos.add(new ControlsSpec.SinglePubInfo(CrmfCodec.pubMethods[pubMethodNum]));
            }
            else
            {
              pubInfos.add(new ControlsSpec.SinglePubInfo(
                              CrmfCodec.pubMethods[pubMethodNum], 
                              new GeneralName(Asn1Util.encode(pubLocSeq))));
            }
          }
        }
        controlsSpec.setPublicationInformation(true, pubInfos);
      }
    } catch (Asn1Exception ae) {
      throw new CertRequestException("Could not decode CRMF Publication Information Control");
    }
  }
}
