/*
 * Fans each algorithm-use callback out to a growable list of registered listeners. Every callback
 * forwards the same argument to each listener in the order they were added. addChecker may be
 * called between notifications, since each loop reads the current count.
 */
package com.rsa.cryptoj.keys;

class AlgorithmCheckerChain implements MessageListener {
    /**
     * Starts with room for three listeners; only the first count slots are live, and the rest stay
     * null until filled.
     */
    private MessageListener[] checkers = new MessageListener[3];
    private int count;

    /**
     * When the array is full it doubles, so adding a fourth listener grows it from 3 to 6 slots.
     * Nothing rejects null or duplicates, so a listener added twice is notified twice.
     */
    public void addChecker(MessageListener checker) {
        if (count == checkers.length) {
            MessageListener[] tmp = new MessageListener[checkers.length * 2];
            System.arraycopy(checkers, 0, tmp, 0, checkers.length);
            checkers = tmp;
        }
        checkers[count++] = checker;
    }
    
    /**
     * Each forwarding method uses the same loop. An exception thrown by one listener propagates at
     * once and skips the listeners after it, so the first one to reject an algorithm wins.
     */
    public void onMac(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].onMac(alg);
    }
    public void onMessageDigest(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].onMessageDigest(alg);
    }
    public void onSymmetricCipher(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].onSymmetricCipher(alg);
    }
    
    public void onAsymmetricCipher(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].onAsymmetricCipher(alg);
    }
    
    public void onKeyAgreement(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].onKeyAgreement(alg);
    }
    
    public void onKeyGenerator(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].onKeyGenerator(alg);
    }
    
    public void onSignature(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].onSignature(alg);
    }
    
    public void onKdf(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].onKdf(alg);
    }

    public void onKeyPairGenerator(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].onKeyPairGenerator(alg);
    }

    public void onPublicKey(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].onPublicKey(alg);
    }

    public void onSecureRandom(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].onSecureRandom(alg);
    }

    public void onSecretKey(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].onSecretKey(alg);
    }
    
    public void onParameters(String param) {
        for (int i = 0; i < count; i++)
            checkers[i].onParameters(param);
    }

    @Override
    public void onParamGenerator(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].onParamGenerator(alg);
    }

    @Override
    public void onKeyWrapCipher(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].onKeyWrapCipher(alg);
    }

    @Override
    public void onPrivateKey(String alg) {
        for (int i = 0; i < count; i++)
            checkers[i].onPrivateKey(alg);
    }

    @Override
    public void onKeyConfirmation(String param) {
        for (int i = 0; i < count; i++)
            checkers[i].onKeyConfirmation(param);
    }
}
