package cim.kinomuza;

import android.util.ArrayMap;

import java.util.Collections;
import java.util.Map;

/**
 * Each message is added under the key after the highest one, so the first message gets key 0 and
 * get(i) behaves like an index. A key with no message, including a negative one, returns null.
 */
public class MessagesList {
    public Map<Integer, Message> list = new ArrayMap<Integer, Message>();

    public MessagesList () {}

    public void add(Message in_message) {
        list.put(list.isEmpty() ? 0 : Collections.max(list.keySet()) + 1, in_message);
    }
    public Message get(int i) {
        if (list.get(i) != null) {
            return list.get(i);
        } else {
            return null;
        }
    }
    public Boolean remove(int i) {
        if (list.get(i) != null) {
            list.remove(i);
            return true;
        } else {
            return false;
        }
    }
    public int size() {
        return list.size();
    }
}
