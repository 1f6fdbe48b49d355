package cim.kinomuza;

/**
 * Receives taps and long presses on list rows. Both callbacks get the row's adapter position.
 */
public interface RecyclerClickListener {
    /**
     * Defines how to get notified when a rapid user interaction happens on the RecyclerView.
     * @param position Adapter position of the Model class used to feed the rapid user interaction on the RecyclerVIew.
     */
    void onPositionClicked(int position);

    /**
     * Defines how to get notified when a rapid user interaction happens on the RecyclerView.
     * @param position Adapter position of the Model class used to feed the rapid user interaction on the RecyclerVIew.
     */
    void onLongClicked(int position);
}
