/*
 * Contract for one CMP round trip: initialize takes the request, its protection and a random
 * source, and send delivers it to the configured server and returns the parsed response.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.cmp.CMPRequestMessage;
import com.rsa.jsafe.cert.cmp.CMPResponseMessage;
import com.rsa.jsafe.cert.cmp.CMPServerConfig;
import com.rsa.jsafe.cert.cmp.MessageProtection;

import java.security.SecureRandom;

public interface CmpExchange {

    void initialize(CMPRequestMessage requestMessage,
            MessageProtection protector,
            SecureRandom entropySource);

    CMPResponseMessage send(CMPServerConfig serverConfig);

}
