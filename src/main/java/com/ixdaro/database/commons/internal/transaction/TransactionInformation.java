/*
 * Holds the branch name, shadow flag and creation time of one datastore transaction, all fixed at
 * construction. Equality and hashing use only the branch and shadow flag, so two instances made at
 * different times on the same branch compare equal, while toString also prints the creation time.
 */
package com.ixdaro.database.commons.internal.transaction;

import com.ixdaro.database.internal.schema.ITransactionInformation;

/**
 * Informations about a datastore transaction.
 */
public class TransactionInformation implements ITransactionInformation {
    protected final String branch;
    protected final boolean shadow;
    protected final long creationTime;

    public TransactionInformation(String branch, boolean shadow) {
        this.branch = branch;
        this.shadow = shadow;
        // The creation time is the wall-clock milliseconds at construction, not a value passed in
        // by the caller.
        this.creationTime = System.currentTimeMillis();
    }

    @Override
    public long getId() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public String toString() {
        return "DatastoreTransactionInformation{" +
                "branch='" + branch + '\'' +
                ", shadow=" + shadow +
                ", creationTime=" + creationTime +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TransactionInformation)) return false;
        final TransactionInformation other = (TransactionInformation)o;
        // The canEqual check runs on the other object, so a subclass that overrides canEqual can
        // refuse equality with a plain instance and equals stays symmetric.
        if (!other.canEqual((Object)this)) return false;
        if (this.isShadow() != other.isShadow()) return false;
        final Object this$branch = this.getBranch();
        final Object other$branch = other.getBranch();
        if (this$branch == null ? other$branch != null : !this$branch.equals(other$branch)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof TransactionInformation;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Worked example: shadow true and a null branch give 1*59+79 = 138, then 138*59+43 = 8185;
        // a null branch is hashed to match the way equals treats it, equal only to another null.
        result = result * PRIME + (this.isShadow() ? 79 : 97);
        final Object $branch = this.getBranch();
        result = result * PRIME + ($branch == null ? 43 : $branch.hashCode());
        return result;
    }

    @Override
    public String getBranch() {
        return this.branch;
    }

    @Override
    public boolean isShadow() {
        return this.shadow;
    }

    @Override
    public long getCreationTime() {
        return this.creationTime;
    }
}
