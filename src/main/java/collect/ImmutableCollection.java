/*
 * Provides a read-only collection base whose mutators are all final and throw
 * UnsupportedOperationException. Subclasses supply size, contains, unmodifiableIterator and
 * isPartialView. They may also expose a backing array through internalArray together with
 * getStartIndex and getEndIndex, and they copy elements out through writeTo. Both toArray
 * overloads end in toArray(Object[]), which either copies a slice of the backing array or fills
 * the caller's array through writeTo.
 */
package collect;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableIterator;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

import javax.annotation.CheckForNull;

public abstract class ImmutableCollection extends AbstractCollection implements Serializable {
    /**
     * This is zero-length, so toArray() either allocates a new Object[] of exactly size() elements
     * or, when the collection is empty, returns this shared array itself.
     */
    private static final Object[] EMPTY_ARRAY = new Object[0];

    /**
     * The package-private constructor limits subclasses to this package.
     */
    ImmutableCollection() {
    }

    @Override
    @Deprecated
    public final boolean add(Object e) {
        // Each mutator is final, so no subclass can make the collection writable through the
        // Collection interface.
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final boolean remove(@CheckForNull Object object) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final boolean addAll(Collection newElements) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final boolean removeAll(Collection oldElements) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final boolean retainAll(Collection elementsToKeep) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public abstract boolean contains(@CheckForNull Object object);

    @Override
    public Iterator iterator() {
        // Guava's UnmodifiableIterator rejects remove, so iteration cannot change the collection
        // either.
        return unmodifiableIterator();
    }

    public abstract UnmodifiableIterator unmodifiableIterator();

    @CheckForNull
    Object[] internalArray() {
        // The default null means there is no backing array, which sends toArray down the writeTo
        // path.
        return null;
    }

    abstract boolean isPartialView();

    @Override
    public final Object[] toArray() {
        return this.toArray(EMPTY_ARRAY);
    }

    @Override
    public final Object[] toArray(Object[] other) {
        Objects.requireNonNull(other);
        int size = this.size();
        Object[] internalArray;
        // Example with size 3: a caller array of length 0 gets either a slice copy or a new array
        // of length 3. Length 5 is filled in place and gets null at index 3 to mark the end.
        // Length 3 is filled in place.
        if (other.length < size) {
            internalArray = this.internalArray();
            if (internalArray != null) {
                // Any subclass whose internalArray returns non-null must override getStartIndex
                // and getEndIndex, because the base versions throw. The result takes the caller's
                // array class.
                return Arrays.copyOfRange(internalArray, this.getStartIndex(), this.getEndIndex(), other.getClass());
            }

            other = (Object[]) Array.newInstance(other.getClass().getComponentType(), size);
        } else if (other.length > size) {
            other[size] = null;
        }

        internalArray = other;
        // writeTo is expected to fill positions offset through offset + size - 1.
        this.writeTo(other, 0);
        return internalArray;
    }

    int getEndIndex() {
        throw new UnsupportedOperationException();
    }

    int getStartIndex() {
        throw new UnsupportedOperationException();
    }

    public ImmutableList asList() {
        throw null;
    }

    int writeTo(Object[] dst, int offset) {
        throw null;
    }
}
