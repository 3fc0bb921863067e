package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ObjectCache {

    private final Hashtable values = new Hashtable();
    private final Vector order = new Vector();//Keys, least recently put first

    /**
     * Reading leaves the order alone; only put makes a key newest.
     */
    public synchronized Object get(Object key) {
        return values.get(key);
    }

    /**
     * Makes the key the newest, whether it was there or not.
     */
    public synchronized void put(Object key, Object value) {
        order.removeElement(key);
        order.addElement(key);
        values.put(key, value);
    }

    public synchronized void remove(Object key) {
        order.removeElement(key);
        values.remove(key);
    }

    /**
     * A copy, oldest first, so callers may remove keys while walking it.
     */
    public synchronized Object[] keys() {
        Object[] keys = new Object[order.size()];
        order.copyInto(keys);
        return keys;
    }
}
