/*
 * Derives an AES key from a PIN and username with PBKDF2-HMAC-SHA256, then encrypts text with
 * AES-GCM. encrypt puts a random 12-byte IV in front of the ciphertext and Base64-encodes the
 * result. decrypt reads that same layout back and returns null on any failure, such as a wrong
 * key, altered bytes or input that is not Base64.
 */
package com.welrivel.notesheetplus

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object CryptoHelper {
    private const val IV_SIZE = 12

    fun deriveKey(pin: String, username: String): SecretKey {
        // The username bytes are the salt, so the same PIN gives a different key for each user.
        // The key takes 100000 iterations and is 256 bits long.
        val spec = PBEKeySpec(pin.toCharArray(), username.toByteArray(), 100_000, 256)
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(bytes, "AES")
    }

    fun encrypt(key: SecretKey, text: String): String {
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        // The layout is 12 IV bytes followed by the ciphertext, with GCM's 16-byte tag on its end.
        // decrypt depends on this order.
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(text.toByteArray()))
    }

    fun decrypt(key: SecretKey, text: String): String? = try {
        val data = Base64.getDecoder().decode(text)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, IV_SIZE))
        String(cipher.doFinal(data, IV_SIZE, data.size - IV_SIZE))
    } catch (e: Exception) {
        null
    }
}
