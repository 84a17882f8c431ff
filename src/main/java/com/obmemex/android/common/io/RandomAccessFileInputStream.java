/*
 * Declares a public class with no fields or methods.
 */
package com.obmemex.android.common.io;

public class RandomAccessFileInputStream {
}
