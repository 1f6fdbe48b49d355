package cim.kinomuza;

import android.util.ArrayMap;

import java.util.Map;

/**
 * Keys are assigned as the current size, so the first message gets key 0 and get(i) behaves like
 * an index. Out-of-range indexes, including negative ones, return null.
 */
public class MessagesList {
    public Map<Integer, Message> list = new ArrayMap<Integer, Message>();

    public MessagesList () {}

    public void add(Message in_message) {
        Message message = new Message();
        list.put(list.size(), in_message);
    }
    public Message get(int i) {
        if ((i < list.size())&&(list.get(i) != null)) {
            return list.get(i);
        } else {
            return null;
        }
    }
    public Boolean remove(int i) {
        if ((i < list.size())&&(list.get(i) != null)) {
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
