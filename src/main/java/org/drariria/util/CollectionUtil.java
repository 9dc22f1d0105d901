/*
 * Copies varargs into new mutable collections: the HashSet drops duplicates and loses order, while
 * the ArrayList keeps both.
 */
package org.drariria.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CollectionUtil {

	public static <T> Set<T> asSet(T... objects)
	{
		Set<T> set = new HashSet<>();

		for(T temp : objects)
		{
			set.add(temp);
		}

		return set;
	}

	public static <T> List<T> asList(T... objects)
    {
        List<T> list = new ArrayList<>();

        for(T temp : objects)
            list.add(temp);

        return list;
    }
}
