package com.belvofen.binco

import java.nio.ByteBuffer

/**
 * The field layout of the protocol, big-endian like the frame length: a bool is one byte
 * (1 = true), a string is an Int byte length followed by its UTF-8 bytes. Each reader reads at
 * the counter and moves it past what it read.
 */
object DecodeUtils {
    /** The read position in a message buffer. */
    class Counter(private var position: Int) {
        fun get(): Int = position

        fun add(n: Int) {
            position += n
        }
    }

    fun shortToBin(value: Short): ByteArray = ByteBuffer.allocate(2).putShort(value).array()

    fun intToBin(value: Int): ByteArray = ByteBuffer.allocate(4).putInt(value).array()

    fun longToBin(value: Long): ByteArray = ByteBuffer.allocate(8).putLong(value).array()

    fun floatToBin(value: Float): ByteArray = ByteBuffer.allocate(4).putFloat(value).array()

    fun doubleToBin(value: Double): ByteArray = ByteBuffer.allocate(8).putDouble(value).array()

    fun boolToBin(value: Boolean): ByteArray = byteArrayOf(if (value) 1 else 0)

    fun stringToBin(value: String): ByteArray {
        val bytes = value.toByteArray(Charsets.UTF_8)
        return intToBin(bytes.size) + bytes
    }

    private fun read(arr: ByteArray, offset: Counter, size: Int): ByteBuffer {
        val buffer = ByteBuffer.wrap(arr, offset.get(), size)
        offset.add(size)
        return buffer
    }

    fun binToShort(arr: ByteArray, offset: Counter): Short = read(arr, offset, 2).short

    fun binToInt(arr: ByteArray, offset: Counter): Int = read(arr, offset, 4).int

    fun binToLong(arr: ByteArray, offset: Counter): Long = read(arr, offset, 8).long

    fun binToFloat(arr: ByteArray, offset: Counter): Float = read(arr, offset, 4).float

    fun binToDouble(arr: ByteArray, offset: Counter): Double = read(arr, offset, 8).double

    fun binToBool(arr: ByteArray, offset: Counter): Boolean = read(arr, offset, 1).get() != 0.toByte()

    fun binToString(arr: ByteArray, offset: Counter): String {
        val size = binToInt(arr, offset)
        val text = String(arr, offset.get(), size, Charsets.UTF_8)
        offset.add(size)
        return text
    }
}
