package com.garsavex.helpers;

import android.support.annotation.Nullable;

import com.garsavex.helpers.filtering.Predicate;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Methods to be used with collections of objects.
 *
 */
public final class CollectionUtils {

    //region Converters

    /**
     * Converts a given {@link Iterable} to a {@link List}.
     */
    public static <T> List<T> toList(Iterable<T> collection) {
        // The toArray, foldRight and foldRightIndexed overloads rely on this copy, since an
        // Iterable offers neither a size nor backwards traversal.
        List<T> list = new ArrayList<>();
        for (T t : collection) {
            list.add(t);
        }

        return list;
    }

    /**
     * Returns a {@link List} containing the objects in the given array.
     *
     * The elements are in the same order in the array.
     */
    public static <T> List<T> toList(T[] propertiesList) {
        List<T> properties = new ArrayList<>();
        // Keeps array order; the result is a new ArrayList, so adding to it leaves the array
        // unchanged.
        Collections.addAll(properties, propertiesList);

        return properties;
    }

    /**
     * Returns a {@link Set} containing all the elements of an {@link Iterable}
     */
    public static <T> Set<T> toSet(Iterable<T> array) {
        // Duplicates by equals collapse and order is not kept, e.g. [b, a, b] gives {a, b} in any
        // order.
        HashSet<T> set = new HashSet<>();
        for (T t : array) {
            set.add(t);
        }

        return set;
    }

    /**
     * Returns a {@link Set} containing all the elements of a given array.
     */
    public static <T> Set<T> toSet(T[] propertiesList) {
        return toSet(ArrayIterable.of(propertiesList));
    }

    /**
     * Returns an array which contains all the elements from an iterable.
     */
    public static <T> T[] toArray(Iterable<T> iterable, Class<T> klass) {
        // The Iterable is copied first because its size must be known before the array is
        // allocated.
        List<T> list = toList(iterable);
        // Generic arrays cannot be created with new T[size], so klass supplies the runtime
        // component type for Array.newInstance.
        int size = list.size();

        //noinspection unchecked
        T[] array = (T[]) Array.newInstance(klass, size);
        for (int i = 0; i < size; i++) {
            array[i] = list.get(i);
        }

        return array;
    }

    /**
     * For a List argument the List overload is chosen as more specific; this one serves other
     * collections and fills the array in iteration order.
     */
    public static <T> T[] toArray(Collection<T> collection, Class<T> klass) {
        int size = collection.size();

        //noinspection unchecked
        T[] array = (T[]) Array.newInstance(klass, size);
        int i = 0;
        for (T element : collection) {
            array[i] = element;
            i++;
        }

        return array;
    }


    /**
     * Returns an array which contains all the elements from a list.
     */
    public static <T> T[] toArray(List<T> list, Class<T> klass) {
        // Same result as the Collection overload, but reads by index.
        int size = list.size();

        //noinspection unchecked
        T[] array = (T[]) Array.newInstance(klass, size);
        for (int i = 0; i < size; i++) {
            array[i] = list.get(i);
        }

        return array;
    }

    /**
     * Returns a {@link List} with all primitive {@code ints} converted object {@link Integer}s.
     */
    public static List<Integer> intArrayToList(int[] intArray) {
        int size = intArray.length;
        List<Integer> intList = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            intList.add(intArray[i]);
        }
        return intList;
    }

    /**
     * Returns a {@link Set} with all primitive {@code ints} converted object {@link Integer}s.
     */
    public static Set<Integer> intArrayToSet(int[] intArray) {
        int size = intArray.length;
        // Duplicate ints collapse, e.g. [1, 1, 2] gives a set of size 2.
        Set<Integer> intList = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            intList.add(intArray[i]);
        }
        return intList;
    }

    //endregion

    //region Interleaving

    /**
     * Interleaves two lists, i.e.:
     *
     * [1,2,3], [4,5,6] -> [1,4,2,5,3,6]
     *
     * If one list is longer than the other then all of its excess elements are added to the end:
     *
     * [1,2,3] [6] -> [1,6,2,3]
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    public static <T> List<T> interleave(List<T> fst, List<T> snd) {
        // Presized to the final length, so the inserts below never grow the backing array.
        List<T> interleaved = new ArrayList<>(fst.size() + snd.size());
        // Starts from a copy of fst; neither input list is changed.
        interleaved.addAll(fst);

        ListIterator<T> lhsIterator = interleaved.listIterator();
        // Stepping past the first element makes the first insert land after it. With fst empty
        // this is skipped, the loop below does not run, and the result is a copy of snd.
        if (lhsIterator.hasNext()) {
            lhsIterator.next();
        }

        ListIterator<T> rhsIterator = snd.listIterator();
        // ListIterator.add inserts before the cursor, so next() then returns the following
        // original element. For [1,2,3] and [4,5,6]: after 1 add 4, step to 2, add 5, step to 3;
        // hasNext is now false with 6 still pending.
        while (rhsIterator.hasNext() && lhsIterator.hasNext()) {
            lhsIterator.add(rhsIterator.next());
            lhsIterator.next();
        }

        // The cursor is at the end here, so remaining snd elements go to the tail; leftover fst
        // elements are already in place.
        while (rhsIterator.hasNext()) {
            lhsIterator.add(rhsIterator.next());
        }

        return interleaved;
    }

    /**
     * Interleaves two {@link Iterable}s.
     *
     * [1,2,3], [4,5,6] -> [1,4,2,5,3,6]
     *
     * If one iterator is longer than the other then all of its excess elements are added to the end:
     *
     * [1,2,3], [6] -> [1,6,2,3]
     */
    public static <T> List<T> interleave(Iterable<T> fst, Iterable<T> snd) {
        // Same algorithm as the List overload, but the copy of fst grows as needed since its size
        // is unknown.
        List<T> interleaved = new ArrayList<>();
        for (T t : fst) {
            interleaved.add(t);
        }

        ListIterator<T> lhsIterator = interleaved.listIterator();
        if (lhsIterator.hasNext()) {
            lhsIterator.next();
        }

        Iterator<T> rhsIterator = snd.iterator();
        while (rhsIterator.hasNext() && lhsIterator.hasNext()) {
            lhsIterator.add(rhsIterator.next());
            lhsIterator.next();
        }

        while (rhsIterator.hasNext()) {
            lhsIterator.add(rhsIterator.next());
        }

        return interleaved;
    }

    /**
     * Interleaves two arrays.
     *
     * [1,2,3], [4,5,6] -> [1,4,2,5,3,6]
     *
     * If one iterator is longer than the other then all of its excess elements are added to the end:
     *
     * [1,2,3], [6] -> [1,6,2,3]
     */
    public static <T> List<T> interleave(T[] fst, T[] snd) {
        // Both arrays are read through ArrayIterable, so fst is copied into the result list and
        // snd is read in place.
        return interleave(ArrayIterable.of(fst), ArrayIterable.of(snd));
    }

    //endregion

    //region Sequence operations

    /**
     * Returns the first index of the element which satisfies a predicate.
     * Returns -1 if no elements satisfy the predicate.
     */
    @SuppressWarnings("JavadocReference")
    public static <T> int indexOfFirst(Iterable<T> array, Predicate<T> predicate) {
        // For an unordered Iterable such as a HashSet, the index is just the position in this
        // iteration order.
        int i = 0;
        for (T t : array) {
            if (predicate.apply(t)) {
                return i;
            }

            i++;
        }

        return -1;
    }

    /**
     * Returns the first index of the element which satisfies a predicate.
     * Returns -1 if no elements satisfy the predicate.
     */
    @SuppressWarnings("JavadocReference")
    public static <T> int indexOfFirst(T[] array, Predicate<T> predicate) {
        return indexOfFirst(ArrayIterable.of(array), predicate);
    }

    /**
     * Returns the first element which satisfies a predicate.
     */
    @SuppressWarnings("JavadocReference")
    @Nullable
    public static <T> T find(Iterable<T> array, Predicate<T> predicate) {
        // A null result means either no match or a matching element that is itself null.
        for (T t : array) {
            if (predicate.apply(t)) {
                return t;
            }
        }

        return null;
    }

    /**
     * Returns the first element which satisfies a predicate.
     */
    @SuppressWarnings("JavadocReference")
    @Nullable
    public static <T> T find(T[] array, Predicate<T> predicate) {
        return find(ArrayIterable.of(array), predicate);
    }

    /**
     * Accumulates value starting with initial value and applying operation to current accumulator
     * value and each element.
     */
    public static <T, R> R fold(Iterable<T> array, R initialValue, Accumulator<T, R> operation) {
        // The parameter doubles as the accumulator; elements are applied first to last, e.g.
        // summing [1, 2, 3] from 0 gives 6.
        for (T t : array) {
            initialValue = operation.apply(t, initialValue);
        }

        return initialValue;
    }

    /**
     * Accumulates value starting with initial value and applying operation to current accumulator
     * value and each element.
     */
    public static <T, R> R fold(T[] array, R initialValue, Accumulator<T, R> operation) {
        return fold(ArrayIterable.of(array), initialValue, operation);
    }

    /**
     * Accumulates value starting with initial value and applying operation to current accumulator
     * value and each element.
     */
    public static <T, R> R foldIndexed(Iterable<T> array, R initialValue, IndexedAccumulator<T, R> operation) {
        // The index starts at 0 and counts iteration positions.
        int i = 0;
        for (T t : array) {
            initialValue = operation.apply(i, t, initialValue);
            i++;
        }

        return initialValue;
    }

    /**
     * Accumulates value starting with initial value and applying operation to current accumulator
     * value and each element.
     */
    public static <T, R> R foldIndexed(T[] array, R initialValue, IndexedAccumulator<T, R> operation) {
        return foldIndexed(ArrayIterable.of(array), initialValue, operation);
    }

    /**
     * Accumulates value starting with initial value and applying operation to current accumulator
     * value and each element, starting from the end.
     */
    public static <T, R> R foldRight(Iterable<T> array, R initialValue, Accumulator<T, R> operation) {
        // An Iterable cannot be walked backwards, so it is copied into a list first. With (t, acc)
        // -> acc + t on ["a", "b", "c"] and "" the result is "cba".
        List<T> list = toList(array);

        for (int i = list.size() - 1; i >= 0; i--) {
            T t = list.get(i);
            initialValue = operation.apply(t, initialValue);
        }

        return initialValue;
    }

    /**
     * Accumulates value starting with initial value and applying operation to current accumulator
     * value and each element, starting from the end.
     */
    public static <T, R> R foldRight(T[] array, R initialValue, Accumulator<T, R> operation) {
        return foldRight(ArrayIterable.of(array), initialValue, operation);
    }

    /**
     * Accumulates value starting with initial value and applying operation to current accumulator
     * value and each element, starting from the end.
     */
    public static <T, R> R foldRight(List<T> list, R initialValue, Accumulator<T, R> operation) {
        // Reads the list in place without copying; a List argument picks this overload over the
        // Iterable one.
        for (int i = list.size() - 1; i >= 0; i--) {
            T t = list.get(i);
            initialValue = operation.apply(t, initialValue);
        }

        return initialValue;
    }

    /**
     * Accumulates value starting with initial value and applying operation to current accumulator
     * value and each element, starting from the end.
     */
    public static <T, R> R foldRightIndexed(Iterable<T> array, R initialValue, IndexedAccumulator<T, R> operation) {
        // Indices passed to the operation are the original positions, counting down from size - 1
        // to 0.
        List<T> list = toList(array);

        for (int i = list.size() - 1; i >= 0; i--) {
            T t = list.get(i);
            initialValue = operation.apply(i, t, initialValue);
        }

        return initialValue;
    }

    /**
     * Accumulates value starting with initial value and applying operation to current accumulator
     * value and each element, starting from the end.
     */
    public static <T, R> R foldRightIndexed(T[] array, R initialValue, IndexedAccumulator<T, R> operation) {
        return foldRightIndexed(ArrayIterable.of(array), initialValue, operation);
    }

    /**
     * Accumulates value starting with initial value and applying operation to current accumulator
     * value and each element, starting from the end.
     */
    public static <T, R> R foldRightIndexed(List<T> list, R initialValue, IndexedAccumulator<T, R> operation) {
        for (int i = list.size() - 1; i >= 0; i--) {
            T t = list.get(i);
            initialValue = operation.apply(i, t, initialValue);
        }

        return initialValue;
    }

    /**
     * Returns the last element matching the given predicate, or null if no such element was found.
     */
    @Nullable
    public static <T> T findLast(Iterable<T> array, Predicate<T> predicate) {
        // Scans every element even after a match, keeping the last one; a matching null element
        // also yields null.
        T match = null;
        for (T t : array) {
            if (predicate.apply(t)) {
                match = t;
            }
        }

        return match;
    }

    /**
     * Returns the last element matching the given predicate, or null if no such element was found.
     */
    @Nullable
    public static <T> T findLast(T[] array, Predicate<T> predicate) {
        return findLast(ArrayIterable.of(array), predicate);
    }

    /**
     * Returns the first element, which is an instance of the specified type parameter
     * T, or null if there is no such element.
     */
    @SuppressWarnings("JavadocReference")
    @Nullable
    public static <T> T findIsInstance(Iterable<?> array, Class<T> klass) {
        for (Object o : array) {
            // isInstance is false for null, so null elements are never returned here or by
            // filterIsInstance.
            if (klass.isInstance(o)) {
                return klass.cast(o);
            }
        }

        return null;
    }

    /**
     * Returns the first element, which is an instance of the specified type parameter
     * T, or null if there is no such element.
     */
    @SuppressWarnings("JavadocReference")
    @Nullable
    public static <T> T findIsInstance(T[] array, Class<T> klass) {
        return findIsInstance(ArrayIterable.of(array), klass);
    }

    
    /**
     * Returns a list containing all elements matching the given predicate.
     */
    public static <T> List<T> filter(Iterable<T> array, Predicate<T> predicate) {
        // Matching elements keep their input order.
        List<T> result = new ArrayList<>();
        for (T t : array) {
            if (predicate.apply(t)) {
                result.add(t);
            }
        }

        return result;
    }

    
    /**
     * Returns a map containing all elements matching the given predicate in the associated keys.
     */
    public static <S, T> Map<S, T> filter(Map<S, T> array, Predicate<S> predicate) {
        // The predicate sees keys only; values are copied as they are.
        Map<S, T> result = new HashMap<>(array.size());
        for (Map.Entry<S, T> t : array.entrySet()) {
            if (predicate.apply(t.getKey())) {
                result.put(t.getKey(), t.getValue());
            }
        }

        return result;
    }

    /**
     * Returns a list containing all elements matching the given predicate.
     */
    public static <T> List<T> filter(T[] array, Predicate<T> predicate) {
        return filter(ArrayIterable.of(array), predicate);
    }

    /**
     * Returns a list containing all elements that are instances of specified type parameter T.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> filterIsInstance(Iterable<?> array, Class<T> klass) {
        List<T> result = new ArrayList<>();
        for (Object o : array) {
            if (klass.isInstance(o)) {
                result.add(klass.cast(o));
            }
        }

        return result;
    }

    /**
     * Returns a list containing all elements that are instances of specified type parameter T.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> filterIsInstance(Object[] array, Class<T> klass) {
        return filterIsInstance(ArrayIterable.of(array), klass);
    }

    /**
     * Returns a list containing the results of applying the given transform function to each element in the given collection.
     */
    public static <S, T> List<T> map(Iterable<S> list, Mapper<S, T> transform) {
        List<T> results = new ArrayList<>();
        for (S s : list) {
            // One result per element in input order, null results included.
            results.add(transform.apply(s));
        }

        return results;
    }

    /**
     * Returns a list containing the results of applying the given transform function to each element in the given collection.
     */
    public static <S, T> List<T> map(S[] array, Mapper<S, T> transform) {
        return map(ArrayIterable.of(array), transform);
    }

    /**
     * Returns a set containing the results of applying the given transform function to each element in the given collection.
     */
    public static <S, T> Set<T> mapUnique(Iterable<S> list, Mapper<S, T> transform) {
        // Results that are equal by equals collapse, and their order is not kept.
        Set<T> results = new HashSet<>();
        for (S s : list) {
            results.add(transform.apply(s));
        }

        return results;
    }

    /**
     * Returns a set containing the results of applying the given transform function to each element in the given collection.
     */
    public static <S, T> Set<T> mapUnique(S[] array, Mapper<S, T> transform) {
        return mapUnique(ArrayIterable.of(array), transform);
    }

    /**
     * Returns a list containing the non-null results of applying the given transform function to each element in the given collection.
     */
    public static <S, T> List<T> mapNotNull(Iterable<S> list, Mapper<S, T> transform) {
        List<T> results = new ArrayList<>();
        for (S s : list) {
            T result = transform.apply(s);
            // Only the transform's null results are dropped; null input elements still reach the
            // transform.
            if (result != null) {
                results.add(result);
            }
        }

        return results;
    }

    /**
     * Returns a list containing the non-null results of applying the given transform function to each element in the given collection.
     */
    public static <S, T> List<T> mapNotNull(S[] array, Mapper<S, T> transform) {
        return mapNotNull(ArrayIterable.of(array), transform);
    }

    /**
     * Returns a set containing the non-null results of applying the given transform function to each element in the given collection.
     */
    public static <S, T> Set<T> mapUniqueNotNull(Iterable<S> list, Mapper<S, T> transform) {
        Set<T> results = new HashSet<>();
        for (S s : list) {
            T result = transform.apply(s);
            if (result != null) {
                results.add(result);
            }
        }

        return results;
    }

    /**
     * Returns a set containing the non-null results of applying the given transform function to each element in the given collection.
     */
    public static <S, T> Set<T> mapUniqueNotNull(S[] array, Mapper<S, T> transform) {
        return mapUniqueNotNull(ArrayIterable.of(array), transform);
    }

    /**
     * Appends the results of applying the given transform function to the given collection's entries and returns it as a list.
     */
    public static <S, T, U> List<U> flatMap(Map<S, T> map, Mapper<Map.Entry<S, T>, U> transform) {
        List<U> results = new ArrayList<>();
        // Gives exactly one result per entry, in the map's entry iteration order.
        for (Map.Entry<S, T> s : map.entrySet()) {
            results.add(transform.apply(s));
        }

        return results;
    }

    /**
     * Returns collection of values of each iterable in the map.
     */
    public static <S, T> Collection<T> flattenValues(Map<S, ? extends Iterable<T>> map) {
        // map.size() counts entries, not elements, so this is only a starting capacity; the list
        // grows as needed.
        List<T> results = new ArrayList<>(map.size());

        for (Iterable<T> s : map.values()) {
            for (T val : s) {
                results.add(val);
            }
        }

        return results;
    }

    /**
     * Returns collection of values of each array in the map.
     */
    public static <S, T> Collection<T> flattenArrayValues(Map<S, T[]> map) {
        // Arrays are appended in the map's value iteration order, each keeping its own order.
        List<T> results = new ArrayList<>(map.size());

        for (T[] val : map.values()) {
            //noinspection ConstantConditions
            results.addAll(Arrays.asList(val));
        }

        return results;
    }

    
    /**
     * Converts an Iterable to a map from Key -> Value using the transform
     * iterable to [Key, Value] pairs.
     */
    public static <S, T, U> Map<T, U> associate(Iterable<S> collection, PairTransform<S, T, U> transform) {
        Map<T, U> map = new HashMap<>();
        for (S s : collection) {
            Pair<T, U> entry = transform.apply(s);
            // When two elements give equal keys, the later pair's value replaces the earlier one.
            map.put(entry.first, entry.second);
        }

        return map;
    }

    
    /**
     * Converts an array to a map from Key -> Value using the transform
     * iterable to [Key, Value] pairs.
     */
    public static <S, T, U> Map<T, U> associate(S[] array, PairTransform<S, T, U> transform) {
        return associate(ArrayIterable.of(array), transform);
    }

    
    /**
     * Converts an Iterable to a map from Key -> Value using the transform
     * iterable to Key and reusing value.
     */
    public static <S, T> Map<T, S> associateBy(Iterable<S> collection, KeySelector<S, T> selector) {
        Map<T, S> map = new HashMap<>();
        for (S s : collection) {
            // Later elements with an equal key replace earlier ones, e.g. keys a, b, a keep the
            // third element for a.
            map.put(selector.apply(s), s);
        }

        return map;
    }

    
    /**
     * Converts an array to a map from Key -> Value using the transform
     * iterable to Key and reusing value.
     */
    public static <S, T> Map<T, S> associateBy(S[] array, KeySelector<S, T> selector) {
        return associateBy(ArrayIterable.of(array), selector);
    }

    /**
     * Groups elements of the original collection by the key returned by the given pair transform.
     */
    public static <S, T, U> Map<T, List<U>> group(Iterable<S> collection, PairTransform<S, T, U> transform) {
        Map<T, List<U>> results = new HashMap<>();

        for (S s : collection) {
            Pair<T, U> entry = transform.apply(s);

            // The first element for a key creates its list; each list keeps the elements'
            // encounter order.
            List<U> values = results.get(entry.first);
            if (values == null) {
                values = new ArrayList<>();
                results.put(entry.first, values);
            }

            values.add(entry.second);
        }

        return results;
    }

    /**
     * Groups elements of the original array by the key returned by the given pair transform.
     */
    public static <S, T, U> Map<T, List<U>> group(S[] array, PairTransform<S, T, U> transform) {
        return group(ArrayIterable.of(array), transform);
    }

    /**
     * Groups elements of the original collection by the key returned by the given pair transform.
     */
    public static <S, T, U> Map<T, Set<U>> groupUnique(Iterable<S> collection, PairTransform<S, T, U> transform) {
        Map<T, Set<U>> results = new HashMap<>();

        for (S s : collection) {
            Pair<T, U> entry = transform.apply(s);

            // Within a key, equal values collapse into one.
            Set<U> values = results.get(entry.first);
            if (values == null) {
                values = new HashSet<>();
                results.put(entry.first, values);
            }

            values.add(entry.second);
        }

        return results;
    }

    /**
     * Groups elements of the original array by the key returned by the given pair transform.
     */
    public static <S, T, U> Map<T, Set<U>> groupUnique(S[] array, PairTransform<S, T, U> transform) {
        return groupUnique(ArrayIterable.of(array), transform);
    }

    /**
     * Groups elements of the original iterable by the key returned by the given key selector
     * function applied to each element and returns a map where each group key is associated with a
     * list of corresponding elements.
     */
    public static <S, T> Map<T, List<S>> groupBy(Iterable<S> collection, KeySelector<S, T> selector) {
        Map<T, List<S>> results = new HashMap<>();

        for (S s : collection) {
            T key = selector.apply(s);

            // A null key is allowed, since HashMap accepts it; its elements are grouped like any
            // other.
            List<S> values = results.get(key);
            if (values == null) {
                values = new ArrayList<>();
                results.put(key, values);
            }

            values.add(s);
        }

        return results;
    }

    /**
     * Groups elements of the original array by the key returned by the given key selector function
     * applied to each element and returns a map where each group key is associated with a list of
     * corresponding elements.
     */
    public static <S, T> Map<T, List<S>> groupBy(S[] array, KeySelector<S, T> selector) {
        return groupBy(ArrayIterable.of(array), selector);
    }

    /**
     * Groups elements of the original iterable by the key returned by the given key selector.
     */
    public static <S, T> Map<T, Set<S>> groupUniqueBy(Iterable<S> collection, KeySelector<S, T> selector) {
        Map<T, Set<S>> results = new HashMap<>();

        for (S s : collection) {
            T key = selector.apply(s);

            Set<S> values = results.get(key);
            if (values == null) {
                values = new HashSet<>();
                results.put(key, values);
            }

            values.add(s);
        }

        return results;
    }

    /**
     * Groups elements of the original array by the key returned by the given key selector function
     * applied to each element and returns a map where each group key is associated with a set of
     * corresponding elements.
     */
    public static <S, T> Map<T, Set<S>> groupUniqueBy(S[] arrray, KeySelector<S, T> selector) {
        return groupUniqueBy(ArrayIterable.of(arrray), selector);
    }

    
    /**
     * Returns set of all common elements with the other array.
     */
    public static <T> Set<T> intersect(Iterable<T> first, Iterable<T> second) {
        // Keeps elements of first that also occur in second, with duplicates collapsed, e.g. [1,
        // 1, 2] and [2, 3] give {2}.
        Set<T> inteserction = new HashSet<>();
        for (T t : first) {
            inteserction.add(t);
        }

        // second goes into a set so retainAll tests membership by hash lookup.
        Set<T> set = new HashSet<>();
        for (T t : second) {
            set.add(t);
        }

        inteserction.retainAll(set);
        return inteserction;
    }

    
    /**
     * Returns set of all common elements with the other array.
     */
    public static <T> Set<T> intersect(T[] first, T[] second) {
        return intersect(ArrayIterable.of(first), ArrayIterable.of(second));
    }

    /**
     * Returns a set containing all common elements of two collections.
     */
    public static <T> Set<T> intersect(List<T> list1, List<T> list2) {
        // For List arguments this overload is chosen over the Iterable one; the result is the
        // same.
        Set<T> intersection = new HashSet<>(list1);
        intersection.retainAll(new HashSet<>(list2));
        return intersection;
    }

    /**
     * Returns all elements from supplied collections in a list.
     */
    @SafeVarargs
    public static <T> List<T> join(Iterable<T>... collections) {
        // With no arguments the result is an empty list; inputs are appended in argument order.
        List<T> results = new ArrayList<>();
        for (Iterable<T> collection : collections) {
            for (T t : collection) {
                results.add(t);
            }
        }

        return results;
    }

    /**
     * Returns all elements from supplied collections in a list.
     */
    @SafeVarargs
    public static <T> List<T> join(T[]... collections) {
        List<T> results = new ArrayList<>();
        for (T[] collection : collections) {
            Collections.addAll(results, collection);
        }

        return results;
    }

    /**
     * Returns all elements from supplied collections in a list.
     */
    @SafeVarargs
    public static <T> List<T> join(Collection<T>... collections) {
        // Summing sizes first lets the list be allocated once at full size. A call with only
        // Collections resolves here rather than to the Iterable overload.
        int size = 0;
        for (Collection<T> container : collections) {
            size += container.size();
        }

        List<T> results = new ArrayList<>(size);
        for (Collection<T> container : collections) {
            results.addAll(container);
        }

        return results;
    }

    /**
     * Returns count of occurrences of elements matching the predicate.
     */
    public static <T> int count(Iterable<T> collection, Predicate<T> predicate) {
        int count = 0;
        for (T t : collection) {
            if (predicate.apply(t)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns count of occurrences of elements matching the predicate.
     */
    public static <T> int count(T[] collection, Predicate<T> predicate) {
        return count(ArrayIterable.of(collection), predicate);
    }

    //endregion

    //region Builders

    /**
     * Generates a hash map containing specified pairs.  Replacement for
     * {@code new HashMap<K, V>() {{
     *     put(k, v);
     *     ...
     * }};
     * }
     */
    @SafeVarargs
    public static <K, V> HashMap<K, V> hashMapOf(Pair<K, V>... defaults) {
        // Pairs with equal keys keep the last value; defaults.length is only the initial capacity.
        HashMap<K, V> properties = new HashMap<>(defaults.length);
        for (Pair<K, V> pair : defaults) {
            properties.put(pair.first, pair.second);
        }

        return properties;
    }

    //endregion
}
