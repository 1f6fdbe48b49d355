package cim.kinomuza;

import android.util.ArrayMap;

import java.util.Map;

/**
 * Keys are the positions 0..size-1, and add() uses size() as the next key. Removing any key but
 * the last makes a later add() overwrite an existing entry.
 */
public class RatingsList {
    public Map<Integer, Rating> list;

    public RatingsList() {
        list = new ArrayMap<>();
    }

    public void add(Rating rating) {
        new Rating();
        list.put(list.size(),rating);
    }

    public Rating get(int position) {
        Rating rating;
        // Returns null for a position out of range or without an entry instead of throwing.
        if((position < list.size()) && (list.get(position)!=null)) {
            rating = list.get(position);
        }
        else{
            return null;
        }
        return rating;
    }

    public Boolean remove(int position) {
        if((position < list.size()) && (list.get(position)!=null)) {
            list.remove(position);
            return true;
        } else {
            return false;
        }
    }

    public int size() {
        return list.size();
    }
}
