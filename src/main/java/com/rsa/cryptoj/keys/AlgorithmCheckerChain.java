package com.rsa.cryptoj.keys;

/**
 * Runs every registered checker in the order it was added. The first checker that throws stops the
 * chain. With no checkers, everything passes.
 */
class AlgorithmCheckerChain implements MessageListener {
    private MessageListener[] checkers = new MessageListener[3];
    private int count;

    public void addChecker(MessageListener checker) {
        // When the array is full, its capacity doubles, for example 3 to 6 to 12. Adding null is
        // not prevented, and a null entry causes a NullPointerException on the next check.
        if (count == checkers.length) {
            MessageListener[] tmp = new MessageListener[checkers.length * 2];
            System.arraycopy(checkers, 0, tmp, 0, checkers.length);
            checkers = tmp;
        }
        checkers[count++] = checker;
    }
    
    public void checkMac(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].checkMac(alg);
    }
    public void checkDigest(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].checkDigest(alg);
    }
    public void checkCipher(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].checkCipher(alg);
    }
    
    public void checkAsymmetricCipher(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].checkAsymmetricCipher(alg);
    }
    
    public void checkKeyAgreement(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].checkKeyAgreement(alg);
    }
    
    public void checkKeyGenerator(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].checkKeyGenerator(alg);
    }
    
    public void checkSignature(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].checkSignature(alg);
    }
    
    public void checkKeyDerivation(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].checkKeyDerivation(alg);
    }

    public void checkKeyPairGenerator(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].checkKeyPairGenerator(alg);
    }

    public void checkKeyFactory(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].checkKeyFactory(alg);
    }

    public void checkRandom(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].checkRandom(alg);
    }

    public void checkSecretKeyFactory(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].checkSecretKeyFactory(alg);
    }
    
    public void checkParameters(String param) {
        for (int i = 0; i < count; i++)
            checkers[i].checkParameters(param);
    }

    @Override
    public void checkParameterGenerator(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].checkParameterGenerator(alg);
    }

    @Override
    public void checkKeyWrap(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].checkKeyWrap(alg);
    }

    @Override
    public void checkKeyStore(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].checkKeyStore(alg);
    }

    @Override
    public void checkCertificate(String param) {
        for (int i = 0; i < count; i++)
            checkers[i].checkCertificate(param);
    }
}
