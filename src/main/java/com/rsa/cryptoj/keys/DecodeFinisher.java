/*
 * A close hook that, when the content stream closes, has the verifier finish decoding the
 * remaining SignedData.
 */
package com.rsa.cryptoj.keys;

import java.io.Closeable;
import java.io.IOException;

class DecodeFinisher implements Closeable {
   final CmsSignedDataVerifier verifier;

   DecodeFinisher(CmsSignedDataVerifier verifier) {
      this.verifier = verifier;
   }

   @Override
   public void close() throws IOException {
      this.verifier.finishDecoding();
   }
}
