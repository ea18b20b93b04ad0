package android.ext.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.ext.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import com.solvarex.appygeek.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * <p>An ArrayAdapter is an adapter where all the data is stored in an array. The contents of the
 * array are converted to views by calling the method {@link #populateView(int, View, Object)} for each item
 * in the array. See views optimization tips in {@link BaseAdapter#getView(int, View, android.view.ViewGroup)}.</p>
 *
 * <p>A ArrayAdapter is suitable if the data displayed in a {@link android.widget.AdapterView AdapterView}
 * is by nature static.</p>
 *
 * <p>The <code>getView()</code> method is final: the <a href="http://en.wikipedia.org/wiki/Template_method_pattern">template
 * method pattern</a> has been applied. So to customize the view of each ArrayAdapter, nothing to do but to
 * implement only two methods : {@code populateView(int viewType, View view, T item)} and
 * {@code recycleView(int viewType, View view, T item)}.</p>
 *
 * <p>You may also return a custom {@link android.widget.Filterable Filter} to filter an ArrayAdapter.
 * See {@link #getFilter()} more information.</p>
 *
 * @param <T> The type of the items in the underlining array.
 *
 * @see android.ext.widget.ArrayAdapter
 */
public class ArrayAdapter<T> implements Filterable, ListAdapter, SpinnerAdapter {
	
    /**
     * Observers registered through registerDataSetObserver live here. notifyDataSetChanged fans
     * out to all of them.
     */
    private final DataSetObservable m_observable = new DataSetObservable();

    private Context m_context;
    private LayoutInflater m_inflater;
    private int[] m_resources;
    private boolean m_notifyOnChange = true;

    private ArrayList<T> m_items;
    private ArrayList<T> m_results;
    private Filter m_filter;
    
    /**
     * Constructor
     *
     * @param context The current context.
     * @param resource The resource ID for a layout file to use when
     *                 instantiating views.
     * @param objects The objects to represent in the ListView.
     */
    public ArrayAdapter(Context context, int resource, ArrayList<T> objects) {
    	this(context, new int[] { resource }, objects);
    }

    /**
     * Constructor
     *
     * @param context The current context.
     * @param resources The resources ID for a layout file to use when
     * 	               instantiating views type.
     */
    public ArrayAdapter(Context context, int[] resources) {
    	this(context, resources, null);
    }

    /**
     * Constructor
     *
     * @param context The current context.
     * @param resources The resources ID for a layout file to use when
     * 	               instantiating views type.
     * @param objects The objects to represent in the ListView.
     */
    public ArrayAdapter(Context context, int[] resources, ArrayList<T> objects) {
        m_context = context;
        // The caller's list is kept by reference, not copied. add, insert, remove, clear and sort
        // change that same list.
        m_items = (objects != null) ? objects : new ArrayList<T>();
        // Until a filter publishes, the shown results are the full item list itself, the same
        // object.
        m_results = m_items;
        m_inflater = LayoutInflater.from(context);
        m_resources = resources;
    }

    public Context getContext() {
        return m_context;
    }

    public LayoutInflater getLayoutInflater() {
        return m_inflater;
    }
    
    public boolean isEmpty() {
    	return getCount() == 0;
    }

    public int getCount() {
        return m_results.size();
    }

    public T getItem(int position) {
    	// Out-of-range positions, including -1, give null instead of throwing.
    	return (position >= 0 && position < getCount()) ? m_results.get(position) : null;
    }
    
    public T getItem(long id) {
    	// An id that matches no row gives position -1, so this returns null.
    	return getItem(getPosition(id));
    }

    public ArrayList<T> getItems() {
        return m_results;
    }
    
    public ArrayList<T> getAllItems() {
        return m_items;
    }
    
    public int getViewTypeResource(int type) {
        return m_resources[type];
    }

    public int getViewTypeCount() {
        return m_resources.length;
    }

	public int getItemViewType(T item) {
		int position = getPosition(item);
		// Returns -1 when the item is not among the current, possibly filtered, results.
		return (position != -1) ? getItemViewType(position) : -1;
	}

    public int getItemViewType(int position) {
    	return 0;
    }
    
	public long getItemId(T item) {
		int position = getPosition(item);
		// Long.MIN_VALUE marks "not found". With the default ids equal to positions, a real id is
		// never negative.
		return (position != -1) ? getItemId(position) : Long.MIN_VALUE;
	}
	
	public long getItemId(int position) {
		return position;
	}

	public int getPosition(T item) {
        // Matches by equals() and searches only the filtered results, not every item.
        return m_results.indexOf(item);
    }
	
	public int getPosition(long id) {
		// Linear scan; the first row whose id matches wins. With the default getItemId(position),
		// the result equals the id when it is in range.
		int position = -1, i = 0, l = getCount(); 
		while(i < l) {
			if(getItemId(i) == id) {
				position = i;
				break;
			}
			i++;
		}
        return position;
    }

	public boolean hasStableIds() {
		return false;
	}
	
	public boolean isEnabled(int position) {
		return true;
	}
	
    public boolean areAllItemsEnabled() {
    	return true;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    public boolean add(T item) {
		// An item equal to one already present replaces it at the same position and is not
		// duplicated.
		int index = m_items.indexOf(item);
		if(index != -1) {
			m_items.set(index, item);
		} else {
			m_items.add(item);
		}
        if(m_notifyOnChange) notifyDataSetChanged();
        // True only when the item was newly appended.
        return index == -1;
    }

    public boolean insert(T item, int index) {
		boolean result = true;
		// An item already present is moved rather than duplicated.
		int oldIndex = m_items.indexOf(item);
		if(oldIndex != -1) {
			m_items.remove(oldIndex);
			// True only when the item was newly inserted, as with add.
			result = false;
			if(oldIndex < index) {
				// Removing it from before the target shifts later items down by one. Example:
				// [A,B,C], insert(A,2) removes A to give [B,C], index 1 then gives [B,A,C].
				index--;
			}
		}
        // Index must be in 0..size of the list after any removal, or add throws
        // IndexOutOfBoundsException.
        m_items.add(index, item);
        if(m_notifyOnChange) notifyDataSetChanged();
        return result;
    }

    public boolean remove(T item) {
    	// Observers are notified even when nothing was removed.
    	boolean result = m_items.remove(item);
        if(m_notifyOnChange) notifyDataSetChanged();
        return result;
    }

    public void clear() {
    	m_items.clear();
    	// Clearing also drops any published filter result, so the empty full list is shown.
    	m_results = m_items;
    	if(m_notifyOnChange) notifyDataSetChanged();
    }

	public void sort(Comparator c) {
		// Sorts the full list in place. A separately published filter result keeps its own order.
		performSort(m_items, c);
		if (m_notifyOnChange) notifyDataSetChanged();
	}

    @SuppressWarnings("unchecked")
	protected void populateView(int viewType, View view, int position, T item) {
    	// Subclasses may override either overload. This one forwards without the position.
    	populateView(viewType, view, item);
    }

    /**
     * Called each time a view is about to get visible to the user because it has to be drawn
     * on the screen.
     *
     * @param viewType The type of the future layout.
     * @param view The view to populate.
     * @param item The T object that can be used to feed populateView.
     */
    protected void populateView(int viewType, View view, T item) { }

    /**
     * Get an View that displays the data at the specified position in the data set. You can either
     * create a View manually or inflate it from an XML layout file. When the View is inflated, the
     * parent View (GridView, ListView...) will apply layout parameters defined in XML for the top
     * View of the inflated XML file. However, if you create the View manually, you need to take care
     * of it by yourself.
     * 
     * @param position The position of the item within the adapter's data set of the item whose view
     *        we want.
     * @param convertView The old view to reuse, if possible.
     * @param parent The parent that this view will eventually be attached to.
     *
     * @return A View corresponding to the data at the specified position.
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
    	int type = getItemViewType(position);

    	if(convertView != null) {
    		// Any convertView must come from this getView. Without the view-type tag, unboxing
    		// null throws NullPointerException.
    		int oldType = (Integer) convertView.getTag(R.id.view_type);
    		
        	// A recycled view of another type cannot be repopulated, so a fresh one is inflated.
        	if(oldType != type) {
        		Log.w("Invalid recycled view type ("+oldType+" instead of "+type+")");
        		convertView = null;
        	}
    	}

    	// attachToRoot is false, so the parent's layout params apply but the AdapterView itself
    	// adds the view.
    	View view = convertView == null ? m_inflater.inflate(getViewTypeResource(type), parent, false) : convertView;
        T item = getItem(position);
        
        populateView(type, view, position, item);

        // Both tags are read back by recycleView(View), which has no position.
        view.setTag(item);
        view.setTag(R.id.view_type, type);
        
        return view;
    }
    
    
    @SuppressWarnings("unchecked")
	protected void recycleView(int viewType, View view, int position, T item) {
    	recycleView(viewType, view, item);
    }

    /**
     * Called each time a view is no longer visible to the user and should be removed from
     * the window.
     *
     * @param viewType The type of the view to recycle.
     * @param view The view to recycle.
     * @param item The T object that should be used to recycle the view.
     */
    protected void recycleView(int viewType, View view, T item) { }
    
    /**
     * Recycles the view. To be called
     * each time a view is no longer visible to the user and should be removed from
     * the window.
     *
     * @param view The view to recycle.
     */
    public final void recycleView(View view) {
    	// Same precondition as getView: the view must have been returned by getView so both tags
    	// are set.
    	int type = (Integer) view.getTag(R.id.view_type);
    	T item = (T) view.getTag();
    	// The position is unknown here, so -1 is passed.
    	recycleView(type, view, -1, item);
    }
    
    /**
     * <p>Control whether methods that change the array contents automatically call
     * {@link #notifyDataSetChanged()}.  If set to false, caller must
     * manually call notifyDataSetChanged() to have the changes
     * reflected in the attached view.
     *
     * The default is true.</p>
     *
     * @param notifyOnChange If set to true (default), notifyDataSetChanged will be called
     *          by mutating methods. If false, caller is responsible for
     *          calling notifyDataSetChanged().
     *
     * @return Previous value of the flag.
     */
    public boolean setNotifyOnChange(boolean notifyOnChange) {
		// Returning the old value lets a caller restore it after a batch of changes.
		boolean oldValue = m_notifyOnChange;
        m_notifyOnChange = notifyOnChange;
        return oldValue;
    }
    
    /**
     * Register an observer that is called when changes happen to the data used by this adapter.
     *
     * @param observer the object that gets notified when the data set changes.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        m_observable.registerObserver(observer);
    }

    /**
     * Unregister an observer that has previously been registered with this
     * adapter via {@link #registerDataSetObserver}.
     *
     * @param observer the object to unregister.
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        m_observable.unregisterObserver(observer);
    }
    /**
     * Notifies the attached observers that the underlying data has been changed
     * and any View reflecting the data set should refresh itself.
     */
   public void notifyDataSetChanged() {
        m_observable.notifyChanged();
    }

   /**
    * <p>Returns an instance of {@link Filter} to filter the values stored in this array
    * adapter. The filtering operation is performed on a worker thread. See
    * {@link #performFiltering(CharSequence, ArrayList)} for more details.</p>
    *
    * <p>The default implementation returns an internal instance of {@link ArrayFilter}.</p>
    *
    * @return A new or cached {@link Filter} instance.
    *
    * @see #performFiltering(CharSequence, ArrayList)
    */
   public Filter getFilter() {
       if(m_filter == null) {
           // Created lazily once and reused for every later call.
           m_filter = new ArrayFilter();
       }
       return m_filter;
   }
   
   /**
    * <p>Performs the filtering operation. This implementation simply returns
    * the argument items by default. It is up to subclasses to override this method
    * to implement their specific filtering.</p>
    *
    * <p>Subclasses overriding this method should make sure they use the filtering
    * constraint to perform the filtering. The filtered results are returned as a
    * ArrayList.</p>
    *
    * @param constraint the constraint use to perform the filtering
    * @param items the source to filter
    * 
    * @return An filtered items.
    */
   protected ArrayList<T> performFiltering(CharSequence constraint, ArrayList<T> items) {
       // The default returns the full list itself, so publishing makes the results the full list
       // again.
       return items;
   }
   
   /**
    * Publish filtered ArrayList
    * 
    * @param items The filtered items
    */
   private void publishResults(ArrayList<T> items) {
       // getCount, getItem and the position and id lookups all read this list from now on.
       m_results = items;
       if(m_notifyOnChange) notifyDataSetChanged();
   }

	public void filter(CharSequence constraint) {
		filter(constraint, null);
    }
   
	/**
	 * <p>Filters the items synchronously with the given constraint and
	 * publishes the results.</p>
	 *
	 * @param constraint the constraint used to filter the data
	 * @param listener a listener notified upon completion of the operation
	 *
	 * @see #getFilter()
	 * @see android.widget.Filter.FilterListener
	 * @see #performFiltering(CharSequence, ArrayList)
	 */
	public void filter(CharSequence constraint, Filter.FilterListener listener) {
	    // Runs on the calling thread. It always starts from the full list, so consecutive filters
	    // do not narrow each other.
	    ArrayList<T> items = performFiltering(constraint, m_items);
	
	    publishResults(items);
	
	    if (listener != null) {
	        // The listener receives the number of filtered items.
	        listener.onFilterComplete(items.size());
	    }
	}

	protected void performSort(ArrayList<T> items, Comparator c) {
		Collections.sort(items, c);
	}

	/**
	 * <p>An array filter delegates the filtering of the array adapter items
	 * to {@link ArrayAdapter#performFiltering(CharSequence, ArrayList)}
	 * and publishes the results.</p>
	 */
	private class ArrayFilter extends Filter {
	    
		protected FilterResults performFiltering(CharSequence constraint) {
	        // Filter calls this on its own worker thread. It always filters the full list.
	        ArrayList<T> items = ArrayAdapter.this.performFiltering(constraint, m_items);
	
	        FilterResults results = new FilterResults();
	        results.values = items;
	        // FilterResults.count must agree with the list stored in values.
	        results.count = items.size();
	
	        return results;
	    }
	
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
	        // Filter delivers this on the thread that created it. The cast matches what
	        // performFiltering stored above.
	        ArrayAdapter.this.publishResults((ArrayList<T>) results.values);
	    }
	}
}
