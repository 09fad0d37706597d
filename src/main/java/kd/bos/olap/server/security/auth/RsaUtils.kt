/*
 * Turns Base64 text into RSA keys: the private key is read as PKCS#8 DER and the public key as
 * X.509 DER. The basic decoder is used, so PEM header lines or line breaks in the text make
 * decoding throw. A new KeyFactory is fetched on each call.
 */
package kd.bos.olap.server.security.auth

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object RsaUtils {
    fun getPrivateKey(privateKey: String): PrivateKey {
        val keySpec = PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))
        val keyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePrivate(keySpec)
    }

    fun getPublicKey(publicKey: String): PublicKey {
        val keySpec = X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))
        val keyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePublic(keySpec)
    }
}
