/**
 * Receives the choice of a ListMenu: row is 0 or the -1/-2 edge code, index the selected item.
 */
public interface ItemListener {
    /**
     * source is only an Object, so a listener serving several menus must compare it to tell them
     * apart.
     */
    public void onItem(Object source, int row, int index);
}
