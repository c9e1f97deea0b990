/*
 * Parses a CMP error response body. Element 0 gives the status info, optional element 1 the error
 * code, and optional element 2 a sequence of detail strings. Absent parts leave errorCode at -1
 * and errorDetails null, and toString then omits them.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.cmp.CMPMessage;
import com.rsa.jsafe.cert.cmp.ErrorMessage;
import com.rsa.jsafe.cert.cmp.StatusInfo;

import support.text.format.util.MessageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ErrorMessageImpl extends BaseCmpResponse implements ErrorMessage {

    /**
     * -1 stands for "no code given", so a server that sends -1 looks the same as one that sends
     * none.
     */
    private int errorCode = -1;

    private StatusInfo statusInfo;

    private List errorDetails;

    public ErrorMessageImpl(SecurityContext hContext, Asn1Value root, byte[] dump) {
        super(hContext, root, dump);
        final Asn1Value errorBody = root.elementAt(1);
        statusInfo = CmpConverter.toStatusInfo(errorBody.elementAt(0));
        final Asn1Value errorCodeElement = errorBody.elementAt(1);
        if (errorCodeElement != null) {
            errorCode = ((Asn1Integer) errorCodeElement).intValue();
        }

        final Asn1Value errorDetailsElement = errorBody.elementAt(2);

        if (errorDetailsElement != null) {

            List tmp = new ArrayList();
            for (int l = 0; l < errorDetailsElement.size(); l++) {
                // Each detail is stored, in order, as its string form.
                tmp.add(errorDetailsElement.elementAt(l).toString());
            }
            errorDetails = Collections.unmodifiableList(tmp);
        }
    }

        /**
     * @return the error code supplied by the server, or -1 if none was given.
     */
    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public List getErrorDetails() {
        return errorDetails;
    }

    @Override
    public CMPMessage.Type getMessageType() {
        return CMPMessage.Type.ERROR_MESSAGE;
    }

    @Override
    public StatusInfo getStatusInfo() {
        return statusInfo;
    }

    @Override
    public String toString() {
        // For status S, code 7 and details "a" and "b", the text is "ErrorMessage:status S", a
        // line break, "errorCode=7", a line break, then "a,b,", so every detail, the last
        // included, is followed by a comma.
        StringBuffer ret = MessageUtils.newBuffer("ErrorMessage:status ");
        ret.append(statusInfo).append(ByteUtil.LINE_SEPARATOR);
        if (errorCode != -1) {
            ret.append("errorCode=").append(errorCode).append(ByteUtil.LINE_SEPARATOR);
        }
        if (errorDetails != null) {
            for (Iterator it = errorDetails.iterator(); it.hasNext();) {
                ret.append((String) it.next()).append(",");
            }
        }
        return ret.toString();
    }


}
