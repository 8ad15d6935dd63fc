/*
 * Builds a sample list in main and prints it, then groups equal values into sublists in order of
 * first appearance. The grouping empties the list passed in.
 */
package ru.rennezo.beat24;

import java.util.ArrayList;
import java.util.List;

public class SimpleJavaClass {

    public static void main(String[] args) {
        List<Integer> listFirst = new ArrayList<Integer>();
        listFirst.add(5);
        listFirst.add(5);
        listFirst.add(5);
        listFirst.add(1);
        listFirst.add(2);
        listFirst.add(3);
        listFirst.add(4);
        listFirst.add(5);
        listFirst.add(4);
        listFirst.add(4);

        listFirst.add(13);
        listFirst.add(13);
        listFirst.add(13);
        listFirst.add(13);
        listFirst.add(13);
        listFirst.add(13);
        listFirst.add(13);
        listFirst.add(21);
        listFirst.add(18);
        listFirst.add(21);

        for (int i = 0; i < 500; i ++) {
            listFirst.add(25);
        }


        System.out.println(listFirst.toString());

        List<List<Integer>> listSecond = prepareResult(listFirst);

        System.out.println(listSecond.toString());

        for (int i = 0; i < listSecond.size(); i++) {
            System.out.println(listSecond.get(i).toString());
        }
    }

    /**
     * Takes the head, collects it and every later equal value, stores that group, then removes
     * them all and repeats until the list is empty. The sample gives [5,5,5,5], [1], [2], [3],
     * [4,4,4], seven 13s, [21,21], [18] and five hundred 25s. On an empty list it returns an empty
     * result.
     */
    public static List<List<Integer>> prepareResult(List<Integer> atms) {
        List<List<Integer>> finalList = new ArrayList<List<Integer>>();

        // Always group by the first remaining element; removeAll drops the processed group
        for (int i = 0; i < atms.size(); i = 0) {
            List<Integer> buffList = new ArrayList<Integer>();
            buffList.add(atms.get(i));

            for (int j = i+1; j < atms.size(); j++) {
                // equals compares the Integer values, while == would compare object references.
                if (atms.get(i).equals(atms.get(j)))
                    buffList.add(atms.get(j));
            }

            finalList.add(buffList);
            // removeAll deletes every element equal to the head, so the list shrinks by the
            // group's size each pass and the loop ends.
            atms.removeAll(buffList);
        }
        return  finalList;
    }
}
