/*
 * Keeps elements in insertion order in a source list. When a filter or comparator is set, it also
 * keeps a derived copy holding only the elements the filter accepts, in comparator order. Reads,
 * size, iteration and index lookups go to that copy when it exists and to the source otherwise.
 * Writes land in the source, and refresh() then rebuilds the copy. So indexes passed to add refer
 * to source order, while indexes passed to get, remove(int) and set refer to the visible order.
 */
package com.zalnovio.app.pages.data;

import android.support.annotation.NonNull;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class ComparableList<T> implements List<T> {

	public static interface Filter<T> {
		public boolean isValid(T element);
	}

	public static interface CompareMethod<T> extends Comparator<T> {
	}

	private List<T> _source = new LinkedList<T>();
	/**
	 * Null exactly when both _filter and _compare are null, which is when reads fall through to
	 * _source.
	 */
	private List<T> _sorted = null;
	private Filter<T> _filter = null;
	private CompareMethod<T> _compare = null;

	/**
	 * The location is a source index, not a position in the filtered or sorted view; the same
	 * holds for addAll with a location.
	 */
	public void add(int location, T object) {
		_source.add(location, object);
		refresh();
	}

	public boolean add(T object) {
		boolean result = false;
		if (_source.add(object)) {
			refresh();
			result = true;
		}
		return result;
	}

	public boolean addAll(int location, Collection<? extends T> collection) {
		boolean result = false;
		if (_source.addAll(location, collection)) {
			refresh();
			result = true;
		}
		return result;
	}

	public boolean addAll(Collection<? extends T> collection) {
		boolean result = false;
		if (_source.addAll(collection)) {
			refresh();
			result = true;
		}
		return result;
	}

	public void clear() {
		_source.clear();
		refresh();
	}

	public boolean contains(Object object) {
		return getActiveList().contains(object);
	}

	public boolean containsAll(Collection<?> collection) {
		return getActiveList().containsAll(collection);
	}

	public T get(int location) {
		return getActiveList().get(location);
	}

	public int indexOf(Object object) {
		return getActiveList().indexOf(object);
	}

	public boolean isEmpty() {
		return getActiveList().isEmpty();
	}

	@NonNull
	public Iterator<T> iterator() {
		if (getActiveList() == _source) {
			return _source.iterator();
		}
		final Iterator<T> inner = _sorted.iterator();
		return new Iterator<T>() {
			private T _last = null;

			public boolean hasNext() {
				return inner.hasNext();
			}

			public T next() {
				_last = inner.next();
				return _last;
			}

			// Removes the element from the copy and its first equal element from the source,
			// keeping both in step without a full rebuild.
			public void remove() {
				inner.remove();
				_source.remove(_last);
			}
		};
	}

	public int lastIndexOf(Object object) {
		return  getActiveList().lastIndexOf(object);
	}

	@NonNull
	public ListIterator<T> listIterator() {
		return getActiveList().listIterator();
	}

	@NonNull
	public ListIterator<T> listIterator(int location) {
		return getActiveList().listIterator(location);
	}

	/**
	 * Looks up the element by its visible index, then removes the first equal element from the
	 * source. A null element is neither removed nor refreshed, and null is returned.
	 */
	public T remove(int location) {
		T temp = get(location);
		if (temp != null) {
			_source.remove(temp);
			refresh();
		}
		return temp;
	}

	public boolean remove(Object object) {
		boolean result = false;
		// No refresh is needed in this branch because there is no derived copy.
		if (getActiveList() == _source) {
			result = _source.remove(object);
		} else {
			result = _sorted.remove(object);
			if (result) {
				_source.remove(object);
				refresh();
			}
		}
		return result;
	}

	public boolean removeAll(Collection<?> collection) {
		boolean result = false;
		if (getActiveList() == _source) {
			result = _source.removeAll(collection);
		} else {
			// Each element of the collection removes at most one occurrence from both lists; the
			// copy is rebuilt once at the end.
			for (Object item : collection) {
				if (_sorted.remove(item)) {
					_source.remove(item);
					result = true;
				}
			}
			if (result) {
				refresh();
			}
		}
		return result;
	}

	public boolean retainAll(Collection<?> collection) {
		boolean result = false;
		if (getActiveList() == _source) {
			result = _source.retainAll(collection);
		} else {
			// Only visible elements are candidates, so elements hidden by the filter stay in the
			// source even when the collection lacks them.
			List<T> temp = new LinkedList<T>();
			for (T item : _sorted) {
				if (!collection.contains(item)) {
					temp.add(item);
				}
			}
			result = removeAll(temp);
		}
		return result;
	}

	public T set(int location, T object) {
		// Turns a visible index into the source index of the first equal element. Example: source
		// [b, a] sorted into [a, b]; set(0, c) replaces a in the source, giving [b, c] before
		// re-sorting.
		if (_sorted == getActiveList()) {
			T result = _sorted.get(location);
			location = _source.indexOf(result);
		}
		T result = _source.set(location, object);
		refresh();
		return result;
	}

	public int size() {
		return getActiveList().size();
	}

	@NonNull
	public List<T> subList(int start, int end) {
		return getActiveList().subList(start, end);
	}

	@NonNull
	public Object[] toArray() {
		return getActiveList().toArray();
	}

	@NonNull
	public <T1> T1[] toArray(T1[] array) {
		return getActiveList().toArray(array);
	}
	
	public Filter<T> getFilter() {
		return _filter;
	}
	
	public void setFilter(Filter<T> filter) {
		// Filters are compared by reference, so passing the same instance again does nothing. A
		// filter whose rules change needs an explicit refresh().
		if (filter != _filter) {
			_filter = filter;
			refresh();
		}
	}
	
	public CompareMethod<T> getCompare() {
		return _compare;
	}
	
	public void setCompareMethod(CompareMethod<T> compare) {
		if (compare != _compare) {
			_compare = compare;
			refresh();
		}
	}
	
	/**
	 * Collections.sort is stable, so equal elements keep their source order. Example: for source
	 * [3, 1, 2], a filter accepting odd values and an ascending comparator, the copy becomes [1,
	 * 3].
	 */
	public void refresh() {
		if (_filter == null && _compare == null) {
			_sorted = null;
		} else {
			if (_filter == null) {
				_sorted = new LinkedList<T>(_source);
			} else {
				_sorted = new LinkedList<T>();
				for (T object : _source) {
					if (_filter.isValid(object)) {
						_sorted.add(object);
					}
				}
			}
			if (_compare != null) {
				Collections.sort(_sorted, _compare);
			}
		}
	}
	
	private List<T> getActiveList() {
		return _sorted != null ? _sorted : _source;
	}

}
