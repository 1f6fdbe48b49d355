package cim.kinomuza;

import android.util.ArrayMap;

import java.util.Map;

/**
 * Map keyed by insertion index.
 */
public class TasksList
{
    // Инициализируем список
    public Map<Integer, Task> list = new ArrayMap<Integer, Task> ();

    public void add(Task item1)
    {
        Task item=new Task();
        item=item1;
        // The key is the current size, so keys stay 0..size-1 only while no entry is removed.
        list.put( list.size(), item);
    }

    public Task get(int n)
{
    // Returns null for missing or out-of-range indexes instead of throwing.
    if (n<list.size() && list.get(n)!=null){
    return list.get(n);
    }
    return null;
}


    // Функция удаления строки с заданным индексом
    public Boolean remove(int n)
    {
        if (n<list.size() && list.get(n)!=null){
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
