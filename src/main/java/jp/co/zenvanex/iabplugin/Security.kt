/*
 * Verifies a signature with RSA: the Base64 X.509 public key is decoded into an RSA key, the
 * signature is decoded from Base64, and SHA1withRSA is checked over the signed data's bytes.
 */
package jp.co.zenvanex.iabplugin

import android.text.TextUtils
import android.util.Base64
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * 購入情報の署名検証。Google Play が署名した購入 JSON を、アプリの公開鍵（Base64 の X.509）で検証する
 */
object Security {
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    // init() で Unity から渡される公開鍵
    var BASE_64_ENCODED_PUBLIC_KEY = ""

    /**
     * 署名が公開鍵で検証できれば true。どれかが空、または検証できなければ false
     */
    @Throws(IOException::class)
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false
        }
        return verify(generatePublicKey(base64PublicKey), signedData, signature)
    }

    /**
     * Decoding and key-spec failures are rethrown as IOException, so a bad key makes
     * verifyPurchase throw, while a bad signature only gives false.
     */
    @Throws(IOException::class)
    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        try {
            val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: IllegalArgumentException) {
            throw IOException("Invalid key specification: $e")
        } catch (e: GeneralSecurityException) {
            throw IOException("Invalid key specification: $e")
        }
    }

    private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        return try {
            // Base64.decode throws IllegalArgumentException on malformed input, and the catch
            // below turns that into false.
            val signatureBytes = Base64.decode(signature, Base64.DEFAULT)
            val verifier = Signature.getInstance(SIGNATURE_ALGORITHM)
            verifier.initVerify(publicKey)
            // Kotlin's toByteArray encodes as UTF-8; these bytes must match exactly what was
            // signed.
            verifier.update(signedData.toByteArray())
            verifier.verify(signatureBytes)
        } catch (e: IllegalArgumentException) {
            false
        } catch (e: GeneralSecurityException) {
            false
        }
    }
}
