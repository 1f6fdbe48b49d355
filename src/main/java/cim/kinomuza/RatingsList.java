package cim.kinomuza;

import android.util.ArrayMap;

import java.util.Collections;
import java.util.Map;

/**
 * Keys are the positions 0..size-1 while nothing is removed; add() uses the key after the highest
 * one, so no entry is overwritten.
 */
public class RatingsList {
    public Map<Integer, Rating> list;

    public RatingsList() {
        list = new ArrayMap<>();
    }

    public void add(Rating rating) {
        list.put(list.isEmpty() ? 0 : Collections.max(list.keySet()) + 1,rating);
    }

    public Rating get(int position) {
        Rating rating;
        // Returns null for a position without an entry instead of throwing.
        if(list.get(position)!=null) {
            rating = list.get(position);
        }
        else{
            return null;
        }
        return rating;
    }

    public Boolean remove(int position) {
        if(list.get(position)!=null) {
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
