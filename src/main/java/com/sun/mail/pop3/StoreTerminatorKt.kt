/*
 * Closes a mail store, calling close with true on POP3 stores and plain close on others.
 */
@file:JvmName("StoreTerminatorKt")

package com.sun.mail.pop3

import javax.mail.Store

fun close(store: Store) {
    if (store is POP3Store) store.close(true) else store.close()
}
