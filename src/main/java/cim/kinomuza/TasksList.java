package cim.kinomuza;

import android.util.ArrayMap;

import java.util.Collections;
import java.util.Map;

/**
 * Map keyed by insertion index.
 */
public class TasksList
{
    // Инициализируем список
    public Map<Integer, Task> list = new ArrayMap<Integer, Task> ();

    public void add(Task item)
    {
        // The key follows the highest one, so no entry is overwritten after a removal.
        list.put( list.isEmpty() ? 0 : Collections.max(list.keySet()) + 1, item);
    }

    public Task get(int n)
{
    // Returns null for missing indexes instead of throwing.
    if (list.get(n)!=null){
    return list.get(n);
    }
    return null;
}


    // Функция удаления строки с заданным индексом
    public Boolean remove(int n)
    {
        if (list.get(n)!=null){
            list.remove(n);
            return true;
        }
        return false;
    }

    // Функция подсчёта количества элементов в списке
    public int size()
    {
        return list.size();
    }

}
