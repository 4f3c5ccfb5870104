package com.belvofen.binco;

/**
 * A message of the binary protocol. {@code toBin()} writes its fields, {@code toMessage()} the
 * 2-byte id followed by the fields, which {@link BincoDecoder} reads back. Kotlin reads the id as
 * {@code bincoId}.
 */
public interface BincoInterface {
    int getBincoId();

    byte[] toBin();

    byte[] toMessage();
}
