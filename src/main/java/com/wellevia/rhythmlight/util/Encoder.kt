/*
 * Computes MD5, SHA-1 and SHA-256 digests and does password-based AES encryption and decryption,
 * either on whole byte arrays or streamed in 1 MiB chunks. Each AES call hashes the UTF-8 password
 * with SHA-256 to get its key, so decryption needs the same password string that was used to
 * encrypt. The streamed variants push their output to an OnCipherCodeCallback and close the input
 * stream even when they fail.
 */
package com.wellevia.rhythmlight.util

import java.io.File
import java.io.InputStream
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object Encoder {

    val CHARSET = "UTF-8"

    val TYPE_MD5 = "MD5"
    val TYPE_SHA256 = "SHA-256"
    val TYPE_SHA1 = "SHA-1"
    val TYPE_AES = "AES"
    val DEFAULT_IV = "0123456789ABCDEF"

    /**
     * Receives cipher output chunk by chunk; onFinish follows the last onCode and is skipped if an
     * exception is thrown.
     */
    interface OnCipherCodeCallback {
        fun onCode(part: ByteArray)
        fun onFinish()
    }

    /**
     * Null or empty input returns null rather than the digest of zero bytes.
     */
    fun md5(data: ByteArray?): ByteArray? {
        if (data == null || data.isEmpty()) return null
        val hash = java.security.MessageDigest
                .getInstance(TYPE_MD5)
        return hash.digest(data)
    }

    fun md5(file: File): ByteArray? {
        if (!file.exists() || !file.isFile) return null

        return md5(file.inputStream())
    }

    /**
     * Reads 64 KiB at a time until read reports end of stream and always closes the stream; an
     * empty stream yields the MD5 of zero bytes, unlike the byte-array overload.
     */
    fun md5(inputStream: InputStream?): ByteArray? {
        if (inputStream == null) return null

        val hash = java.security.MessageDigest
                .getInstance(TYPE_MD5)
        val buf = ByteArray(1024 * 64)
        try {
            var len = inputStream.read(buf)
            while (len > 0) {
                hash.update(buf, 0, len)
                len = inputStream.read(buf)
            }
        } finally {
            CommonUtil.close(inputStream)
        }
        return hash.digest()
    }

    /**
     * sha 256
     */
    fun sha256(data: ByteArray?): ByteArray? {
        if (data == null || data.isEmpty()) return null
        val hash = java.security.MessageDigest
                .getInstance(TYPE_SHA256)
        return hash.digest(data)
    }

    fun sha1(data: ByteArray?): ByteArray? {
        if (data == null || data.isEmpty()) return null
        val hash = java.security.MessageDigest
                .getInstance(TYPE_SHA1)
        return hash.digest(data)
    }

    /**
     * The SHA-256 digest is 32 bytes, which gives a 256-bit AES key; an empty password makes
     * sha256 return null, and SecretKeySpec rejects a null key.
     */
    private fun generateKey(password: String, algorithm: String): SecretKeySpec {
        val passwordBytes = password.toByteArray(charset(CHARSET))
        val bytes = Encoder.sha256(passwordBytes)
        return SecretKeySpec(bytes, algorithm)
    }


    fun encryptAES(input: ByteArray, password: String): ByteArray {
        // The transformation names only the algorithm, so mode and padding are the provider's
        // defaults and must be the same when decrypting.
        val cipher = Cipher.getInstance(TYPE_AES)
        cipher.init(Cipher.ENCRYPT_MODE, generateKey(password, TYPE_AES))
        return cipher.doFinal(input)
    }

    fun encryptAES(input: InputStream, password: String,callback:OnCipherCodeCallback) {
        try {
            val cipher = Cipher.getInstance(TYPE_AES)
            cipher.init(Cipher.ENCRYPT_MODE, generateKey(password, TYPE_AES))

            val buf = ByteArray(1024*1024)
            var len = input.read(buf)
            while (len > 0) {
                // update can return null while less than one block is buffered; those bytes come
                // out in later calls or in doFinal.
                val part = cipher.update(buf, 0, len)
                if (part != null) callback.onCode(part)
                len = input.read(buf)
            }

            // doFinal flushes the buffered bytes and adds padding; its result is passed to onCode
            // even when it is empty.
            val finalText = cipher.doFinal()
            callback.onCode(finalText)
            callback.onFinish()
        }finally {
            CommonUtil.close(input)
        }
    }

    fun decryptAES(input: ByteArray, password: String): ByteArray {
        val cipher = Cipher.getInstance(TYPE_AES)
        cipher.init(Cipher.DECRYPT_MODE, generateKey(password, TYPE_AES))
        return cipher.doFinal(input)
    }

    fun decryptAES(input: InputStream, password: String,callback:OnCipherCodeCallback) {
        try {
            val cipher = Cipher.getInstance(TYPE_AES)
            cipher.init(Cipher.DECRYPT_MODE, generateKey(password, TYPE_AES))

            val buf = ByteArray(1024*1024)
            var len = input.read(buf)
            while (len > 0) {
                // Partial blocks are held back here too, and padding is checked and removed only
                // by doFinal.
                val part = cipher.update(buf, 0, len)
                if (part != null) callback.onCode(part)
                len = input.read(buf)
            }

            val finalText = cipher.doFinal()
            callback.onCode(finalText)
            callback.onFinish()
        }finally {
            CommonUtil.close(input)
        }
    }
}
