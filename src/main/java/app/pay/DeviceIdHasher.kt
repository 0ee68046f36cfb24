package app.pay

import java.security.MessageDigest

object DeviceIdHasher {
    /**
     * SHA-256 of the id, as lower-case hex.
     */
    fun hash(id: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(id.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
