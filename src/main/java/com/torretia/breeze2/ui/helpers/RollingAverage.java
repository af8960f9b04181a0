/*
 * Keeps the last 16 pushed values in a ring buffer and returns their mean. push advances the index
 * before writing, so the first value lands in slot 1, and unfilled slots stay 0 until 16 values
 * have arrived.
 */
package com.torretia.breeze2.ui.helpers;

//A "rolling average", who'd have guessed by the name?
public class RollingAverage {

    public static final int SIZE = 16;
    long[] m_arr = new long[SIZE];
    int m_lastIndex = 0;

    public RollingAverage() {
    }

    public void push(long val) {
        m_lastIndex++;
        if (m_lastIndex >= m_arr.length)
            m_lastIndex = 0;

        m_arr[m_lastIndex] = val;
    }

    /**
     * Each level averages pairs as (a + b + 1) >> 1, so no sum holds more than two values. Sixteen
     * 10s give 10 at every level.
     */
    @SuppressWarnings("PointlessArithmeticExpression")
    public long getAverage() {
        // Will overflow, use shifts.
        return (( ((m_arr[0] + m_arr[1] + 1 >> 1) + (m_arr[2] + m_arr[3] + 1 >> 1) + 1 >> 1) +   
                    ((m_arr[4] + m_arr[5] + 1 >> 1) + (m_arr[6] + m_arr[7] + 1 >> 1) + 1 >> 1) + 1 >> 1 ) +
                  (( ((m_arr[8] + m_arr[9] + 1 >> 1) + (m_arr[10] + m_arr[11] + 1 >> 1) + 1 >> 1) +
                    ((m_arr[12] + m_arr[13] + 1 >> 1) + (m_arr[14] + m_arr[15] + 1 >> 1) + 1 >> 1) + 1 >> 1)
                  ) + 1) >> 1;
    }
}
