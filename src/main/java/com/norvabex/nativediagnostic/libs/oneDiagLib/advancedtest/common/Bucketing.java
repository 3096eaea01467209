/*
 * Groups integer readings into fixed-width ranges, rounds readings to steps of 10, 20 or 100, and
 * counts repeated values. arrangeInBuckets counts how many values fall into each delta-wide range
 * starting at start and keys each count by the range's lower bound as a string. getCommonFrequency
 * builds a map from value to repeat count, and sortByValue reorders such a map so the largest
 * counts come first. Every method is static and shares no state with the others.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.common;

import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Bucketing {

    public static Map<String, Integer> arrangeInBuckets(int start, int end, int delta,int[] values) {
        int [] result;
        int [] category;
        Map<String, Integer> map = new HashMap<>();
        // Sets the number of buckets using integer division, so start 0, end 100, delta 20 gives
        // 5. delta must be nonzero.
        int bucketsize = (end - start) / delta;
        result = new int[bucketsize];
        category = new int[bucketsize];
        //Starting values at all buckets set to zero
        for (int i = 0; i < bucketsize; i++) {
            result[i] = 0;
        }
        for (int i = 0; i < values.length; i++) {
            System.out.println("freq val " + values[i]);
        }

        for (int i = 0; i < bucketsize; i++) {
            category[i] = 0;
        }

        for (int i = 0; i < bucketsize; i++) {
            result[i] = 0;
        }

        int colsize = 0;
        // Stores each bucket's lower bound, which gives 0, 20, 40, 60, 80 for the example above.
        // colsize ends equal to bucketsize when end - start is a multiple of delta.
        for (int i = start; i < end; i += delta) {
            System.out.println(i);
            category[colsize] = i;
            colsize++;
        }

        int j;
        for (int i = 0; i < bucketsize; i++) {
            System.out.println(category[i]);
        }

        // A value goes into bucket j when category[j] <= value < category[j] + delta. Values below
        // start are never counted.
        for (int i = 0; i < values.length; i++) {
            j = 0;
            while (j < bucketsize) {
                // Tests each value against every bucket. With the example bounds, 45 matches only
                // bucket 2, and 100 or more matches none.
                if (values[i] >= category[j] && values[i] < category[j] + delta) {
                    result[j] = result[j] + 1;
                }
                j++;
            }
        }
        System.out.println("====Result==== " + bucketsize);
        for (int i = 0; i < bucketsize; i++) {
            System.out.println("Res: " + result[i] + " bucket no: " + i);
        }
        // Keys are the lower bounds as strings ("0", "20", ...). Because the map is a HashMap, its
        // iteration order need not follow bucket order.
        for( int i= 0; i<bucketsize;i++)
            map.put(String.valueOf(start+(i*delta)), result[i]);
        return map;
    }

    public static int[] getListRoundedBy10(int values[]) {
        int[] roundValue;
        roundValue = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            // Adds half the step before truncating division, so 14 becomes 10 and 15 becomes 20.
            // Java division truncates toward zero, so -7 becomes 0.
            roundValue[i] = ((values[i] + 5) / 10) * 10;
        }
        return roundValue;
    }

    public static int[] getListRoundedBy20(int values[]) {
        int[] roundValue;
        roundValue = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            // Works the same way with a step of 20, so 29 becomes 20 and 30 becomes 40.
            roundValue[i] = ((values[i] + 10) / 20) * 20;
        }
        return roundValue;
    }

    public static int[] getListRoundedBy100(int values[]) {
        int[] roundValue;
        roundValue = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            roundValue[i] = ((values[i] + 50) / 100) * 100;
        }
        return roundValue;
    }




    /**
     * Only the first occurrence of a nonzero value scans forward for equal entries, so the stored
     * number is the occurrence count minus one. Values seen once get no key, and {3, 3, 3, 5}
     * yields {3=2}.
     */
    public static HashMap<Integer, Integer> getCommonFrequency(int values[]){
        HashMap<Integer, Integer> map = new HashMap<>();
        int count=0;
        for (int i = 0; i < values.length; i++) {
            // Zeros are skipped and never become keys. The count variable is only logged.
            if(values[i]==0)
                continue;
            count++;
            Log.d("getCommonFrequency","count " +count);
            // Without braces, this guard covers only the inner loop. Once a value has a key, its
            // later occurrences are not rescanned, which keeps them from being counted again.
            if(!map.containsKey(values[i]))
            for(int j=i+1;j<values.length;j++){
                if(values[i]==values[j]){
                    Log.d("getCommonFrequency","getCommonFrequency "+values[j]);
                    if(map.containsKey(values[j]))
                    {
                      int count1=map.get(values[j]);
                        count1=count1+1;
                        map.put(values[j],count1);
                    }
                    else
                        map.put(values[j],1);
                }
            }
        }

        return map;
    }
    /**
     * Returns a LinkedHashMap typed as HashMap, so iteration runs from the highest count to the
     * lowest. Collections.sort is stable, so tied counts keep the input map's iteration order.
     */
    public static HashMap<Integer, Integer> sortByValue(HashMap<Integer, Integer> unsortMap) {

        // 1. Convert Map to List of Map
        List<Map.Entry<Integer, Integer>> list =
                new LinkedList<Map.Entry<Integer, Integer>>(unsortMap.entrySet());

        // 2. Sort list with Collections.sort(), provide a custom Comparator (descending by value)
        Collections.sort(list, new Comparator<Map.Entry<Integer, Integer>>() {
            public int compare(Map.Entry<Integer, Integer> o1,
                               Map.Entry<Integer, Integer> o2) {
                return (o2.getValue()).compareTo(o1.getValue());
            }
        });

        // 3. Loop the sorted list and put it into a new insertion order Map LinkedHashMap
        HashMap<Integer, Integer> sortedMap = new LinkedHashMap<Integer, Integer>();
        for (Map.Entry<Integer, Integer> entry : list) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }


        return sortedMap;
    }

}
