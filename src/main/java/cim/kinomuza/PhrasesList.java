/*
 * Maps integer keys to Phrases in an ArrayMap and offers list-style add, get, remove and size.
 * Keys stay 0..n-1 only until a removal leaves a gap.
 */
package cim.kinomuza;

import android.util.ArrayMap;

import java.util.Collections;
import java.util.Map;

public class PhrasesList {
    public Map<Integer,Phrase> list = new ArrayMap<>();

    /**
     * The given object itself is stored under the index after the highest one.
     */
    public void add (Phrase phrase){
        // For example, keys {0,2} give the next key 3.
        list.put((list.isEmpty() ? 0 : Collections.max(list.keySet()) + 1),phrase);
    }

    public Phrase get(int pos){
        if (list.get(pos)!=null){
            return list.get(pos);
        }
        else{
            return null;
        }
    }

    /**
     * Returns false when there is no entry at that key. Later keys are not shifted down.
     */
    public Boolean remove(int pos){
        if (list.get(pos)!=null){
            list.remove(pos);
        }
        else{
            return false;
        }
        return  true;
    }

    public int size(){
        return list.size();
    }
}
