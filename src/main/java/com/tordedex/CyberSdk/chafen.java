/*
 * Returns the absolute change from the previous value passed in; the first call after creation or
 * reset returns 0 and only records the value. Feeding 3, 5, 2 gives 0, 2, 3.
 */
package com.tordedex.CyberSdk;

// 差分：与上一个值之差的绝对值
public class chafen {
    private float last;
    private boolean has = false;

    public float funcchafen(float v) {
        float d = has ? Math.abs(v - last) : 0;
        last = v;
        has = true;
        return d;
    }

    public void reset() {
        has = false;
    }
}
