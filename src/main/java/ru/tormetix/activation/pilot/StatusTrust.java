package ru.tormetix.activation.pilot;

import java.security.PublicKey;
import java.security.Signature;

final class StatusTrust {
    // Throws SecurityException unless signature is a SHA256withRSA signature of payload under key.
    static void signature(PublicKey key,byte[] payload,byte[] signature)throws Exception{var s=Signature.getInstance("SHA256withRSA"); s.initVerify(key); s.update(payload); if(!s.verify(signature))throw new SecurityException("Signature");}
    /**
     * Times are in seconds. The answer must be schema 1 for this purpose, vin and nonce, issued no
     * later than 300 s of clock skew ahead, unexpired, and in a known state.
     */
    static void binding(int schema,String purpose,String vin,String expectedVin,String nonce,String expectedNonce,long issuedAt,long expiresAt,long now,String state){if(schema!=1||!ActivationClient.PURPOSE.equals(purpose)||!expectedVin.equals(vin)||!expectedNonce.equals(nonce)||issuedAt>now+300||expiresAt<=now||expiresAt<=issuedAt||!(state.equals("active")||state.equals("blocked")||state.equals("unknown")))throw new SecurityException("Status binding");}
}
