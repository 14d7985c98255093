/*
 * Small helpers for int and byte arrays covering emptiness, ordering and set difference.
 */
package com.oplus.oss.common.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ArrayUtils {


    /**
     * Arrays of length 0 or 1 count as ascending; equal neighbours fail, so {1,2,2} returns false.
     */
    public static boolean isStrictlyAscending(int[] arrays) {
        for (int i = 0; i < arrays.length - 1; ++i) {
            if (arrays[i] >= arrays[i + 1]) {
                return false;
            }
        }
        return true;
    }

    public static boolean isEmptyBytes(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    public static boolean isEmptyIntArray(int[] array) {
        return array == null || array.length == 0;
    }

    /**
     * 从数组1中剔除数组2中的元素
     */
    public static int[] subtractArrays(int[] arr1, int[] arr2) {
        // When either array is null or empty, the first argument itself is returned, not a copy.
        if (arr1 == null || arr1.length == 0 || arr2 == null || arr2.length == 0) {
            return arr1;
        }
        Set<Integer> aSet = new HashSet<>();
        for (int i : arr2) {
            aSet.add(i);
        }

        // Order and repeats of arr1 are kept: {3,1,2,1} minus {2} gives {3,1,1}.
        return Arrays.stream(arr1).filter((e) -> !aSet.contains(e)).toArray();
    }
}
