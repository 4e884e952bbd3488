package com.alrivel.doweing.challenge;

/**
 * A RealmTransaction written as a Challenge write.
 */
public abstract class TransactionTask<T> extends RealmTransaction<T> {
}
