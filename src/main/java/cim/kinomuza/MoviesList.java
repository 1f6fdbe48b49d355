package cim.kinomuza;

import android.util.ArrayMap;

import java.util.Collections;
import java.util.Map;

/**
 * add keys each movie after the highest key, so the keys run 0 to size-1 while nothing is removed.
 * get returns null for a position with no movie.
 */
public class MoviesList {
    public Map<Integer, Movie> list = new ArrayMap<>();

    public void add(Movie movie) {

        list.put(list.isEmpty() ? 0 : Collections.max(list.keySet()) + 1, movie);

    }

    public Movie get(int position) {
        if (list.get(position) == null) return null;
        return list.get(position);
    }

    public Boolean remove(int position) {

        if (list.get(position) == null) return false;
        list.remove(position);

        return true;
    }

    public int size(){
        return list.size();
    }


}
