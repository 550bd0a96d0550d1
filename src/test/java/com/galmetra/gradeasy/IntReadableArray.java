/*
 * Implements ReadableArray over a plain int array, so tests can pass an answer key to the module
 * without the bridge. Only size and getInt work. Every other accessor throws
 * UnsupportedOperationException, so a test fails at once if the module reads the key any other
 * way.
 */
package com.galmetra.gradeasy;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

/**
 * The host's array of ints, as JavaScript hands over an answer key (React Native's own needs
 * native libraries).
 */
public class IntReadableArray implements ReadableArray {
    private final int[] values;

    /**
     * An int[] argument is kept as the same array, so later changes to it show through.
     */
    public IntReadableArray(int... values) {
        this.values = values;
    }

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public int getInt(int index) {
        // An index out of range throws ArrayIndexOutOfBoundsException from the array access.
        return values[index];
    }

    @Override
    public boolean isNull(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReadableType getType(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getDouble(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean getBoolean(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getString(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReadableArray getArray(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReadableMap getMap(int index) {
        throw new UnsupportedOperationException();
    }
}
