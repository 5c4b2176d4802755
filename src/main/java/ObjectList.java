/**
 * List whose items array is always exactly as long as the list, so items.length is the count.
 */
public final class ObjectList {
    public Object[] items = new Object[0];

    public void add(Object o) {
        resize(items.length + 1);
        items[items.length - 1] = o;
    }

    /**
     * Removes the first occurrence and closes the gap.
     */
    public void remove(Object o) {
        int index = indexOf(o);
        if (index < 0) {
            return;
        }
        Object[] newItems = new Object[items.length - 1];
        System.arraycopy(items, 0, newItems, 0, index);
        System.arraycopy(items, index + 1, newItems, index, items.length - index - 1);
        items = newItems;
    }

    public void clear() {
        items = new Object[0];
    }

    public void set(int index, Object o) {
        items[index] = o;
    }

    public int indexOf(Object o) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == o) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps the first n items, or pads with null up to n.
     */
    public void resize(int n) {
        Object[] newItems = new Object[n];
        System.arraycopy(items, 0, newItems, 0, Math.min(n, items.length));
        items = newItems;
    }
}
