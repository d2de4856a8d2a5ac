/*
 * Declares a readable and writable integer source position.
 */
package com.selsaren.msg;

public interface IIndexedColumnCalculator {
    int getSourcePosition();

    void setSourcePosition(int position);
}
